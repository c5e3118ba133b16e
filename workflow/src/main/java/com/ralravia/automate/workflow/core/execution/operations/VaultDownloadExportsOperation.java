/*
 * Holds the settings for an operation that downloads Google Vault exports: a download location,
 * whether linked exports are included, retry settings, and a set of export identifiers read
 * according to exportIdentifierType. The constructor sets the defaults, including the single
 * identifier placeholder {vault_export_ids}. getPrerequisites adds its own field checks to the
 * parent's list and always appends what getMissingRequiredOperations reports for
 * VaultSetMatterOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
        alias = OperationAlias.VAULT_DOWNLOAD_EXPORTS,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@FormFieldRow(name = "retryFailedDownloadsRow",
                children = {"retryFailedDownloads", "retryAttempts"})
@OperationTags({
        @OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
        @OperationTag(name = "Category", value = "EXPORT")
})
@OperationLicenseModule(module = ModuleType.GOOGLE_COLLECTIONS)
public class VaultDownloadExportsOperation extends VaultExportsOperation {

    @FormField
    protected String downloadLocation;

    @FormField
    protected boolean includeLinkedExports;

    @FormField
    public boolean retryFailedDownloads;

    @FormField(enableOn = @OnField(name = "retryFailedDownloads"), positionLabel = @PositionLabel(right = "retries"))
    public int retryAttempts;

    @FormField
    @ExcludeFromPrintableOptions
    protected ObjectIdentifierType exportIdentifierType = ObjectIdentifierType.ID;

    @FormField
    protected Set<String> exportIdentifiers = new HashSet<>();

    // Defaults: identifiers hold only the {vault_export_ids} placeholder, linked exports are
    // included, and failed downloads are retried up to 10 times.
    public VaultDownloadExportsOperation() {
        this.exportIdentifiers.add("{vault_export_ids}");
        this.includeLinkedExports = true;
        this.retryFailedDownloads = true;
        this.retryAttempts = 10;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prereqs = super.getPrerequisites(activity);

        // With enableFieldOverwrite set, the location and identifier checks are skipped, and only
        // the parent's checks and the matter requirement remain.
        if (!this.enableFieldOverwrite) {
            if (this.downloadLocation == null || this.downloadLocation.trim().isEmpty()) {
                prereqs.add(iu.getString("VaultDownloadExportsOperation.Prerequisites.DownloadLocationRequired"));
            }

            // allMatch is true for an empty set, so both an empty set and a set of only empty
            // strings are reported as missing. For example, {""} is flagged, while
            // {"{vault_export_ids}"} passes.
            if (this.exportIdentifierType == null || this.exportIdentifiers == null || this.exportIdentifiers.stream().allMatch(String::isEmpty)) {
                prereqs.add(iu.getString("VaultDownloadExportsOperation.Prerequisites.ExportIdentifiersRequired"));
            }
        }

        // Runs regardless of field overwrite, so a missing matter-setting operation is always
        // reported.
        prereqs.addAll(getMissingRequiredOperations(VaultSetMatterOperation.class));

        return prereqs;
    }
}

/*
 * Declares the options of an operation that selects Vault exports by name or id, optionally
 * together with linked exports, and can wait until they finish. The selected ids are published as
 * {vault_export_ids}. The prerequisite check requires export identifiers unless field overwrite is
 * enabled, and it also reports a missing VaultSetMatterOperation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
        alias = OperationAlias.VAULT_SET_EXPORTS,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
        @OperationTag(name = "Category", value = "EXPORT")
})
@OperationParameter(label = "exportIds", parameter = "{vault_export_ids}")
@OperationLicenseModule(module = ModuleType.GOOGLE_COLLECTIONS)
public class VaultSetExportsOperation extends VaultExportsOperation {

    // Passed to getFilteredVaultExports to decide whether linked exports join the selection.
    @FormField
    protected boolean includeLinkedExports = true;
    // When true, the run waits for selected exports that are still in progress.
    @FormField
    public boolean waitForCompletion = true;
    @FormField
    @ExcludeFromPrintableOptions
    protected ObjectIdentifierType exportIdentifierType = ObjectIdentifierType.NAME;
    // Matched against export names or ids according to exportIdentifierType.
    @FormField
    protected Set<String> exportIdentifiers = new HashSet<>();

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // A set holding only empty strings counts as missing. For example, {""} adds the message,
        // and an empty set does too, because allMatch over no elements is true.
        if (!enableFieldOverwrite &&
                (exportIdentifierType == null || exportIdentifiers == null || exportIdentifiers.stream().allMatch(String::isEmpty))){
            prerequisites.add(iu.getString("VaultSetExportsOperation.Prerequisites.ExportIdentifiersRequired"));
        }

        // Adds a message when no VaultSetMatterOperation is present among the required operations.
        prerequisites.addAll(getMissingRequiredOperations(VaultSetMatterOperation.class));

        return prerequisites;
    }
}

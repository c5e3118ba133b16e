/*
 * Configuration and validation for loading Nuix items into a Brainspace dataset. Public form
 * fields hold the query scope and the metadata, document-ID, body-text trimming and failed-item
 * tagging choices. Class-level annotations group each toggle with the fields it enables and bind
 * the operation to its alias, tags and licence module. getPrerequisites checks the chosen
 * combination and the position of a dataset-selecting operation in the workflow before a run. The
 * utilization methods hand the scope query and export classification to the inherited volume
 * accounting.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

/**
 * Each row places a toggle beside the fields it enables, so they sit together in the form.
 */
@FormFieldRows({
        @FormFieldRow(name = "customMetadataProfileRow", children = {"customMetadataProfileEnabled", "customMetadataProfile"}),
        @FormFieldRow(name = "exportDocIdsRow", children = {"exportDocIdsEnabled", "productionSetName"}),
        @FormFieldRow(name = "trimBodyTextRow", children = {"trimBodyTextEnabled", "trimBodyTextAt"}),
        @FormFieldRow(name = "tagFailedItemsRow", children = {"tagFailedItems", "failedItemTagName", "untagSuccessfulItems"})
})
@OperationMetadata(
        alias = OperationAlias.LOAD_ITEMS_TO_BRAINSPACE,
        mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = {
                "NUIX_ENGINE", "BRAINSPACE"
        }),
        @OperationTag(name = "Category", value = {
                "EXPORT", "LOAD"
        })
})
@OperationParameter(label="queryRetrieveFailedItems", parameter = "tag:\"{last_failed_items_tag_name}\"")
@OperationLicenseModule(module = ModuleType.BRAINSPACE_REVIEW)
public class BrainspaceLoadItemsOperation extends NuixQueryMimeTypeVolumesUtilizationOperation {

    public static final String METADATA_FIELD_ID = "Nuix GUID";

    // Optional; the default selects audited items under the evidence named by
    // {last_evidence_guid}, and the raw text is also returned as the utilization scope query.
    @FormField(required = false)
    public String scope = "path-guid:{last_evidence_guid} AND flag:audited";

    @FormField
    public boolean exportStandardMetadata = true;

    @FormField
    public boolean customMetadataProfileEnabled = false;

    // Chosen from the dynamically listed metadata profiles and editable only while
    // customMetadataProfileEnabled is on; left out of printable options.
    @FormField(
            componentType = FieldComponentType.NUIX_PROFILE,
            allowedValuesDynamicType = DynamicValuesType.METADATA_PROFILES,
            enableOn = @OnField(name="customMetadataProfileEnabled"))
    @ExcludeFromPrintableOptions
    public String customMetadataProfile = "Default";

    // Must be non-blank while the custom profile is enabled, or getPrerequisites reports it as
    // missing.
    @FormField(enableOn = @OnField(name="customMetadataProfileEnabled"))
    @ExcludeFromPrintableOptions
    public String customMetadataMappingFile = "";

    // Mirrors the customMetadataProfileEnabled toggle; each getDisplay method in this class
    // returns the toggle that governs its field.
    public boolean getDisplayMetadataProfile() {
        return customMetadataProfileEnabled;
    }

    public boolean getDisplayCustomMetadataMappingFile() {
        return customMetadataProfileEnabled;
    }

    @FormField
    public boolean exportDocIdsEnabled = false;

    // Defaults to the {last_production_set_name} parameter and applies only while
    // exportDocIdsEnabled is on.
    @FormField(enableOn = @OnField(name="exportDocIdsEnabled"))
    @ExcludeFromPrintableOptions
    public String productionSetName = "{last_production_set_name}";

    public boolean getDisplayProductionSetName() {
        return exportDocIdsEnabled;
    }

    @FormField
    public boolean trimBodyTextEnabled = true;

    // Body text limit in characters, at least 100 in the form, with a default of one million.
    @FormField(min = 100, enableOn = @OnField(name="trimBodyTextEnabled"), positionLabel = @PositionLabel(right = "characters"))
    @ExcludeFromPrintableOptions
    public int trimBodyTextAt = 1000000;

    public boolean getDisplayTrimBodyTextAt() {
        return trimBodyTextEnabled;
    }

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean tagFailedItems = true;

    // Tag name for items that fail to load; editable only while tagFailedItems is on.
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName = "Automate|Failed Items|Load to Brainspace";

    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems = true;

    @Override
    public String getOperationName() {
        return iu.getString("BrainspaceLoadItems.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.LOAD_ITEMS_TO_BRAINSPACE;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Starts from the inherited checks and appends one localized message per failed rule.
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedBrainspaceDatasetOperation = false;
        // Walks the workflow in order and stops at the first dataset operation or at this one, so
        // a BrainspaceUseDatasetOperation counts only when it comes earlier. Example: [Load,
        // UseDataset] reports it missing, while [UseDataset, Load] does not.
        for(int i = 0; i < this.executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = this.executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if (o instanceof BrainspaceUseDatasetOperation) {
                detectedBrainspaceDatasetOperation = true;
                break;
            } else if(o == this) {
                break;
            }
        }

        if (!detectedBrainspaceDatasetOperation) {
            prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingBrainspaceDatasetOperation"));
        }

        // Ensure mapping file is not blank
        if (customMetadataProfileEnabled && customMetadataMappingFile.trim().length() == 0) {
            prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingCustomMappingFile"));
        }

        // At least one metadata source must be selected; having both the standard and custom
        // options off is rejected.
        if (!exportStandardMetadata && !customMetadataProfileEnabled) {
            prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.NoMetadataOptionSelected"));
        }

        // Check Nuix version
        if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && executionContext.nuixVersion.compareTo(new Version("8.0.0")) < 0) {
            // Raised only for interactive or unattended runs, so other activities pass on engines
            // older than 8.0.0.
            prerequisites.add(iu.getString("BrainspaceLoadItems.Prerequisites.UpdateNuixVersionEightOrNewer"));
        }

        return prerequisites;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Returns the raw scope text, with any braced parameters still unevaluated.
        return scope;
    }

    @Override
    public OperationType getOperationType() {
        // Classified as other export for utilization and as export for activity metrics.
        return OperationType.OTHER_EXPORT;
    }

    @Override
    public Activity getActivity() {
        return Activity.EXPORT;
    }
}

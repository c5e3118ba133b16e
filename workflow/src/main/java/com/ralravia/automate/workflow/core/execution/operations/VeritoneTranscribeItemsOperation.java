/*
 * Defines the settings of the Veritone transcribe-items operation: form fields with defaults, how
 * the form groups them, which fields show or enable based on others, and checks for missing
 * required values. The two getDisplay methods return the same conditions as the visibleOn rules on
 * replaceText and customMetadataName. getPrerequisites adds its messages to the parent's list and
 * skips its own checks when enableFieldOverwrite is set. Utilization is reported as AI activity of
 * type TRANSCRIBE, with zero volume and no scope query.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.DynamicValuesType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.veritone.TranscriptionTextFormat;
import com.ralravia.automate.workflow.core.execution.options.veritone.VeritoneJobSaveAs;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Places the result-format and save fields in one group and the three failed-item tagging fields
 * on one form row.
 */
@FormFieldGroup(
        name = "resultGroup",
        children = {
                "resultFormat",
                "saveResultAs",
                "replaceText",
                "customMetadataName"
        }
)
@FormFieldRow(
        name = "tagFailedItemsRow",
        children = {
                "tagFailedItems",
                "failedItemTagName",
                "untagSuccessfulItems"
        }
)
@OperationMetadata(
        alias = OperationAlias.VERITONE_TRANSCRIBE_ITEMS,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "VERITONE"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.VERITONE)
public class VeritoneTranscribeItemsOperation extends NuixQueryMimeTypeVolumesUtilizationOperation {

    // True only when results go to item text, the same condition that shows the replaceText field.
    public boolean getDisplayReplaceText() {
        return this.saveResultAs == VeritoneJobSaveAs.ITEM_TEXT;
    }
    // True only when results go to custom metadata, the same condition that shows the metadata
    // name field.
    public boolean getDisplayCustomMetadataName() {
        return this.saveResultAs == VeritoneJobSaveAs.CUSTOM_METADATA;
    }

    @FormField(required = false)
    public String scope = "flag:audited";

    @FormField(
            componentType = FieldComponentType.DROPDOWN,
            allowedValuesDynamicType = DynamicValuesType.ISO3_LANGUAGES
    )
    public String targetLanguage = Locale.getDefault().getISO3Language();

    @FormField
    public TranscriptionTextFormat resultFormat = TranscriptionTextFormat.TIME_STAMPED;

    @FormField(allowedValues = {
            "ITEM_TEXT",
            "CUSTOM_METADATA"
    })
    public VeritoneJobSaveAs saveResultAs = VeritoneJobSaveAs.ITEM_TEXT;

    @FormField(
            componentType = FieldComponentType.RADIO_BUTTON,
            allowedValues = {"true", "false"},
            visibleOn = @OnField(name = "saveResultAs", value = "ITEM_TEXT")
    )
    public boolean replaceText = false;

    @FormField(visibleOn = @OnField(name = "saveResultAs", value = "CUSTOM_METADATA"))
    public String customMetadataName = "";

    // Kept out of the printable option summary, like the other two tagging fields.
    @FormField
    @ExcludeFromPrintableOptions
    public boolean tagFailedItems = true;

    // Editable only while tagFailedItems is on; its default is a nested tag path.
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName = "Automate|Failed Items|Veritone";

    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public boolean untagSuccessfulItems = true;

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        if (!this.enableFieldOverwrite) {
            if (targetLanguage == null || targetLanguage.trim().isEmpty()) {
                prerequisites.add(iu.getString("VeritoneTranscribeItemsOperation.Prerequisites.MissingTargetLanguage"));
            }
            if (resultFormat == null) {
                prerequisites.add(iu.getString("VeritoneTranscribeItemsOperation.Prerequisites.MissingTranscriptionResultFormat"));
            }
            if (saveResultAs == null) {
                prerequisites.add(iu.getString("VeritoneTranscribeItemsOperation.Prerequisites.MissingTranscriptionResultSaveAs"));
            }
            if (saveResultAs == VeritoneJobSaveAs.CUSTOM_METADATA && (customMetadataName == null || customMetadataName.trim().isEmpty())) {
                prerequisites.add(iu.getString("VeritoneTranscribeItemsOperation.Prerequisites.MissingCustomMetadataName"));
            }
            // The tag name is required only when tagging is enabled; with tagging off, a blank
            // name passes.
            if (tagFailedItems) {
                if (failedItemTagName == null || failedItemTagName.trim().isEmpty()) {
                    prerequisites.add(iu.getString("VeritoneTranscribeItemsOperation.Prerequisites.MissingFailedItemTagName"));
                }
            }
        }
        return prerequisites;
    }

    @Override
    public String getOperationName() {
        // Key comes from the runtime class name with "Implementation" removed, so a subclass uses
        // the same "VeritoneTranscribeItemsOperation.Property.Name" key.
        String className = this.getClass().getSimpleName().replace("Implementation", "");
        return iu.getString(className + ".Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        return new HashSet<>();
    }

    @Override
    public Activity getActivity() {
        return Activity.AI;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.TRANSCRIBE;
    }

    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        // No direct file volume impact
        return 0;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // No direct file volume impact
        return null;
    }
}

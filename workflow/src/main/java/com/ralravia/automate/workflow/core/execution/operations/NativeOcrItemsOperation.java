/*
 * Holds the settings of an OCR step that runs over items in an open case rather than over a
 * folder. The settings cover the query scope, whether OCR text replaces existing text, searchable
 * PDF output, and tagging of failed items. Annotations bind the class to the case-based execution
 * mode and the OCR licence module, and group the tagging options on one form row. Defaults come
 * from field initialisers rather than a constructor.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the tagging toggle, the tag name and the untag option together on one row; the children
 * are named by field, so they must track any field rename.
 */
@FormFieldRow(
        name = "tagFailedItemsRow",
        children = { "tagFailedItems", "failedItemTagName", "untagSuccessfulItems" }
)
@OperationMetadata(alias = OperationAlias.NATIVE_OCR_ITEMS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = {"NUIX_ENGINE", "NUIX_AUTOMATE"}),
        @OperationTag(name = "Category", value = "OCR")
})
@OperationParameter(
        label = "queryRetrieveFailedItems",
        parameter = "tag:\"{last_failed_items_tag_name}\""
)
@OperationLicenseModule(
        module = ModuleType.NATIVE_OCR
)
public class NativeOcrItemsOperation extends NuixQueryMimeTypeVolumesUtilizationOperation {
    // Optional. The default selects PDF items that have no text content.
    @FormField(required = false)
    public String scope = "mime-type:application/pdf AND NOT content:*";

    // Shown as a two-choice radio group whose allowed values are the strings false and true,
    // matching the boolean; the default is false.
    @FormField(componentType = FieldComponentType.RADIO_BUTTON,
            allowedValues = {"false", "true"}
    )
    public boolean replaceText = false;

    @FormField
    public boolean createSearchablePdf = false;

    @FormField
    @ExcludeFromPrintableOptions
    public boolean tagFailedItems = true;

    // Editable only while tagFailedItems is on, and left out of the printable option list like the
    // toggle itself.
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName = "Automate|Failed Items|OCR";

    // Follows the same enable rule as the tag name; the default is true.
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public boolean untagSuccessfulItems = true;

    @Override
    public String getUtilizationScopeQuery() {
        return null;
    }

    @Override
    public String getOperationName() {
        return iu.getString("NativeOcrItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.NATIVE_OCR_ITEMS;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }

    @Override
    public Activity getActivity() {
        return Activity.OCR;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.OCR;
    }

    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        return 0;
    }
}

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
 * Operation responsible for generating printed images for items in the case.
 */
@FormFieldRows(value = {
		@FormFieldRow(name = "splitWorkRow", children = {"splitWork", "splitWorkAt"}),
		@FormFieldRow(name = "tagFailedItemsRow", children = {"tagFailedItems", "failedItemTagName", "untagSuccessfulItems"})
})
@OperationMetadata(alias = OperationAlias.GENERATE_PRINTED_IMAGES, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags(value = {
		@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
		@OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationParameter(label = "queryRetrieveFailedItems", parameter = "tag:\"{last_failed_items_tag_name}\"")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class GeneratePrintedImagesOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
    // The batch size field is shown only while splitWork is enabled; this returns the Boolean
    // field unboxed, so a null splitWork would throw here.
    public boolean getDisplaySplitWorkAt() {
        return this.splitWork;
    }

    /**
     * Gets the query that should be supplied for which items to work on.
     */
    @FormField(required = false)
    public String scope = "flag:audited";

    /**
     * Name of the imaging profile to use.
     */
    @FormField(componentType = FieldComponentType.NUIX_PROFILE, allowedValuesDynamicType = DynamicValuesType.IMAGING_PROFILES)
    public String imagingProfile = "Default";

    /**
     * Flag indicating whether or not the image generation step should re-render the images and overwrite items' existing
     * stored images, if any.
     */
    @FormField
    public boolean regenerateStoredImages = false;

    /**
     * Flag indicating whether or not the work of printing images should be divided into multiple batches.
     */
    @FormField
    public Boolean splitWork = true;

    /**
     * Number of items to include in each batch when batch splitting is enabled.
     */
    @FormField(enableOn = @OnField(name = "splitWork"), positionLabel = @PositionLabel(right = "items"))
    @ExcludeFromPrintableOptions
    public int splitWorkAt = 100000;

    /**
     * Flag indicating if any items with an imaging failure are tagged.
     */
    @FormField
    @ExcludeFromPrintableOptions
    public Boolean tagFailedItems = true;

    /**
     * Name of the tag to apply to files whose image rendering fails.
     */
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public String failedItemTagName = "Automate|Failed Items|Images";

    /**
     * Flag indicating if any items present in the scope that are NOT in the set of failed items should have the failed
     * item tag removed. This ensures the tag will accurately represent the current failed items after rerunning this
     * operation. If disabled, the failed item tag may contain false positives from earlier iterations.
     */
    @FormField(enableOn = @OnField(name = "tagFailedItems"))
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems = true;

    @Override
    public String getOperationName() {
        // The display name is read from the localized resource bundle rather than held as a
        // literal.
        return iu.getString("GeneratePrintedImagesOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        // This alias matches the one declared in the class's OperationMetadata annotation; the two
        // should stay in step.
        return OperationAlias.GENERATE_PRINTED_IMAGES;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
    	// The inherited prerequisites come first, and the version message is appended to that same
    	// list, so callers see both.
    	List<String> prerequisites = super.getPrerequisites(activity);

		// Only run activities check the engine version; any other activity keeps just the
		// inherited prerequisites unchanged.
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			// Operations in this workflow need engine version 7.2.0 or later, so anything below
			// fails the check, for example 7.1.9.
			Version requiredNuixVersion = new Version("7.2.0");

			//Tests whether the version of NUIX is at least the required one
			int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);

			// A negative compareTo result means the running engine version is older than the
			// required one; an equal or newer version adds nothing.
			if (requiredVersionSatisfied < 0) {
				prerequisites.add(iu.getString("GeneratePrintedImagesOperation.Prerequisites.PleaseUpdateNuixVersion"));
			}
		}

    	return prerequisites;
    }

    /**
     * Retrieves the processing job tag that identifies the step in the processing workflow associated with the operation.
     *
     * @return The processing job tag that identifies the step in the processing workflow.
     */
    @Override
    public String getProcessingJobGuid() {
        // No processing job tag identifies this operation, so null is returned.
        return null;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Null is returned here, so no utilization scope query is supplied by this operation.
        return null;
    }

    @Override
    public OperationType getOperationType() {
        // Utilization for this operation is recorded under the image operation type.
        return OperationType.IMAGE;
    }

    @Override
    public Activity getActivity() {
        // No licence metrics activity is reported for this operation, so null is returned.
        return null;
    }

    @Override
    public Integer getWorkerMemory() {
        // Null leaves the worker memory unset by this operation.
        return null;
    }

    @Override
    public Integer getAddedWorkerCount() {
        // Null means this operation requests no added workers.
        return null;
    }
}

/*
 * Settings and validation for building a Brainspace dataset. Boolean toggles choose whether to
 * wait for an earlier build, submit a new build and wait for it to finish, and each wait has a
 * timeout in minutes. The constructor turns every step on with 60-minute timeouts and marks the
 * operation as not needing a case. getPrerequisites checks only that a dataset-selecting operation
 * comes earlier in the workflow. The polling and submission are done by
 * BrainspaceManageBuildOperationImplementation, which reads these fields.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@FormFieldRows({
        // Pairs each wait toggle with its timeout on one form row.
        @FormFieldRow(name = "waitForPreviousBuildRow", children = {"waitForPreviousBuild", "waitForPreviousBuildTimeout"}),
        @FormFieldRow(name = "waitForBuildToCompleteRow", children = {"waitForBuildToComplete", "waitForBuildToCompleteTimeout"})
})
@OperationMetadata(
        alias = OperationAlias.BRAINSPACE_BUILD_DATASET,
        mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
            @OperationTag(name = "Platform", value = "BRAINSPACE"),
            @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.BRAINSPACE_ADVANCED)
public class BrainspaceManageBuildOperation extends Operation {

    @FormField
    public boolean waitForPreviousBuild;

    // Returns the toggle that enables the timeout field beside it.
    public boolean getDisplayWaitForPreviousBuildTimeout() {
        return waitForPreviousBuild;
    }

    // Minutes, at least 1 in the form; the implementation multiplies this by 60,000 to get its
    // deadline in milliseconds.
    @FormField(min = 1, enableOn = @OnField(name="waitForPreviousBuild"), positionLabel = @PositionLabel(right = "minutes"))
    @ExcludeFromPrintableOptions
    public int waitForPreviousBuildTimeout;

    // When false no build is submitted, though either wait can still run.
    @FormField
    public boolean buildDataset;

    @FormField
    public boolean waitForBuildToComplete;

    public boolean getDisplayWaitForBuildToCompleteTimeout() {
        return waitForBuildToComplete;
    }

    @FormField(min = 1, enableOn = @OnField(name="waitForBuildToComplete"), positionLabel = @PositionLabel(right = "minutes"))
    @ExcludeFromPrintableOptions
    public int waitForBuildToCompleteTimeout;

    public BrainspaceManageBuildOperation() {
        // Defaults are assigned here rather than at the field declarations.
        this.requiresCase = false;

        this.buildDataset = true;

        this.waitForPreviousBuild = true;
        // Both timeouts default to 60 minutes, which is 3,600,000 ms once converted.
        this.waitForPreviousBuildTimeout = 60;
        this.waitForBuildToComplete = true;
        this.waitForBuildToCompleteTimeout = 60;
    }

    @Override
    public String getOperationName() {
        return iu.getString("BrainspaceBuildDataset.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.BRAINSPACE_BUILD_DATASET;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedBrainspaceDatasetOperation = false;
        // A dataset operation counts only if it appears before this one; the loop ends at the
        // first match or on reaching this operation.
        for(int i = 0; i < this.executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = this.executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if (o instanceof BrainspaceUseDatasetOperation) {
                detectedBrainspaceDatasetOperation = true;
                break;
            }
            else if(o == this) {
                break;
            }
        }

        // Adds a message when no earlier operation selects a dataset.
        if (!detectedBrainspaceDatasetOperation) {
            prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingBrainspaceDatasetOperation"));
        }

        return prerequisites;
    }
}

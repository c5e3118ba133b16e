/*
 * Declares the settings for running a Relativity production set: how the set is identified, which
 * run action to take and whether to wait for completion, with defaults set in the constructor. The
 * work itself is done by the subclass RelativityRunProductionSetOperationImplementation, which
 * reads these public fields. getPrerequisites checks the workflow before execution. It scans the
 * workflow's operations from the start up to this one and adds a message if no
 * connection-configuring operation or no workspace-setting operation comes first, or if the
 * identifier is blank.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.productions.RunProductionSetActionType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Places the identifier type selector and the identifier value side by side on one form row.
 */
@FormFieldRow(name = "productionSetIdentifierRow", children = {"productionSetIdentifierType", "productionSetIdentifier"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_RUN_PRODUCTION_SET, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
    @OperationTag(name = "Platform", value = "RELATIVITY"),
    @OperationTag(name = "Category", value = "EXPORT")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityRunProductionSetOperation extends RelativityOperation{
    // Only these three identifier types are offered in the form; the constructor defaults to
    // ARTIFACT_ID.
    @FormField(allowedValues = {"NAME", "ARTIFACT_ID", "NAME_LIKE"})
    public RelativityIdentifierType productionSetIdentifierType;
    @FormField
    public String productionSetIdentifier;
    @FormField
    public RunProductionSetActionType runProductionSetActionType;
    // When false, the implementation starts the job and finishes without polling its progress.
    @FormField
    public boolean waitForCompletion;

    // Defaults are the stage-and-run action, identification by artifact id, and an empty
    // identifier, which getPrerequisites reports as missing until it is filled in.
    public RelativityRunProductionSetOperation() {
        requiresCase = false; //Not dealing with Nuix Cases
        runProductionSetActionType = RunProductionSetActionType.STAGE_AND_RUN;
        productionSetIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
        productionSetIdentifier = "";
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityRunProductionSetOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity); // call RelativityOperation's prerequisites
        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;
        // If this operation is not in the workflow's list, the break never fires and every
        // operation in the workflow is scanned.
        for (int i = 0; i < this.executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) { // loop through all operations from beginning
            Operation o = this.executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if (o instanceof ConfigureRelativityConnectionOperation) {
                detectedConfigureRelativityConnectionOperation = true; // whether upstream ConfigureRelativityConnectionOperation exists
            }
            if (o instanceof RelativitySetWorkspaceOperation) {
                detectedSetRelativityWorkspaceOperation = true; // whether upstream RelativitySetWorkspaceOperation exists
            }
            if (o == this) {
                break; // stop searching when reaching the current operation - ensures the prerequisite is met before the current operation
            }
        }
        if(!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }
        if(!detectedSetRelativityWorkspaceOperation) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }
        // A whitespace-only identifier such as "  " counts as missing, just like null or empty.
        if(productionSetIdentifier == null || productionSetIdentifier.trim().equals("")) {
            prerequisites.add(iu.getString("RelativityRunProductionSetOperation.Prerequisites.MissingProductionIdentifier"));
        }
        return prerequisites;
    }

    // Returns a new empty set on each call, so the operation demands no extra features.
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<Feature>();
        return features;
    }
}

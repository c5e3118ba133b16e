/*
 * Declares the settings of the Relativity OCR-set run operation: the form fields that identify the
 * OCR set and choose what happens to a job already running, together with their defaults. It also
 * runs the prerequisite checks that report missing setup before the workflow runs. The run itself
 * is carried out by RelativityRunOcrSetOperationImplementation, which extends this class and reads
 * these fields.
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
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ExistingOcrSetJobAction;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Places the identifier type and the identifier value on one form row.
 */
@FormFieldRow(name="ocrSetIdentifierRow", children={"ocrSetIdentifierType", "ocrSetIdentifier"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_RUN_OCR_SET, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name="Platform", value="RELATIVITY"),
        @OperationTag(name="Category", value="EXPORT")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityRunOcrSetOperation extends RelativityOperation {

    // Only these three identifier types are offered in the form.
    @FormField(allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" })
    public RelativityIdentifierType ocrSetIdentifierType;

    @FormField
    public String ocrSetIdentifier;

    @FormField
    public ExistingOcrSetJobAction existingOcrSetJobAction;

    @FormField
    public boolean waitForCompletion;

    // Defaults are no case required, match by name, an empty identifier (so the prerequisite check
    // flags it until it is filled in), wait for completion, and skip rather than stop any running
    // job.
    public RelativityRunOcrSetOperation(){
        requiresCase = false;
        ocrSetIdentifierType = RelativityIdentifierType.NAME;
        ocrSetIdentifier = "";
        waitForCompletion = true;
        existingOcrSetJobAction = ExistingOcrSetJobAction.SKIP;
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityRunOcrSetOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;
        // Walks the workflow's operations in order and stops at this one, so a connection or
        // workspace operation counts only when it comes before this operation; one placed later
        // still produces the missing-prerequisite message.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if(o instanceof ConfigureRelativityConnectionOperation){
                detectedConfigureRelativityConnectionOperation = true;
            }
            if(o instanceof RelativitySetWorkspaceOperation){
                detectedSetRelativityWorkspaceOperation = true;
            }
            if(o == this){
                break;
            }
        }

        if(!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        if(!detectedSetRelativityWorkspaceOperation) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }

        // Checks the raw identifier before any parameter evaluation; a null, empty or
        // whitespace-only value is reported.
        if(ocrSetIdentifier == null || ocrSetIdentifier.trim().equals("")){
            prerequisites.add(iu.getString("RelativityRunOcrSetOperation.Prerequisites.MissingOcrSetIdentifier"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // No extra features are needed, and a new empty set is returned on each call.
        Set<Feature> features = new HashSet<Feature>();

        return features;
    }
}

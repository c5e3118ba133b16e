/*
 * Declares the settings of an operation that deletes a Relativity workspace: a form row that pairs
 * how the workspace is identified with the identifier value, plus its license module, tags and a
 * prerequisite check against the surrounding workflow. It needs no case. Its implementation
 * subclass resolves the identifier and deletes the workspace at run time.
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
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRow(name = "workspaceIdentifierRow",
        children = {"workspaceIdentifierType","workspaceIdentifier"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_DELETE_WORKSPACE, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = "MANAGEMENT")})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityDeleteWorkspaceOperation extends RelativityOperation{

    // The form offers only these three identifier kinds. The chosen kind decides how the
    // identifier string is matched when the implementation queries eligible workspaces.
    @FormField(allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" })
    public RelativityIdentifierType workspaceIdentifierType;

    @FormField
    public String workspaceIdentifier;


    // By default the workspace is identified by artifact ID, taken from the
    // {relativity_workspace_id} parameter, which is only evaluated when the operation runs.
    public RelativityDeleteWorkspaceOperation()  {
        requiresCase = false;
        workspaceIdentifier = "{relativity_workspace_id}";
        workspaceIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityDeleteWorkspaceOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // Walks the workflow's operations in order and stops at this one, so only a connection
        // step placed before this operation counts. For example, with the list [Delete, Configure
        // connection] the flag stays false and the missing-connection message is added.
        boolean detectedConfigureRelativityConnectionOperation = false;
        for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if(o instanceof ConfigureRelativityConnectionOperation){
                detectedConfigureRelativityConnectionOperation = true;
            }
            if(o == this){
                // We've reached this operation on the list, we can stop now.
                break;
            }
        }

        if(!detectedConfigureRelativityConnectionOperation){
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }

        return prerequisites;
    }

    // Returns a new empty set on each call, so this operation requires no extra features.
    @Override
    public Set<Feature> getRequiredFeatures(){
        Set<Feature> features = new HashSet<>();
        return features;
    }
}

/*
 * Declares the settings of an operation that runs an action on a Relativity dtSearch index: how
 * the index is identified, which action to run and whether to wait until it finishes. The
 * prerequisite check needs a connection step and a workspace-selection step earlier in the
 * workflow, plus a non-blank index identifier. The implementation subclass carries out the action.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRow(name = "dtSearchIndexIdentifierRow",
        children = {"searchProviderIdentifierType","searchProviderIdentifier"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_MANAGE_DT_SEARCH, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = {"SEARCH", "MANAGEMENT"})})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityDtSearchOperation extends RelativityOperation {

    // The form offers only these three identifier kinds for matching the index.
    @FormField(allowedValues = { "ARTIFACT_ID", "NAME", "NAME_REGEX" })
    @ExcludeFromPrintableOptions
    public RelativityIdentifierType searchProviderIdentifierType;


    @FormField
    public String searchProviderIdentifier;

    @FormField
    @ExcludeFromPrintableOptions
    public RelativityDtSearchIndexAction relativityDtSearchAction;

    @FormField
    @ExcludeFromPrintableOptions
    public Boolean waitForCompletion;

    // The identifier starts empty, so a new operation fails the prerequisite check until one is
    // entered. The default action is FULL, and by default the operation does not wait for the
    // action to finish.
    public RelativityDtSearchOperation() {
        requiresCase = false;
        searchProviderIdentifier = "";
        searchProviderIdentifierType = RelativityIdentifierType.NAME;
        relativityDtSearchAction = RelativityDtSearchIndexAction.FULL;
        waitForCompletion = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityDtSearchOperation.Property.Name");
    }


    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        boolean detectedUseRelativityOperation = false;
        boolean detectedUseRelativityConfigureWorkspaceOperation = false;

        // The scan stops at this operation, so both required steps must appear before it in the
        // list to be detected.
        for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

            if(o instanceof ConfigureRelativityConnectionOperation){
                detectedUseRelativityOperation = true;
            }
            if(o instanceof RelativitySetWorkspaceOperation){
                detectedUseRelativityConfigureWorkspaceOperation = true;
            }
            if(o == this){
                // We've reached this operation on the list, we can stop now.
                break;
            }
        }
        // Each missing step adds its own message. A workflow lacking both steps gets two entries,
        // and a third if the identifier is also blank.
        if(!detectedUseRelativityConfigureWorkspaceOperation){
            prerequisites.add(iu.getString("RelativityCreateWorkspaceOperation.Prerequisites.MissingConfigureRelativityWorkspaceOperation"));
        }

        if(!detectedUseRelativityOperation){
            prerequisites.add(iu.getString("RelativityCsvOverlayOperation.Prerequisites.MissingRelativityWorkspaceOperation"));
        }

        // A null identifier, an empty one, or a whitespace-only one such as "  " counts as
        // missing.
        if(searchProviderIdentifier ==null || searchProviderIdentifier.trim().equals("")){
            prerequisites.add(iu.getString("RelativityDtSearchOperation.Prerequisites.MissingSearchProvider"));
        }
        return prerequisites;
    }

    // Returns a new empty set, so no extra features are required.
    @Override
    public Set<Feature> getRequiredFeatures(){
        Set<Feature> features = new HashSet<>();
        return features;
    }
}

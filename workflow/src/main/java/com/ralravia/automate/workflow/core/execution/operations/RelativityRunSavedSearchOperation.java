/*
 * Declares the settings for running Relativity saved searches. A run option chooses the whole
 * workspace, one search container or a single saved search, and further fields hold the
 * identifiers for the container or search and optional report output. The form rows and the
 * getDisplay methods both tie each identifier pair's visibility to the run option, and the report
 * fields follow writeReport. getPrerequisites scans the workflow up to this operation for
 * connection-configuring and workspace-setting operations, then requires only the identifier that
 * the chosen run option uses. The class also declares the
 * {relativity_run_saved_search_results_json} parameter under the label queryRetrieveResultsJson.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RunSavedSearchOption;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRows({
    // Each identifier row shows only for its own run option; with the default WORKSPACE option
    // neither row is visible.
    @FormFieldRow(name = "searchContainerIdentifierRow",
                  children = {"searchContainerIdentifierType", "searchContainerIdentifier"},
                  visibleOn = {@OnField(name = "runOptions", value = "SEARCH_CONTAINER")}),
    @FormFieldRow(name = "savedSearchIdentifierRow",
                  children = {"savedSearchIdentifierType", "savedSearchIdentifier"},
                  visibleOn = {@OnField(name = "runOptions", value = "SINGLE")}) 
})
@FormFieldGroup(name = "reportingGroup", children = {"writeReport", "reportLocation", "customReportTemplatePath"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_RUN_SAVED_SEARCH, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
    @OperationTag(name = "Platform", value = "RELATIVITY"),
    @OperationTag(name = "Category", value = "SEARCH")
})
@OperationParameter(label = "queryRetrieveResultsJson",
                    parameter = "{relativity_run_saved_search_results_json}")
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityRunSavedSearchOperation extends RelativityOperation {
    // Defaults to WORKSPACE, which needs neither identifier.
    @FormField
    public RunSavedSearchOption runOptions;    
    // Unlike the production set operation, name matching here offers NAME_REGEX instead of
    // NAME_LIKE.
    @FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
    public RelativityIdentifierType searchContainerIdentifierType;
    @FormField
    public String searchContainerIdentifier;  
    @FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
    public RelativityIdentifierType savedSearchIdentifierType;
    @FormField
    public String savedSearchIdentifier;    
    @FormField
    public boolean writeReport;
    // Enabled in the form only while writeReport is checked.
    @FormField(enableOn = {@OnField(name = "writeReport")})
    public String reportLocation;
    // Optional even when reporting is on, since required is false.
    @FormField(required = false, enableOn = {@OnField(name = "writeReport")})
    public String customReportTemplatePath;
    
    // Below methods help control the visibility of various controls according to 
    // choices the user makes
    
    public boolean getDisplaySearchContainerIdentifierType(){
        // True only for SEARCH_CONTAINER, in step with the visibleOn rule of
        // searchContainerIdentifierRow.
        return this.runOptions == RunSavedSearchOption.SEARCH_CONTAINER;
    }
    
    public boolean getDisplaySearchContainerIdentifier(){
        return this.runOptions == RunSavedSearchOption.SEARCH_CONTAINER;
    }
    
    public boolean getDisplaySavedSearchIdentifierType(){
        // True only for SINGLE, in step with the visibleOn rule of savedSearchIdentifierRow.
        return this.runOptions == RunSavedSearchOption.SINGLE;
    }
    
    public boolean getDisplaySavedSearchIdentifier(){
        return this.runOptions == RunSavedSearchOption.SINGLE;
    }
    
    public boolean getDisplayReportLocation(){
        // Follows writeReport, in step with the enableOn rule on reportLocation.
        return this.writeReport;
    }
    
    public boolean getDisplayCustomReportTemplatePath(){
        return this.writeReport;
    }

    // Empty identifiers pass by default because WORKSPACE checks neither; switching to another
    // option without filling in its identifier adds a prerequisite message.
    public RelativityRunSavedSearchOperation() {
        requiresCase = false;  //Not dealing with Nuix Cases
        runOptions = RunSavedSearchOption.WORKSPACE;
        searchContainerIdentifierType = RelativityIdentifierType.NAME;
        searchContainerIdentifier = "";
        savedSearchIdentifierType = RelativityIdentifierType.NAME;
        savedSearchIdentifier = "";
        writeReport = false;
        reportLocation = "";
        customReportTemplatePath = "";        
    }

    @Override
    public String getOperationName() {
        return iu.getString("RelativityRunSavedSearchOperation.Property.Name");
    }
    
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
    	List<String> prerequisites = super.getPrerequisites(activity); //call RelativityOperation's prerequisites
    	boolean detectedConfigureRelativityConnectionOperation = false;
    	boolean detectedSetRelativityWorkspaceOperation = false;
    	// If this operation is absent from the workflow's list, the scan covers every operation.
    	for(int i = 0; i < this.executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) { //loop through all operations from beginning
    		Operation o = this.executionContext.workflowExecution.getWorkflow().getOperations().get(i);
    		if(o instanceof ConfigureRelativityConnectionOperation) {
    			detectedConfigureRelativityConnectionOperation = true; //whether upstream ConfigureRelativityConnectionOperation exists
    		}
    		if(o instanceof RelativitySetWorkspaceOperation) {
                detectedSetRelativityWorkspaceOperation = true; //whether upstream RelativitySetWorkspaceOperation exists
            }
    		if(o == this) {
    		    break; //stop searching when reaching the current operation - ensures the prerequisite is met before the current operation
    		}
    	}
    	// These messages are appended after any returned by the parent, in the order connection,
    	// workspace, then identifier.
    	if(!detectedConfigureRelativityConnectionOperation) {
    		prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
    	}
        if(!detectedSetRelativityWorkspaceOperation) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }
        // Example: runOptions SINGLE with savedSearchIdentifier "   " adds the
        // missing-saved-search message, while the container identifier is ignored.
        if (runOptions == RunSavedSearchOption.SINGLE){
            if (savedSearchIdentifier==null || savedSearchIdentifier.trim().equals("")){
                prerequisites.add(iu.getString("RelativityRunSavedSearchOperation.Prerequisites.MissingSavedSearchIdentifier"));
            }    
        }
        // WORKSPACE, the default, matches neither branch, so no identifier is checked.
        if (runOptions == RunSavedSearchOption.SEARCH_CONTAINER){

            if (searchContainerIdentifier==null || searchContainerIdentifier.trim().equals("")){
                prerequisites.add(iu.getString("RelativityRunSavedSearchOperation.Prerequisites.MissingSearchContainerIdentifier"));
            }    

        }
        return prerequisites;
    }
    
    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<Feature>();
        return features;
    }
}

/*
 * Declares the settings for a workflow operation that creates Relativity folders from a listing
 * file: a form field for the file path, the operation's display name, and a prerequisite check.
 * The check walks the workflow and reports a missing message when no connection-setup or
 * workspace-selection operation comes before this one.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@OperationMetadata(
		alias = OperationAlias.CREATE_RELATIVITY_FOLDERS,
		mode= ExecutionMode.AUTOMATE_NATIVE
		)
@OperationTags({
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = {"LOAD","MANAGEMENT"})
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_REVIEW)
public class RelativityCreateFoldersOperation extends RelativityOperation {
	
	// Path to the listing file; the implementation expands parameters in it and fails if the file
	// does not exist.
	@FormField
	public String folderListingLocation;
	
	/**
	 * This is the primary constructor which is responsible for initializing your operation
	 * instance with information needed to properly construct the UI and perform and track
	 * execution progress.
	 */
	public RelativityCreateFoldersOperation(){
		// Be sure to call the parent constructor first
		super();
		
		requiresCase = false;
		// By default this reads the file written by the last metadata export in the workflow.
		folderListingLocation = "{last_metadata_export_file}";
	}

	/**
	 * Used in the workflow view to distinguish between operations
	 * @return The unique name for this operation (can involve i18n)
	 */
	@Override
	public String getOperationName() {
		return iu.getString("RelativityCreateFoldersOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Starts from the parent's list so that its messages are kept and only added to.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;

		// The scan stops at this operation, so only operations placed before it count: a workspace
		// operation placed after this one still yields the missing-workspace message.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation){
				detectedConfigureRelativityConnectionOperation = true;
			}
			if(o instanceof RelativitySetWorkspaceOperation){
				detectedSetRelativityWorkspaceOperation = true;
			}
			if(o == this){ break; }
		}

		if(!detectedConfigureRelativityConnectionOperation){
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if(!detectedSetRelativityWorkspaceOperation){
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call, so this operation requires no features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
	
}

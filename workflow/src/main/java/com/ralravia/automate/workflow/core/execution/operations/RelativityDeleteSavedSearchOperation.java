package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.DeleteSavedSearchStrategy;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Operation which deletes a saved search from a specific workspace.
 */
@FormFieldRow(
		name = "savedSearchIdentifierRow",
		children = {
				"savedSearchIdentifierType",
				"savedSearchIdentifier"
		},
		visibleOn = @OnField(name = "deleteStrategy", value = "SPECIFIC_SEARCH")
)
@OperationMetadata(
		alias = OperationAlias.RELATIVITY_DELETE_SAVED_SEARCH,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags(
		{
				// These tags only classify the operation; they do not change how it runs.
				@OperationTag(name = "Platform", value = "RELATIVITY"),
				@OperationTag(name = "Category", value = {"SEARCH", "MANAGEMENT"})
		}
)
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityDeleteSavedSearchOperation extends RelativityOperation {
	// The strategy for deleting saved searches
	@FormField
	public DeleteSavedSearchStrategy deleteStrategy;

	// The type of identifier to use to find the saved search to delete
	@FormField(
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"}
	)
	public RelativityIdentifierType savedSearchIdentifierType;

	// The identifier to use in conjunction with the type
	@FormField
	public String savedSearchIdentifier;

	// We will use this to determine parameter visibility
	public boolean getDisplaySavedSearchIdentifierType(){
		// The identifier fields apply only to SPECIFIC_SEARCH; ALL_SEARCHES ignores them.
		return deleteStrategy == DeleteSavedSearchStrategy.SPECIFIC_SEARCH;
	}

	// We will use this to determine parameter visibility
	public boolean getDisplaySavedSearchIdentifier(){
		return deleteStrategy == DeleteSavedSearchStrategy.SPECIFIC_SEARCH;
	}

	// Set the defaults
	public RelativityDeleteSavedSearchOperation(){
		// No case is needed; the operation works only on the Relativity workspace.
		requiresCase = false;
		// Defaults to deleting a single named search, so a new operation never deletes everything
		// by default.
		deleteStrategy = DeleteSavedSearchStrategy.SPECIFIC_SEARCH;
		savedSearchIdentifierType = RelativityIdentifierType.NAME;
		// The empty identifier fails the prerequisite check until the user enters one.
		savedSearchIdentifier = "";
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityDeleteSavedSearchOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		// Call the super method
		List<String> prerequisites = super.getPrerequisites(activity);

		// Keep track of whether or not we have Connect To Relativity and Set Workspace operations preceding this operation
		boolean detectedConfigureRelativityConnectionOperation = false;
		// Each flag is set only by an operation placed before this one, or by this one itself,
		// since the loop stops at this.
		boolean detectedSetRelativityWorkspaceOperation = false;

		// Cycle over all operations in the workflow in order
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++)
		{
			// Grab the reference to the current operation
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);

			// If an item in the chain is a ConfigureRelativityConnectionOperation,
			// we have fulfilled the first prerequisite
			if(o instanceof ConfigureRelativityConnectionOperation){
				detectedConfigureRelativityConnectionOperation = true;
			}

			// If an item in the chain is a RelativitySetWorkspaceOperation,
			// we have fulfilled the second prerequisite
			if(o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}

			// Break ranks with the loop once we hit "this"
			if(o == this){
				// Operations after this one are not scanned, so a connection set up later does not
				// satisfy the check.
				break;
			}
		}

		// Handle Connection Prerequisite
		if(!detectedConfigureRelativityConnectionOperation)
		{
			// Fail the prerequisite
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// Handle Workspace Selection Prerequisite
		if(!detectedSetRelativityWorkspaceOperation)
		{
			// Fail the prerequisite
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		// Handle Deletion Strategy Prerequisite for Specific Saved Search Deletion
		if(deleteStrategy == DeleteSavedSearchStrategy.SPECIFIC_SEARCH){
			// Handle Search ID Prerequisite
			if(savedSearchIdentifier == null || savedSearchIdentifier.trim().equals(""))
			{
				// Fail the prerequisite
				prerequisites.add(iu.getString(
						"RelativityDeleteSavedSearchOperation.Prerequisites.MissingSavedSearchIdentifier"));
			}
		}

		// An empty list means every prerequisite is met; each entry is one user-facing message.
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Create a new instance of the HashSet
		Set<Feature> features = new HashSet<>();

		// No extra features are required, so an empty set is returned.
		return features;
	}
}

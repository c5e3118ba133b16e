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

/**
 * Operation which deletes a script from a specific workspace.
 */
@FormFieldRow(
		name = "scriptIdentifierRow",
		children = {"scriptIdentifierType", "scriptIdentifier"}
)
@OperationMetadata(
		alias = OperationAlias.RELATIVITY_DELETE_SCRIPT,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags(
		{
				// These tags only classify the operation; they do not change how it runs.
				@OperationTag(name = "Platform", value = "RELATIVITY"),
				@OperationTag(name = "Category", value = {"SCRIPT", "MANAGEMENT"})
		}
)
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityDeleteScriptOperation extends RelativityOperation {
	// The type of identifier to use to find the script to delete
	@FormField(
			allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"}
	)
	public RelativityIdentifierType scriptIdentifierType;

	// The identifier to use in conjunction with the type
	@FormField
	public String scriptIdentifier;

	// Set the defaults
	public RelativityDeleteScriptOperation(){
		// No case is needed; the operation works only on the Relativity workspace.
		requiresCase = false;
		// The empty identifier fails the prerequisite check until the user enters one.
		scriptIdentifier = "";
		scriptIdentifierType = RelativityIdentifierType.NAME;
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityDeleteScriptOperation.Property.Name");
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

		// Handle Script ID Prerequisite
		if(scriptIdentifier == null || scriptIdentifier.trim().equals(""))
		{
			// Fail the prerequisite
			prerequisites.add(iu.getString("RelativityDeleteScriptOperation.Prerequisites.MissingScriptIdentifier"));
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

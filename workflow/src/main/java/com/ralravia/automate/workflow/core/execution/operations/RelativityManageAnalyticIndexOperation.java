/*
 * Holds the settings and pre-run checks for a workflow step that runs an action on a Relativity
 * analytics index, which is picked by artifact ID, name or name pattern. The constructor sets the
 * defaults, and the form annotations expose the public fields for editing. getPrerequisites builds
 * a list of readable problems by scanning the workflow's operations up to this step and by
 * checking the field values. The subclass in RelativityManageAnalyticIndexOperationImplementation
 * reads these same fields when it executes.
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
import com.ralravia.automate.workflow.core.execution.options.relativity.ExistingAnalyticJobAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityAnalyticIndexAction;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the identifier type and the identifier value side by side in one form row.
 */
@FormFieldRow( name = "analyticIdentifierRow", children = { "analyticIndexIdentifierType", "analyticIndexIdentifier" } )
@OperationMetadata( alias = OperationAlias.RELATIVITY_MANAGE_ANALYTIC_INDEX, mode = ExecutionMode.AUTOMATE_NATIVE )
@OperationTags( { @OperationTag( name = "Platform", value = "RELATIVITY" ),
	  @OperationTag( name = "Category", value = { "SEARCH", "MANAGEMENT" } ) } )
@OperationLicenseModule( module = ModuleType.RELATIVITY_ADVANCED )
public class RelativityManageAnalyticIndexOperation extends RelativityOperation
{
	@FormField
	public String analyticIndexIdentifier;
	@FormField( allowedValues = { "ARTIFACT_ID", "NAME", "NAME_REGEX" } )
	public RelativityIdentifierType analyticIndexIdentifierType;
	// The form offers only these two types, and getPrerequisites flags any other value that is
	// still set on the field.
	@FormField( allowedValues = { "CONCEPTUAL", "CLASSIFICATION" } )
	public RelativityIndexType indexType;
	// Decides what happens when the index already has a job in progress: SKIP ends the step
	// without submitting, and STOP cancels that job and waits for it first.
	@FormField
	public ExistingAnalyticJobAction existingJobAction;
	@FormField
	public RelativityAnalyticIndexAction analyticIndexAction;
	// When false, the step ends right after submitting the job instead of polling it to the end.
	@FormField
	public boolean waitForCompletion;

	// Defaults to looking up a conceptual index by name, running a full population, skipping if a
	// job is already running, and waiting for completion.
	public RelativityManageAnalyticIndexOperation()
	{
		requiresCase = false;
		analyticIndexIdentifier = "";
		analyticIndexIdentifierType = RelativityIdentifierType.NAME;
		analyticIndexAction = RelativityAnalyticIndexAction.FULL_POPULATION;
		indexType = RelativityIndexType.CONCEPTUAL;
		existingJobAction = ExistingAnalyticJobAction.SKIP;
		waitForCompletion = true;
	}

	@Override
	public String getOperationName()
	{
		return iu.getString( "RelativityManageAnalyticIndexOperation.Property.Name" );
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		// Starts from the base class's problem list, so the messages added here come after those.
		List<String> prerequisites = super.getPrerequisites(activity);
		// The loop stops at this operation, so only steps placed before it count. For example,
		// with [Connection, ManageIndex, SetWorkspace], the workspace flag stays false and a
		// message is added.
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperationOperation = false;
		
		// Check if ConfigureRelativityConnectionOperation is defined earlier in workflow
		// And if RelativitySetWorkspaceOperation is defined earlier in workflow
		for(int i=0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++)
		{
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation)
			{
				detectedConfigureRelativityConnectionOperation = true;
			}

			if(o instanceof RelativitySetWorkspaceOperation)
			{
				detectedSetRelativityWorkspaceOperationOperation = true;
			}

			// Identity comparison, so another instance of this operation type elsewhere in the
			// workflow does not end the scan.
			if(o == this)
			{
				break;
			}
		}

		if (!detectedConfigureRelativityConnectionOperation)
		{
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		if (!detectedSetRelativityWorkspaceOperationOperation)
		{
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		// Treats a whitespace-only identifier the same as an empty one.
		if(analyticIndexIdentifier == null || analyticIndexIdentifier.trim().equals("")) {
			prerequisites.add( iu.getString("RelativityManageAnalyticIndexOperation.Prerequisites.MissingAnalyticIdentifier") );
		}
		
		// A classification index may not take BUILD_INDEX, ACTIVATE or DEACTIVATE. For example,
		// CLASSIFICATION with ACTIVATE adds a message naming both values. A null index type makes
		// this false.
		boolean invalidClassificationAction = indexType == RelativityIndexType.CLASSIFICATION && EnumSet.of(RelativityAnalyticIndexAction.BUILD_INDEX, RelativityAnalyticIndexAction.ACTIVATE, RelativityAnalyticIndexAction.DEACTIVATE).contains(analyticIndexAction);
		if(invalidClassificationAction) {
			prerequisites.add( iu.getFormattedString("RelativityManageAnalyticIndexOperation.Prerequisites.InvalidAction", indexType.toString(), analyticIndexAction.toString()) );
		}
		
		// Catches any index type other than the two offered in the form; a null type is skipped
		// here.
		if(indexType != null && indexType != RelativityIndexType.CLASSIFICATION && indexType != RelativityIndexType.CONCEPTUAL) {
			prerequisites.add( iu.getFormattedString("RelativityManageAnalyticIndexOperation.Exception.InvalidIndexType", indexType.toString()) );
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures()
	{
		// Needs no extra features, and returns a new empty set on each call.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}

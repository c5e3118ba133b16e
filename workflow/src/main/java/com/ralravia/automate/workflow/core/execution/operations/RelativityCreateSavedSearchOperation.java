/*
 * Declares a Relativity operation that creates saved searches, with options taken either from a
 * file named by savedSearchesFileName or from the inline savedSearches list. The radio button
 * group enables exactly one of those inputs, depending on useSavedSearchesFile. getPrerequisites
 * reports a missing Relativity connection or workspace operation ahead of this one in the
 * workflow, and an empty inline list when file mode is off.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearch;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@FormFieldRadioButtonGroup(name = "useSavedSearchesFileRadioButtonGroup", radioButton = "useSavedSearchesFile", values =
				{@RadioButtonValue(value="false",component="savedSearches"),
						@RadioButtonValue(value="true",component="savedSearchesFileName")})
@OperationMetadata(alias = OperationAlias.RELATIVITY_CREATE_SAVED_SEARCH,
		mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name = "Platform", value = "RELATIVITY"),
		@OperationTag(name = "Category", value = { "SEARCH", "MANAGEMENT" })
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityCreateSavedSearchOperation extends RelativityOperation
{
	// Mirrors useSavedSearchesFile, so the file name is displayed only in file mode.
	public boolean getDisplaySavedSearchesFileName()
	{
		return useSavedSearchesFile;
	}

	public @FormField boolean useSavedSearchesFile;
	public @FormField(enableOn = {@OnField(name = "useSavedSearchesFile")}) String savedSearchesFileName;
	public @FormField(enableOn = {@OnField(name = "useSavedSearchesFile", value = "false")}) @ExcludeFromPrintableOptions
	List<SavedSearch> savedSearches = null;

	public RelativityCreateSavedSearchOperation()
	{
		// The defaults select inline mode with an empty list, which getPrerequisites reports as
		// missing until a saved search is added.
		requiresCase = false;
		savedSearches = new ArrayList<SavedSearch>();
		useSavedSearchesFile = false;
		savedSearchesFileName = "";
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityCreateSavedSearchOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;

		// Scans the workflow's operations in order and stops after reaching this one, so a
		// connection or workspace operation placed after it does not count. If this operation is
		// not in the list, every operation is scanned.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++)
		{
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation)
			{
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o instanceof RelativitySetWorkspaceOperation)
			{
				detectedSetRelativityWorkspaceOperation = true;
			}

			// This is an identity comparison, so only this exact instance ends the scan.
			if (o == this)
			{
				break;
			}
		}

		if (!detectedSetRelativityWorkspaceOperation)
		{
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}

		if (!detectedConfigureRelativityConnectionOperation)
		{
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// In file mode no check is made here on the file name.
		if (!useSavedSearchesFile && (savedSearches == null || savedSearches.size() == 0))
		{
			prerequisites.add(iu.getString("RelativityCreateSavedSearchOperation.Prerequisites.MissingSavedSearches"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures()
	{
		// Returns a new empty set on each call.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}

/*
 * Declares a workflow operation that deletes a Relativity index, picked by identifier type and
 * identifier, with its index type chosen on the form. The constructor sets form defaults.
 * getPrerequisites walks the workflow's operations to check that a connection operation and a
 * workspace operation come before this one, and that an identifier was entered.
 * getRequiredFeatures asks for no features.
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
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Places the identifier type and the identifier value side by side on one form row.
 */
@FormFieldRow(name = "indexIdentifierRow", children = { "indexIdentifierType", "indexIdentifier" })
@OperationMetadata(
		alias = OperationAlias.RELATIVITY_DELETE_INDEX,
		mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = { "SEARCH", "MANAGEMENT" })
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityDeleteIndexOperation extends RelativityOperation {
	// Limits the form choices to these three identifier types.
	@FormField(allowedValues={"ARTIFACT_ID","NAME","NAME_REGEX"})
	public RelativityIdentifierType indexIdentifierType;

	@FormField
	public String indexIdentifier;

	@FormField
	public RelativityIndexType indexType;

	// Defaults to matching by name with an empty identifier, so a new operation reports the
	// missing-identifier prerequisite until a value is entered.
	public RelativityDeleteIndexOperation(){
		requiresCase = false;
		indexIdentifierType = RelativityIdentifierType.NAME;
		indexIdentifier = "";
		indexType = RelativityIndexType.CLASSIFICATION; 
	}

	@Override
	public String getOperationName(){ return iu.getString("RelativityDeleteIndexOperation.Property.Name"); }

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);

		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// Scans in workflow order and stops at this operation, so only operations placed before it
		// count; a connection operation placed after this one still yields the missing-connection
		// message.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o instanceof RelativitySetWorkspaceOperation) {
				detectedSetRelativityWorkspaceOperation = true;
			}
			if (o == this)
				break;
		}

		if (detectedConfigureRelativityConnectionOperation == false) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		if (detectedSetRelativityWorkspaceOperation == false) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		// A whitespace-only identifier counts as missing because it is trimmed before the
		// comparison.
		if (indexIdentifier == null || indexIdentifier.trim().equals(""))
			prerequisites.add(iu.getString("RelativityDeleteIndexOperation.Prerequisites.MissingIdentifier"));
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call.
		Set<Feature> features = new HashSet<>();
		return features;
	}
}

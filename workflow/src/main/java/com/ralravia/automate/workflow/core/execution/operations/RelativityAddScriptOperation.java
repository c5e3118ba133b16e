/*
 * Holds the settings of an operation that adds a script to a Relativity workspace: a script
 * identifier and an optional application identifier, each with a type that selects how it is
 * matched. Form annotations place each type beside its identifier on one row and limit the types
 * to three values. getPrerequisites reports a missing earlier connection or workspace operation
 * and an empty script identifier. RelativityAddScriptOperationImplementation extends this class
 * and uses these fields to do the import.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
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

@FormFieldRows({
	@FormFieldRow(name = "scriptIdentifierRow", children={"scriptIdentifierType", "scriptIdentifier"}),
	@FormFieldRow(name = "applicationIdentifierRow", children={"applicationIdentifierType", "applicationIdentifier"})
})
@OperationMetadata(alias = OperationAlias.RELATIVITY_ADD_SCRIPT, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "SCRIPT")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityAddScriptOperation extends RelativityOperation {
	@FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
	public RelativityIdentifierType scriptIdentifierType;
	@FormField
	public String scriptIdentifier;
	@FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_REGEX"})
	public RelativityIdentifierType applicationIdentifierType;
	@FormField
	public String applicationIdentifier;
	
	// Defaults to NAME matching with empty identifiers, so a new instance reports the
	// missing-script prerequisite. An empty application identifier means the implementation
	// imports without an application.
	public RelativityAddScriptOperation() {
		requiresCase = false;
		scriptIdentifier = "";
		scriptIdentifierType = RelativityIdentifierType.NAME;
		applicationIdentifier = "";
		applicationIdentifierType = RelativityIdentifierType.NAME;
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("RelativityAddScriptOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		// The scan stops at this operation's own position, so a connection or workspace operation
		// placed after it still produces the missing message.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) { detectedConfigureRelativityConnectionOperation = true; }
			if (o instanceof RelativitySetWorkspaceOperation) { detectedSetRelativityWorkspaceOperation = true; }
			if (o == this) { break; }
		}
		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if (!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		// Only the script identifier is required; the application identifier may stay blank.
		if (scriptIdentifier == null || scriptIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityAddScriptOperation.Prerequisites.MissingScriptIdentifier"));
		}
		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}

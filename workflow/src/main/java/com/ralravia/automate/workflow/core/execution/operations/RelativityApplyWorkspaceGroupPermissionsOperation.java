/*
 * Holds the settings of an operation that applies group permissions in a Relativity workspace. The
 * group is given by an identifier and its match type. The permissions come either from inline JSON
 * or from a file name, and the usePermissionsFile flag chooses which. The radio group shows the
 * JSON pane when the flag is false and the file name field when it is true, and each field's
 * enableOn follows the same flag. getPrerequisites checks for earlier connection and workspace
 * operations, for the selected permissions source and for the group identifier.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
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

@FormFieldRadioButtonGroup(
	name = "usePermissionsFileRadioButtonGroup",
	radioButton = "usePermissionsFile",
	values = {
		@RadioButtonValue(value = "false", component = "permissionsJson"),
		@RadioButtonValue(value = "true", component = "permissionsFileName")
	}
)
@FormFieldRow(name = "groupIdentifierRow", children={"groupIdentifierType", "groupIdentifier"})
@OperationMetadata(alias = OperationAlias.RELATIVITY_APPLY_WORKSPACE_GROUP_PERMISSIONS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "PERMISSIONS")
})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityApplyWorkspaceGroupPermissionsOperation  extends RelativityOperation {
	// The allowed types here include NAME_LIKE, where the script operation offers NAME_REGEX.
	@FormField(allowedValues = {"ARTIFACT_ID", "NAME", "NAME_LIKE"})
	public RelativityIdentifierType groupIdentifierType;
	@FormField
	public String groupIdentifier;
	@FormField
	public boolean usePermissionsFile;
	@FormField(enableOn = @OnField(name = "usePermissionsFile"))
	public String permissionsFileName;
	@FormField(
		componentType = FieldComponentType.SCRIPT_PANE,
		scriptLanguage = "json",
		enableOn = @OnField(name = "usePermissionsFile", value = "false")
	)
	public String permissionsJson;
	
	public boolean getDisplayPermissionsFileName() {
		return usePermissionsFile;
	}
	
	// Defaults select inline JSON with empty JSON and group identifier, so a new instance reports
	// both the missing-JSON and the missing-group prerequisites.
	public RelativityApplyWorkspaceGroupPermissionsOperation() {
		requiresCase = false;
		groupIdentifierType = RelativityIdentifierType.NAME;
		groupIdentifier = "";
		permissionsJson = "";
		permissionsFileName = null;
		usePermissionsFile=false;
	}
	
	@Override
	public String getOperationName() {
		return iu.getString("RelativityApplyWorkspaceGroupPermissionsOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		boolean detectedSetRelativityWorkspaceOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		
		// Only operations up to and including this one count towards the connection and workspace prerequisites.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if (o instanceof ConfigureRelativityConnectionOperation) { detectedConfigureRelativityConnectionOperation = true; }
			if (o instanceof RelativitySetWorkspaceOperation) { detectedSetRelativityWorkspaceOperation = true; }
			if (o == this) { break; }
		}
		// An operation that is this one's own type also passes the instanceof checks before the
		// break, but only the two named types set the flags.
		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if (!detectedSetRelativityWorkspaceOperation) {
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		// Only the selected source is checked: with usePermissionsFile true, blank JSON is
		// accepted, and with it false, a null file name is accepted.
		if (usePermissionsFile && (permissionsFileName == null || permissionsFileName.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityApplyWorkspaceGroupPermissionsOperation.Prerequisite.MissingPermissionsFile"));
		}
		
		if (!usePermissionsFile && permissionsJson.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityApplyWorkspaceGroupPermissionsOperation.Prerequisite.MissingPermissionsJson"));
		}
		
		// The group identifier is required for both permission sources.
		if (groupIdentifier == null || groupIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityApplyWorkspaceGroupPermissionsOperation.Prerequisite.MissingGroupIdentifier"));
		}
		
		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		// No features are required; a new empty set is returned on each call.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}

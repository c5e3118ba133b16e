/*
 * Holds the settings for an operation that reads one group's permissions in the current workspace
 * and writes them to a file. The group is found by identifier type and identifier text. The
 * prerequisite check flags a blank identifier or a blank output path, and also a connection or
 * set-workspace operation missing at or before this one. The implementation subclass evaluates
 * these fields at run time. It publishes {last_group_permissions_file}, the parameter this class
 * declares.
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
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Places the identifier type and the identifier text side by side in one form row.
 */
@FormFieldRow(name = "groupIdentifierRow", children = { "groupIdentifierType", "groupIdentifier" })
@OperationMetadata(alias = OperationAlias.RELATIVITY_QUERY_WORKSPACE_GROUP_PERMISSIONS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "RELATIVITY"), @OperationTag(name = "Category", value = "MANAGEMENT") })
@OperationParameter(label = "queryRetrieveLastGroupPermissions", parameter = "{last_group_permissions_file}")
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityQueryWorkspaceGroupPermissionsOperation extends RelativityOperation {
	// The form allows only ARTIFACT_ID, NAME and NAME_LIKE; the constructor defaults to NAME.
	@FormField(allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" })
	public RelativityIdentifierType groupIdentifierType;

	@FormField
	public String groupIdentifier;

	// The output path may contain parameters, which are evaluated when the operation runs.
	@FormField
	public String permissionsOutputFile;

	public RelativityQueryWorkspaceGroupPermissionsOperation() {
		requiresCase = false;
		groupIdentifierType = RelativityIdentifierType.NAME;
		// The empty defaults make the prerequisite check report both fields until the user fills
		// them in.
		groupIdentifier = "";
		permissionsOutputFile = "";
	}

	@Override
	public String getOperationName() {
		return iu.getString("RelativityQueryWorkspaceGroupPermissionsOperation.Property.Name");
	}

	/**
	 * Generates a list of pre-requisite descriptions for this operation.
	 * @return Localized prerequisite descriptions.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = super.getPrerequisites(activity);
		
		boolean detectedSetRelativityWorkspaceOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		
		// Uses the same scan as the other Relativity operations: only operations up to and
		// including this instance count.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation){
				detectedConfigureRelativityConnectionOperation = true;
			}
			if(o instanceof RelativitySetWorkspaceOperation){
				detectedSetRelativityWorkspaceOperation = true;
			}
			
			if(o == this) break;
		}
		
		// Trimming makes a whitespace-only value count as missing. The check applies to the
		// unevaluated text, so a value like "{x}" passes even if it later evaluates to nothing.
		if(groupIdentifier == null || groupIdentifier.trim().equals("")){
			prerequisites.add(iu.getString("RelativityQueryWorkspaceGroupPermissionsOperation.Prerequisite.MissingGroupIdentifier"));
		}
		
		if(permissionsOutputFile == null || permissionsOutputFile.trim().equals("")){
			prerequisites.add(iu.getString("RelativityQueryWorkspaceGroupPermissionsOperation.Prerequisite.MissingPermissionOutputFile"));
		}
		
		if(!detectedConfigureRelativityConnectionOperation){
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		if(!detectedSetRelativityWorkspaceOperation){
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		// Messages come in a fixed order: identifier, output file, connection, workspace.
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// A fresh empty set is returned on each call.
		Set<Feature> features = new HashSet<>();
		//NOP - no features
		return features;
	}
}

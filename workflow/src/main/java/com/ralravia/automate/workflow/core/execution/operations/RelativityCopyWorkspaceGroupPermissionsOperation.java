package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroups;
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

/**
 * <h3>Purpose</h3><br>
 * Assigns the permissions of one group to another.<br><br>
 * Similar to the Clone option <b>Permissions >> Overwritten Securities</b>.<br><br>
 * Requires an active <b>Relativity Advanced</b> License.
 * @summary Assigns the permissions of one group to another.
 */
@FormFieldGroups({
	// The from and to settings are each shown as a group holding a workspace row and a group row.
	@FormFieldGroup(
		name="fromGroup",
		children={
			"fromWorkspaceIdentifierRow",
			"fromGroupIdentifierRow"
		}
	),
	@FormFieldGroup(
		name="toGroup",
		children={
			"toWorkspaceIdentifierRow",
			"toGroupIdentifierRow"
		}
	)
})
@FormFieldRows({
	// Each row places an identifier type selector next to its identifier value.
	@FormFieldRow(
		name="fromWorkspaceIdentifierRow",
		children={"fromWorkspaceIdentifierType","fromWorkspaceIdentifier"}
	),
	@FormFieldRow(
		name="fromGroupIdentifierRow",
		children={"fromGroupIdentifierType","fromGroupIdentifier"}
	),
	@FormFieldRow(
		name="toWorkspaceIdentifierRow",
		children={"toWorkspaceIdentifierType","toWorkspaceIdentifier"}
	),
	@FormFieldRow(
		name="toGroupIdentifierRow",
		children={"toGroupIdentifierType","toGroupIdentifier"}
	)
})
@OperationMetadata (alias = OperationAlias.RELATIVITY_COPY_WORKSPACE_GROUP_PERMISSIONS, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags( {
	// Tags place this operation under the Relativity platform and the permissions category.
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "PERMISSIONS")})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityCopyWorkspaceGroupPermissionsOperation extends RelativityOperation {

	/**
	 * @resolve (label=fromWorkspaceIdentifierType, description=)
	 * Specifies whether {@link #fromWorkspaceIdentifier} will of the following as the unique Relativity workspace identifier:
	 * <table border="1">
	 *     	<tr>
	 *     		<th>Item</th>
	 *     		<th>Description</th>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>ARTIFACT_ID</td>
	 *     		<td>
	 *     			An integer number representing the Relativity artifact ID of the workspace.<br>
	 *     			To get the artifact ID of a workspace, navigate to the
	 *     			<code>Relativity Workspace Admin Console >> Details</code>. The <b>Artifact ID</b> field will contain the artifact ID(workspace ID) of the
	 *     			current workspace.<br><br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME</td>
	 *     		<td>
	 *     			The workspace common name. Only one workspace will be identified by this string.<br>
	 *     			To get the common name of a workspace, navigate to the
	 *     			<code>Relativity Workspace Admin Console >> Details</code>. The <b>Name</b> field will contain the common name of the
	 *     			current workspace.<br><br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME_LIKE</td>
	 *     		<td>
	 *     			The whole or a substring of a workspace name. Multiple workspaces may be identified by this string.<br>
	 *     			For example, if multiple workspaces existed having common names of <br>
	 * 				<ul>
	 *     				<li>SystemInstallationTemplate</li>
	 *     				<li>SystemInstallationTemplate_Client2DRTest</li>
	 *     				<li>SystemInstallationTemplate_EmailMigration</li>
	 * 				</ul>
	 * 				In this case, <code>"SystemInstallationTemplate"</code> can be specified to match all workspaces containing SystemInstallationTemplate as part of their common names. However, for this approach
	 * 				to work properly, ensure that no other workspaces exist with the same root name in your system.<br><br>
	 *     		</td>
	 *     	</tr>
	 * </table>
	 */
	@FormField(
		allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE"}
	)
	public RelativityIdentifierType fromWorkspaceIdentifierType;

	/**
	 * @resolve (label=fromWorkspaceIdentifier, description=)
	 * The workspace from which the permissions of the group identified by {@link #fromGroupIdentifier} will be copied to the group
	 * identified by {@link #toGroupIdentifier} in the secondary workspace identified by {@link #toWorkspaceIdentifier}. This value must be set based
	 * on the type specified in {@link #fromWorkspaceIdentifierType}.<br><br>
	 * Refer to the documentation of {@link #fromWorkspaceIdentifierType} to learn more about the possible values of {@link #fromWorkspaceIdentifier}.
	 */
	@FormField
	public String fromWorkspaceIdentifier;

	/**
	 * @resolve (label=fromGroupIdentifierType, description=)
	 * Specifies whether {@link #fromGroupIdentifier} will of the following as the unique Relativity group identifier:
	 * <table border="1">
	 *     	<tr>
	 *     		<th>Item</th>
	 *     		<th>Description</th>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>ARTIFACT_ID</td>
	 *     		<td>
	 *     			An integer number representing the Relativity artifact ID of the group in {@link #fromWorkspaceIdentifier}<br>
	 *     			To get the artifact ID of a group, select Manage Groups within the workspace's Group Tab of the <b>Relativity Workspace Admin Console</b>.<br>
	 *     			Click on the name of the group to reveal the Artifact ID(group ID) of the group.<br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME</td>
	 *     		<td>
	 *     			The group common name. Only one group will be identified by this string.<br>
	 *     			To get the common name of a group, navigate to the
	 *     			<code>Relativity Workspace Admin Console >> Groups tab(under the workspace) >> Groups</code>.<br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME_LIKE</td>
	 *     		<td>
	 *     			The whole or a substring of a group name. Multiple groups may be identified by this string.<br>
	 *     			For example, if multiple groups existed having common names of <br>
	 * 				<ul>
	 *     				<li>System Administrators</li>
	 *     				<li>System Administrative Users</li>
	 *     				<li>SystemSpecific Group</li>
	 * 				</ul>
	 * 				In this case, <code>"System Administ"</code> can be specified to match all groups containing "System Administ" as part of their common names. However, for this approach
	 * 				to work properly, ensure that no other group exist with the same root name in your system.<br><br>
	 *     		</td>
	 *     	</tr>
	 * </table>
	 */
	@FormField(
		allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE"}
	)
	public RelativityIdentifierType fromGroupIdentifierType;

	/**
	 * @resolve (label=fromGroupIdentifier, description=)
	 * The group from which the permissions will be copied to that of the group specified in {@link #toGroupIdentifier}.<br><br>
	 * The type specified in {@link #fromGroupIdentifierType} is needed to interpret which group identifier was provided.<br><br>
	 * Refer to the documentation of {@link #fromGroupIdentifierType} to learn more about the possible values of {@link #fromGroupIdentifier}.
	 */
	@FormField
	public String fromGroupIdentifier;

	/**
	 * @resolve (label=toWorkspaceIdentifierType, description=)
	 * Specifies whether {@link #toWorkspaceIdentifier} will of the following as the unique Relativity workspace identifier:
	 * <table border="1">
	 *     	<tr>
	 *     		<th>Item</th>
	 *     		<th>Description</th>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>ARTIFACT_ID</td>
	 *     		<td>
	 *     			An integer number representing the Relativity artifact ID of the workspace.<br>
	 *     			To get the artifact ID of a workspace, navigate to the
	 *     			<code>Relativity Workspace Admin Console >> Details</code>. The <b>Artifact ID</b> field will contain the artifact ID(workspace ID) of the
	 *     			current workspace.<br><br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME</td>
	 *     		<td>
	 *     			The workspace common name. Only one workspace will be identified by this string.<br>
	 *     			To get the common name of a workspace, navigate to the
	 *     			<code>Relativity Workspace Admin Console >> Details</code>. The <b>Name</b> field will contain the common name of the
	 *     			current workspace.<br><br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME_LIKE</td>
	 *     		<td>
	 *     			The whole or a substring of a workspace name. Multiple workspaces may be identified by this string.<br>
	 *     			For example, if multiple workspaces existed having common names of <br>
	 * 				<ul>
	 *     				<li>SystemInstallationTemplate</li>
	 *     				<li>SystemInstallationTemplate_Client2DRTest</li>
	 *     				<li>SystemInstallationTemplate_EmailMigration</li>
	 * 				</ul>
	 * 				In this case, <code>"SystemInstallationTemplate"</code> can be specified to match all workspaces containing SystemInstallationTemplate as part of their common names. However, for this approach
	 * 				to work properly, ensure that no other workspaces exist with the same root name in your system.<br><br>
	 *     		</td>
	 *     	</tr>
	 * </table>
	 */
	@FormField(
		allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE"}
	)
	public RelativityIdentifierType toWorkspaceIdentifierType;

	/**
	 * @resolve (label=toWorkspaceIdentifier, description=)
	 * The workspace where the permissions of the group identified by {@link #fromGroupIdentifier} will be copied to the group identified in {@link #toGroupIdentifier}.
	 * The type specified in {@link #toWorkspaceIdentifierType} is needed to interpret
	 * which workspace identifier was provided.<br><br>
	 * Refer to the documentation of {@link #toWorkspaceIdentifierType} to learn more about acceptable identifiers for this field.
	 */
	@FormField
	public String toWorkspaceIdentifier;

	/**
	 * @resolve (label=toGroupIdentifierType, description=)
	 * Specifies whether {@link #toGroupIdentifier} will of the following as the unique Relativity group identifier:
	 * <table border="1">
	 *     	<tr>
	 *     		<th>Item</th>
	 *     		<th>Description</th>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>ARTIFACT_ID</td>
	 *     		<td>
	 *     			An integer number representing the Relativity artifact ID of the group in {@link #toWorkspaceIdentifier}<br>
	 *     			To get the artifact ID of a group, select Manage Groups within the workspace's Group Tab of the  <b>Relativity Workspace Admin Console</b>.<br>
	 *     			Click on the name of the group to reveal the Artifact ID(group ID) of the group.<br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME</td>
	 *     		<td>
	 *     			The group common name. Only one group will be identified by this string.<br>
	 *     			To get the common name of a group, navigate to the
	 *     			<code>Relativity Workspace Admin Console >> Groups tab(under the required workspace) >> Groups</code>.<br><br>
	 *     		</td>
	 *     	</tr>
	 *     	<tr>
	 *     		<td>NAME_LIKE</td>
	 *     		<td>
	 *     			The whole or a substring of a group name. Multiple groups may be identified by this string.<br>
	 *     			For example, if multiple groups existed having common names of <br>
	 * 				<ul>
	 *     				<li>System Administrators</li>
	 *     				<li>System Administrative Users</li>
	 *     				<li>SystemSpecific Group</li>
	 * 				</ul>
	 * 				In this case, <code>"System Administ"</code> can be specified to match all groups containing "System Administ" as part of their common names. However, for this approach
	 * 				to work properly, ensure that no other group exist with the same root name in your system.<br><br>
	 *     		</td>
	 *     	</tr>
	 * </table>
	 */
	@FormField(
		allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE"}
	)
	public RelativityIdentifierType toGroupIdentifierType;

	/**
	 * @resolve (label=toGroupIdentifier, description=)
	 * The group whose permissions will be replaced by those of the group specified in {@link #fromGroupIdentifier}.
	 * The type specified in {@link #toGroupIdentifierType} is needed to interpret which group identifier was provided.<br><br>
	 * Refer to the documentation of {@link #toGroupIdentifierType} to learn more about acceptable identifiers for this field.
	 */
	@FormField
	public String toGroupIdentifier;

	// All four identifiers start empty and all are matched by name, so getPrerequisites reports
	// all four as missing until they are filled in.
	public RelativityCopyWorkspaceGroupPermissionsOperation() {
		// A case is not needed because all work is done against Relativity.
		requiresCase = false;
		
		fromWorkspaceIdentifier = "";
		fromWorkspaceIdentifierType = RelativityIdentifierType.NAME;

		fromGroupIdentifier = "";
		fromGroupIdentifierType = RelativityIdentifierType.NAME;

		toWorkspaceIdentifier = "";
		toWorkspaceIdentifierType = RelativityIdentifierType.NAME;

		toGroupIdentifier = "";
		toGroupIdentifierType = RelativityIdentifierType.NAME;
	}
	
	@Override
	public String getOperationName() {
		// The display name is looked up from localized resources instead of being hard-coded.
		return iu.getString("RelativityCopyWorkspaceGroupPermissionsOperation.Property.Name");
	}
	
	/**
	 * Called to determine whether this operation has any prerequisites (Dependencies that need to run before it) are
	 * missing before executing
	 * @param activity
	 * The current activity based on its execution state.
	 * @return
	 * List of missing prerequisites if any
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Adds operation-specific checks to the prerequisites reported by the parent class.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// Check for the required configure Relativity Connection operation
		boolean detectedConfigureRelativityConnectionOperation = false;

		// Only a connection step placed before or at this operation counts; no workspace step is
		// required because both workspaces are named in the options.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation) detectedConfigureRelativityConnectionOperation = true;
			// Stops at this operation so later steps are not treated as satisfying the
			// prerequisite.
			if(o == this) break;
		}

		// A missing connection step is reported alongside any missing identifiers, not instead of
		// them.
		if(detectedConfigureRelativityConnectionOperation == false){
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// Verify that all required parameters have been properly defined
		if(fromWorkspaceIdentifier == null || fromWorkspaceIdentifier.equals("")){
			prerequisites.add(iu.getString("RelativityCopyWorkspaceGroupPermissionsOperation.Prerequisites.MissingFromWorkspace"));
		}

		// Each identifier is checked on its own, so every missing one gets its own message.
		if(fromGroupIdentifier == null || fromGroupIdentifier.equals("")){
			prerequisites.add(iu.getString("RelativityCopyWorkspaceGroupPermissionsOperation.Prerequisites.MissingFromGroup"));
		}

		// The destination workspace is checked the same way as the source.
		if(toWorkspaceIdentifier == null || toWorkspaceIdentifier.equals("")){
			prerequisites.add(iu.getString("RelativityCopyWorkspaceGroupPermissionsOperation.Prerequisites.MissingToWorkspace"));
		}

		// The destination group is checked the same way as the source group.
		if(toGroupIdentifier == null || toGroupIdentifier.equals("")){
			prerequisites.add(iu.getString("RelativityCopyWorkspaceGroupPermissionsOperation.Prerequisites.MissingToGroup"));
		}
		
		return prerequisites;
	}

	@Override	
	public Set<Feature> getRequiredFeatures(){
		// Returns an empty, new set each call, so this operation requires no extra features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}

package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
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
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityOverwrittenPermissionsNewObjectBehavior;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityPermissionsMatchBy;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <h3>Purpose</h3><br>
 * Assigns the permissions of one object's to another using the settings provided within the operation.<br><br>
 * Similar to the Clone option <b>Permissions >> Overwritten Securities</b>.<br><br>
 * Requires an active <b>Relativity Advanced</b> license.
 * @summary Assigns the permissions of one object's to another.
 */
@FormFieldRadioButtonGroup(
	name = "useOverwrittenPermissionFileRadioButtonGroup",
	radioButton = "useOverwrittenPermissionFile",
	values = {
		@RadioButtonValue(value = "true", component = "overwrittenPermissionsFile"),
		@RadioButtonValue(value = "false", component = "overwrittenPermissionsJson")
	}
)
@FormFieldGroup(
	name = "reportingGroup",
	children = {"writeReport", "reportLocation", "customReportTemplatePath"}
)
@OperationMetadata(alias = OperationAlias.RELATIVITY_APPLY_WORKSPACE_OVERWRITTEN_PERMISSION, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags( {
	// Tags place this operation under the Relativity platform and the permissions category.
	@OperationTag(name = "Platform", value = "RELATIVITY"),
	@OperationTag(name = "Category", value = "PERMISSIONS")})
@OperationLicenseModule(module = ModuleType.RELATIVITY_ADVANCED)
public class RelativityApplyWorkspaceOverwrittenPermissionsOperation extends RelativityOperation {

	/**
	 * @resolve (helper)
	 * This field lists the options for how found objects are matched to the object types specified for clone/overwrite. This field helps
	 * you decide which module or object types this operation is valid for.
	 * When the match-by setting is Name, the operation will match the object types specified for clone/overwrite
	 * against those in the destination workspace by object type name.<br>
	 * When the match-by setting is Artifact Type ID, the operation will match the object types specified for clone/overwrite
	 * against those in the destination workspace by artifact type ID. Choose this option if the destination object type
	 * might not be identically named to the source object type.<br>
	 * When the match-by setting is Artifact Type ID and Name, the operation will match the object types specified for clone/overwrite
	 * against those in the destination workspace by definite artifact type ID first. If no exact matches can be found, then
	 * the operation will fall back to matching the object types by name.
	 */
	@FormField(helpers={@FormFieldHelper(location = "#_apply_relativity_overwritten_permissions")})
	public RelativityPermissionsMatchBy matchBy;

	/**
	 * This field specifies the option for creating a permissions set.<br><br>
	 *
	 * When the New objects will be option is <b>No Permissions</b>, the permissions set copied to the new object does not
	 * contain any permissions. When this happens, only the workspace owner and members of the System Administrators group have
	 * immediate access to the new object. Once the current set of permissions is changed, system administrators will always
	 * be able to view and edit the object; otherwise, access to objects is based on permissions.<br><br>
	 *
	 * When the New objects will be option is <b>Overwritten Permissions</b>, the permissions set points back to that of the
	 * source object. If you change permissions on an object when this option is selected and an object uses an associated
	 * permissions set, the affected users are included in the permission change. When this happens, all of the affected
	 * objects using the permission set have their assigned permissions updated. Overwritten permissions are controlled in
	 * the {@link #overwrittenPermissionsFile} field.<br><br>
	 *
	 * When the New objects will be option is <b>Individual Permissions</b>, the permissions set copied to the new object contains
	 * the same permissions as the source object.<br><br>
	 *
	 * When the New objects will be option is <b>Do Not Change Permissions</b>, the new objects permissions will not be changed. For example
	 * Document cloning will not change the clients security to the new Document. This is the default option.
	 */
	@FormField
	public RelativityOverwrittenPermissionsNewObjectBehavior newObjectsBehavior;

	/**
	 * @resolve (labels=[objectTypeName,objectName], field)
	 * This field specifies a list of objects to exclude from getting new permissions.<br>
	 * For example, to exclude the Saved Searches applied to view layouts, use:<br><br>
	 * <table border="1">
	 *		<thead>
	 *			<tr>
	 *				<th>objectTypeName</th>
	 *				<th>objectName</th>
	 *			</tr>
	 *		</thead>
	 *		<tbody>
	 *			<tr>
	 *				<td>View</td>
	 *				<td>Saved Searches On Relativity Application Layout</td>
	 *			</tr>
	 *		</tbody>
	 *	</table>
	 */
	@FormField(
		required = false,
		label = "excludedObjects",
		columnFields = {
			@FormFieldColumn(label = "objectTypeName"),
			@FormFieldColumn(label = "objectName")
		}
	)
	@ExcludeFromPrintableOptions
	public List<Object[]> excludedObjects;

	/**
	 * @resolve (label=useOverwrittenPermissionFile)
	 * Whether to use a permissions file. If set to false, the {@link #overwrittenPermissionsJson} string's contents will be applied.
	 * If set to true, the {@link #overwrittenPermissionsFile} field will be used instead.
	 */
	@FormField
	public boolean useOverwrittenPermissionFile;

	/**
	 * @resolve (label=overwrittenPermissionsFile, description=)
	 * The path of an external file providing the ownership permissions.<br><br>
	 * The permissions file consists of Json permissions represented by permissions models
	 * containing an object type name(such as Application, User, Group, etc), a permission category
	 * (such as Relativity Applications, Document, Group, etc) and a permission set, such as
	 * [View, Edit, Add, Delete]. An example of the permissions Json file content can be found
	 * below.<br>
	 * <br>
	 * [
		 * &nbsp;{"TypeName": "Group", "CategoryName": "Client", "Permissions": ["Add"]},<br>
		 * &nbsp;{"TypeName": "User", "CategoryName": "Client", "Permissions": ["Edit", "Add", "Delete", "View"]},<br>
		 * &nbsp;{"TypeName": "Group", "CategoryName": "Admin Operations", "Permissions": ["Add"]},<br>
		 * &nbsp;{"TypeName": "User", "CategoryName": "Integration Points", "Permissions": ["Edit", "Add", "Delete", "View"]},<br>
		 * &nbsp;{"TypeName": "Group", "CategoryName": "Email Notification Recipient", "Permissions": ["Add"]},<br>
		 * &nbsp;{"TypeName": "User", "CategoryName": "Email Notification Recipient", "Permissions": ["Edit", "Add", "Delete", "View"]},<br>
		 * &nbsp;.<br>
		 * &nbsp;&nbsp;.<br>
		 * &nbsp;&nbsp;&nbsp;.<br>
		 * &nbsp;{"TypeName": "User", "CategoryName": "User Custom Page", "Permissions": ["Edit", "Add", "Delete", "View"]},<br>
		 * &nbsp;{"TypeName": "Group", "CategoryName": "Isilon Profile", "Permissions": ["Edit", "Add", "Delete", "View"]}<br>
	 * ]<br>
	 * <br>
	 * To find the the objects and object permissions available, as well as their types, navigate to the admin section in a workspace,
	 * expand the <code>Settings</code> node and select <code>Relativity Permissions</code>.<br><br>
	 * From there, you can use one or all the tabs described below to decide which permissions to control using this operation.<br>
	 * You can also select different object categories within their respective tabs to customize the permissions the operation should configure.<br><br>
	 * <ul>
	 *     <li><code>Tab</code> - An object containing one or more object types which can use different permissions.</li>
	 *     <li><code>Object Type</code> - A group of permissions that can be set for objects of a specific type in Relativity.</li>
	 *     <li><code>Object Permission</code> - Individual object permissions, such as view, edit, add, etc. These permissions can be assigned to objects.</li>
	 * </ul>
	 * To discover which tab contains the permissions you want the
	 * operation to configure, read the full name of the permission in the permissions set in the Json file.<br>
	 * The TypeName field value usually matches the type whose permissions you want to configure. The CategoryName
	 * value usually matches the name of the tab. But for some objects, however, the CategoryName value differs. For example, for permissions
	 * represented by this Json file content:
	 * <code>{"TypeName": "Data Grid(Field)", "CategoryName": "Data Grid Field", "Permissions": ["Edit", "Add", "View"]}</code>,<br>
	 * In the workspace admin section in Relativity,
	 * select the tab named <code>Mass Edit</code> and in the <code>Object Type</code> field select <code>Field</code>.<br><br>
	 * Examples of other objects to control permissions for:<br><br>
	 * <ul>
	 *     <li>Application</li>
	 *     <li>Object Types - when the TypeName is Group or User and the CategoryName value matches a tab name</li>
	 *     <li>Relativity Application</li>
	 *     <li>Script</li>
	 *     <li>Report</li>
	 *     <li>Search Provider</li>
	 *     <li>Relativity Cost</li>
	 *     <li>Object Rule</li>
	 *     <li>Field</li>
	 *     <li>Choice</li>
	 * </ul>
	 */
	@FormField(
		enableOn = @OnField(name = "useOverwrittenPermissionFile")
	)
	public String overwrittenPermissionsFile;

	/**
	 * @resolve (label=overwrittenPermissionsJson, description=)
	 * The JSON string to use for providing the ownership permissions directly in the options.<br><br>
	 * Refer to {@link #overwrittenPermissionsFile} to learn more about the contents of the Json string.
	 */
	@FormField(
		componentType = FieldComponentType.SCRIPT_PANE,
		scriptLanguage="json",
		enableOn = @OnField(name = "useOverwrittenPermissionFile", value = "false")
	)
	public String overwrittenPermissionsJson;

	/**
	 * @resolve (label=writeReport)
	 * Whether to write a permission overwrites report.
	 */
	@FormField
	public boolean writeReport;
	
	/**
	 * @resolve (label=overwrittenPermissionReportLocation, description=)
	 * A valid local file path to save the permission overwrites report at.
	 */
	@FormField(
		enableOn = @OnField(name = "writeReport")
	)
	public String reportLocation;

	/**
	 * @resolve (label=customReportTemplatePath, description=)
	 * The absolute path to a report template file for customizing the format of the generated report.
	 */
	@FormField(
		required = false,
		enableOn = @OnField(name = "writeReport")
	)
	public String customReportTemplatePath;
	
	/**
	 * Enables the {@link #overwrittenPermissionsFile} field
	 * @return
	 * New state of the field
	 */
	public boolean getDisplayOverwrittenPermissionsFile(){
		// Drives the enabled state of the permissions file field, matching the radio button group
		// on the class.
		return useOverwrittenPermissionFile;
	}
	
	/**
	 * Enables the {@link #reportLocation} field
	 * @return
	 * New state of the field
	 */
	public boolean getDisplayReportLocation(){
		// The report location is editable only while report writing is turned on.
		return writeReport;
	}
	
	// The custom report template field follows the same switch as the report location.
	public boolean getDisplayCustomReportTemplatePath(){
		return writeReport;
	}
	
	// Defaults for a new operation; a case is not needed because all work is done against
	// Relativity.
	public RelativityApplyWorkspaceOverwrittenPermissionsOperation(){
		requiresCase = false;
		
		// By default types are matched on artifact type ID first, with a fallback to name.
		matchBy = RelativityPermissionsMatchBy.ARTIFACT_ID_NAME;
		
		// Determine what behaviour should be exhibited by newly created objects by default
		newObjectsBehavior = RelativityOverwrittenPermissionsNewObjectBehavior.DO_NOT_CHANGE_PERMISSIONS;
		
		// Empty Json to import
		overwrittenPermissionsJson = "";
		
		// By default, use the permissions file
		useOverwrittenPermissionFile = true;

		// Initialize the path to the permission Json file(if any) to empty
		overwrittenPermissionsFile = "";
		
		// Reporting is off by default, leaving the location and template fields disabled.
		writeReport = false;
		
		reportLocation = "";
		
		customReportTemplatePath = "";
		
		// Exclude saved searches applied to view layout(aka view layout filters)
		excludedObjects = new ArrayList<Object[]>();
		// The default list excludes the saved searches applied to view layouts; each entry is an
		// object type name followed by an object name.
		excludedObjects.add(new String[]{"View","Saved Searches On Relativity Application Layout"});
	}
	
	@Override
	public String getOperationName() {
		// The display name is looked up from localized resources instead of being hard-coded.
		return iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Adds operation-specific checks to the prerequisites reported by the parent class.
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// See if we have Configure Relativity Connection and Set Relativity Workspace operations before this one
		boolean detectedConfigureRelativityConnectionOperation = false;
		boolean detectedSetRelativityWorkspaceOperation = false;
		
		// Only operations up to and including this one are scanned, so a connection or workspace
		// step placed after it does not count.
		for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++){
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation) detectedConfigureRelativityConnectionOperation = true;
			if(o instanceof RelativitySetWorkspaceOperation) detectedSetRelativityWorkspaceOperation = true;
			
			// Stops at this operation; the order of steps in the workflow matters, not just
			// whether they are present.
			if(o == this) break;
		}
		
		// Each missing step adds its own message, so both can be reported together.
		if(detectedConfigureRelativityConnectionOperation == false){
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		if(detectedSetRelativityWorkspaceOperation == false){
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		
		// If an Overwritten Permission Json file was provided, there needs to be a value for it
		if(useOverwrittenPermissionFile == true){
			// A path made only of whitespace is treated as missing.
			if(overwrittenPermissionsFile == null || overwrittenPermissionsFile.trim().equals("")){
				prerequisites.add(iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Prerequisites.MissingFile"));
			}
		}
		
		// If the Overwritten Permission Json string was provided, there needs to be a value for it
		if(useOverwrittenPermissionFile == false){
			// The JSON is required only when the file source is off; a whitespace-only string
			// counts as empty.
			if(overwrittenPermissionsJson == null || overwrittenPermissionsJson.trim().equals("")){
				prerequisites.add(iu.getString("RelativityApplyWorkspaceOverwrittenPermissionsOperation.Prerequisites.MissingJson"));
			}
		}
		
		return prerequisites;
	}
	
	@Override	
	public Set<Feature> getRequiredFeatures(){
		Set<Feature> features = new HashSet<Feature>();
		// Returns an empty, new set each call, so this operation requires no extra features.
		return features;
	}
}

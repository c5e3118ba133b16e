/*
 * Holds the settings and pre-run checks for a workflow step that manages a Relativity group's
 * users, with ADD as the default action. The group is picked by artifact ID, name or name-like
 * match. The users come either from a file or from a table of identifiers; the useUserGroupsFile
 * radio group chooses between them and enables only the matching input. getPrerequisites checks
 * that a connection operation appears earlier in the workflow, that a group is named, and that the
 * table has users when the file option is off.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRadioButtonGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.RadioButtonValue;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * With false, the user table is shown; with true, the file name field is enabled instead.
 */
@FormFieldRadioButtonGroup(
		name = "useUserGroupsFileRadioButtonGroup", 
		radioButton = "useUserGroupsFile", 
		values = { 
				 @RadioButtonValue(value = "false", component = "userSettings"),
				 @RadioButtonValue(value = "true", component = "userGroupsFileName") 
		} )
@FormFieldRow( name = "groupIdentifierRow", children = { "groupIdentifierType", "groupIdentifier" } )
@OperationMetadata( alias = OperationAlias.RELATIVITY_MANAGE_GROUP_USERS, mode = ExecutionMode.AUTOMATE_NATIVE )
@OperationTags( { @OperationTag( name = "Platform", value = "RELATIVITY" ), @OperationTag( name = "Category", value = "PERMISSIONS" ) } )
@OperationLicenseModule( module = ModuleType.RELATIVITY_ADVANCED )
public class RelativityManageGroupUsersOperation extends RelativityOperation
{
	@FormField( allowedValues = { "ARTIFACT_ID", "NAME", "NAME_LIKE" } )
	public RelativityIdentifierType groupIdentifierType;
	@FormField
	public String groupIdentifier;
	
	// Users can be matched by artifact ID, name or email, and the same type applies to every row.
	@FormField( allowedValues = { "ARTIFACT_ID", "NAME", "EMAIL" } )
	public RelativityIdentifierType userIdentifierType;
	
	@FormField
	public RelativityGroupAction groupUserAction;
	
	@FormField
	public boolean useUserGroupsFile;
	@FormField(enableOn = @OnField(name="useUserGroupsFile"))
	public String userGroupsFileName;
	
	//to deal with 'display' for file
	public boolean getDisplayUserGroupsFileName() { return useUserGroupsFile; }
	
	// Each row is an Object[] whose single column holds a user identifier in the form of
	// userIdentifierType. The table is left out of the printable options.
	@FormField(
			enableOn = @OnField(name = "useUserGroupsFile", value = "false"),
			columnFields = {
				@FormFieldColumn(label = "userIdentifier")
			})
	@ExcludeFromPrintableOptions
	public List<Object[]> userSettings;
	
	// Defaults to name-based lookups, the ADD action and table input with no file selected.
	public RelativityManageGroupUsersOperation() {
		requiresCase = false;
		
		this.userSettings = new ArrayList<Object[]>();
		userIdentifierType = RelativityIdentifierType.NAME;
		groupIdentifier = "";
		groupIdentifierType = RelativityIdentifierType.NAME;
		groupUserAction = RelativityGroupAction.ADD;
		
		userGroupsFileName = null;
		useUserGroupsFile = false;
	}
	
	@Override
	public String getOperationName()
	{
		return iu.getString("RelativityManageGroupUsersOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);
		
		// The scan stops at this operation, so a connection step placed after it does not count.
		boolean detectedConfigureRelativityConnectionOperation = false;
		
		for(int i=0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++)
		{
			Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
			if(o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			if(o == this) {
				break;
			}
		}
		
		if(detectedConfigureRelativityConnectionOperation == false) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		// Only null or exactly empty counts as missing here, so a value of spaces passes.
		if (groupIdentifier == null || groupIdentifier.equals("")) {
			prerequisites.add(iu.getString("RelativityManageGroupUsersOperation.Prerequisites.MissingGroupIdentifier"));
		}
				
		// With the file option on, the table is not checked and may be empty.
		if (!(useUserGroupsFile) && (userSettings == null || userSettings.size() == 0)) {
			prerequisites.add(iu.getString("RelativityManageGroupUsersOperation.Prerequisites.MissingUsers"));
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

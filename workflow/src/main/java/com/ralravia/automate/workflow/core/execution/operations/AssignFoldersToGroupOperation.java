/*
 * Declares the settings of a workflow operation as a form table in which each row pairs a case
 * folder name with a group identifier and a choice of whether that identifier is a name or a
 * numeric ID. Its annotations register it under the folder-to-group alias for Nuix-mode execution,
 * tag it for the engine and investigate platforms and the security category, and tie it to the
 * investigate license module.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.InvestigateIdentifierType;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.List;

@OperationMetadata(
	alias = OperationAlias.ASSIGN_FOLDERS_TO_GROUP,
	mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
	@OperationTag(name = "Platform", value = {"NUIX_ENGINE", "NUIX_INVESTIGATE"}),
	@OperationTag(name = "Category", value = "SECURITY")
})
@OperationLicenseModule(
	module = ModuleType.INVESTIGATE
)
public class AssignFoldersToGroupOperation extends Operation {
	// Rows are read by position: index 0 is the folder name, index 1 must be an
	// InvestigateIdentifierType constant name because it is parsed with valueOf, and index 2 is
	// the group name or ID.
	@FormField(
		columnFields = {
			@FormFieldColumn(
				label = "folderName"
			),
			@FormFieldColumn(
				label = "groupIdentifierType",
				componentType = FieldComponentType.DROPDOWN,
				enumClass = InvestigateIdentifierType.class
			),
			@FormFieldColumn(
				label = "groupIdentifier"
			)
		}
	)
	public List<Object[]> securedFolderGroups = new ArrayList<Object[]>();
	
	{
		// Seeds one default row, stored as a String[], so a new operation assigns the "Loaded
		// Items" folder, by name, to the group "Restricted".
		securedFolderGroups.add(new String[] { "Loaded Items", InvestigateIdentifierType.NAME.name(), "Restricted" });
	}

	@Override
	public String getOperationName() {
		return iu.getString("AssignFoldersToGroupOperation.Property.Name");
	}
	
	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.ASSIGN_FOLDERS_TO_GROUP;
	}
}

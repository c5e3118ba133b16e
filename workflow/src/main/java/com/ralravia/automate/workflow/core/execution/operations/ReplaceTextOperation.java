/*
 * Declares the replace-text settings: a scope, two match options and a folder of source text
 * files. The match options are grouped on the form by field name. getPrerequisites adds its own
 * messages to the parent's list. It reports when both match options are off and when the folder is
 * blank, and both messages can appear together. Unlike replace-items, no Nuix version is checked
 * here.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.List;

@FormFieldGroup(
				name = "matchItemsByGroup",
				children = {
						"matchItemsByMD5",
						"matchItemsByGUID"
				},
				styled = false,
				positionLabel = @PositionLabel(left = "matchItemsBy"))
@OperationMetadata(alias = OperationAlias.REPLACE_TEXT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags(
{
			@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
			@OperationTag(name = "Category", value = "MANAGEMENT")
}
)
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class ReplaceTextOperation extends Operation
{
    // By default this selects PDF items that have no content text.
    @FormField(required = false)
    public String scope = "mime-type:application/pdf AND NOT content:*";
    
    @FormField
    public boolean matchItemsByMD5 = true;

    @FormField
    public boolean matchItemsByGUID = true;
    
    @FormField
    public String sourceTextFilesFolder = "";
    
    @Override
	public String getOperationName()
	{
		return iu.getString("ReplaceTextOperation.Property.Name");
	} // getOperationName()

	@Override
	public OperationAlias getOperationAlias()
	{
		return OperationAlias.REPLACE_TEXT;
	} // getOperationAlias()

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = super.getPrerequisites(activity);
		if (!this.matchItemsByMD5 && !this.matchItemsByGUID)
		{
			prerequisites.add(iu.getString("ReplaceTextOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
		} // if

		// sourceTextFilesFolder must not be null because trim is called on it. A folder given as
		// only spaces is treated as missing.
		if (this.sourceTextFilesFolder.trim().length() == 0)
		{
			prerequisites.add(iu.getString("ReplaceTextOperation.Prerequisites.SourceTextFilesMustBeSpecified"));
		} // if

		return prerequisites;
    } // getPrerequisites()
}

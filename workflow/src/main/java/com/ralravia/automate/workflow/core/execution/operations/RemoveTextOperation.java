/*
 * Declares the remove-text settings, which consist only of the scope query selecting the items
 * whose text is cleared. The implementation subclass reads this field.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

@OperationMetadata(alias = OperationAlias.REMOVE_TEXT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags(
	{
				@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
				@OperationTag(name = "Category", value = "MANAGEMENT")
	})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class RemoveTextOperation extends Operation
{
    // The default scope combines the audited and text_stripped flags and excludes items of kind
    // document and spreadsheet. Parameters in it are evaluated before the search runs.
    @FormField(required = false)
    public String scope = "flag:audited flag:text_stripped NOT kind:document NOT kind:spreadsheet";

    @Override
	public String getOperationName()
	{
		return iu.getString("RemoveTextOperation.Property.Name");
	} // getOperationName()

	@Override
	public OperationAlias getOperationAlias()
	{
		return OperationAlias.REMOVE_TEXT;
    } // getOperationAlias()
}

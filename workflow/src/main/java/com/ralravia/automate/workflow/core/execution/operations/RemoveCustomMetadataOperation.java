/*
 * Declares the options of an operation that removes custom metadata: a scope query, a choice of
 * which fields to remove, and a list of field names. It also supplies its display name and alias.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ToInclude;

import java.util.ArrayList;
import java.util.List;

@OperationMetadata(
		alias = OperationAlias.REMOVE_CUSTOM_METADATA,
		mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
		@OperationTag(name="Platform", value="NUIX_ENGINE"),
		@OperationTag(name="Category", value="METADATA")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class RemoveCustomMetadataOperation extends Operation
{
	// Optional query, set by default to the audited items.
	@FormField(required=false)
	public String scope = "flag:audited";
	@FormField
	public ToInclude customMetadataFieldsToRemove = ToInclude.SPECIFIC;
	// The name list is shown only when the choice is SPECIFIC, and it is edited as a single column
	// labelled "name".
	@FormField(visibleOn = @OnField(name="customMetadataFieldsToRemove", value="SPECIFIC"),columnFields = {
			@FormFieldColumn(label="name")
	})
	@ExcludeFromPrintableOptions
	public List<Object[]> customMetadataFieldNames = new ArrayList<>();

	// Seeds the list with one row of two empty strings, so the form opens with a single blank
	// entry.
	public RemoveCustomMetadataOperation(){
		customMetadataFieldNames.add(new String[]{"",""});
	}

	@Override
	public String getOperationName(){
		return iu.getString("RemoveCustomMetadataOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias(){
		return OperationAlias.REMOVE_CUSTOM_METADATA;
	}
}

/*
 * Declares the settings for removing items from secured case folders: an optional scope query and
 * a table of folder-name/query rows, filled with one default row. The implementation subclass
 * reads these fields, evaluates their parameters and does the removal, so the field names and row
 * column order are shared with it.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

import java.util.ArrayList;
import java.util.List;

@OperationMetadata(alias = OperationAlias.REMOVE_ITEMS_FROM_FOLDER, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
    @OperationTag(name = "Platform", value = { "NUIX_ENGINE", "NUIX_INVESTIGATE" }),
    @OperationTag(name = "Category", value = "SECURITY") })
@OperationLicenseModule(module = ModuleType.INVESTIGATE)
public class RemoveItemsFromFolderOperation extends Operation {

	// An empty scope adds no extra restriction. The implementation evaluates parameters in it
	// before combining it with each row's query.
	@FormField(required = false)
	public String scope = "";

    // Each row is read as an Object[] whose index 0 is the folder name and index 1 is the query,
    // matching the column order declared here.
    @FormField(columnFields = {
    	@FormFieldColumn(label = "folderName"),
    	@FormFieldColumn(label = "query")})
    public List<Object[]> securedFolderQueries = new ArrayList<>();
    
    public RemoveItemsFromFolderOperation() {
    	// The default query holds a {last_batch_load_guid} placeholder, which is resolved by
    	// parameter evaluation at run time rather than here.
    	securedFolderQueries.add(new String[] {"Loaded Items", "batch-load-guid:{last_batch_load_guid}"});
    }

	@Override
	public String getOperationName() {
		return iu.getString("RemoveItemsFromFolderOperation.Property.Name");
	}

	@Override
	public OperationAlias getOperationAlias() {
		return OperationAlias.REMOVE_ITEMS_FROM_FOLDER;
	}
}

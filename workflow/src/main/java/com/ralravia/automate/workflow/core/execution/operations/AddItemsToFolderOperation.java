/*
 * Defines the settings of an operation that adds items to folders: a scope query, a table of
 * folder-name and query rows, and a flag. The constructor seeds one default row. This class adds
 * no prerequisite checks of its own, so validation is left to the parent class.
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

/**
 * ---
 * summary: Adds items to folders.
 * tags: ["Platform: NUIX_ENGINE", "Platform: NUIX_INVESTIGATE", "Category: SECURITY"]
 * modules: INVESTIGATE
 * ...
 */
@OperationMetadata(alias = OperationAlias.ADD_ITEMS_TO_FOLDER, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags(value = {@OperationTag(name = "Platform", value = {"NUIX_ENGINE", "NUIX_INVESTIGATE"}), @OperationTag(name = "Category", value = "SECURITY")})
@OperationLicenseModule(module = ModuleType.INVESTIGATE)
public class AddItemsToFolderOperation
        extends Operation {

    // The default limits the operation to audited items; the field is optional on the form.
    @FormField(required = false)
    public String scope = "flag:audited";

    // Each row is an array whose first element is the folder name and whose second is the query,
    // matching the column order of the form.
    @FormField(columnFields = {@FormFieldColumn(label = "folderName"), @FormFieldColumn(label = "query")})
    public List<Object[]> securedFolderQueries;

    @FormField
    public boolean includeItemsInThePath = false;

    public AddItemsToFolderOperation() {
        securedFolderQueries = new ArrayList<>();
        // The row is a String[] stored as Object[], so placing a non-String value into this array
        // later throws ArrayStoreException. The braces are a parameter naming the latest batch
        // load.
        securedFolderQueries.add(new String[]{"Loaded Items", "batch-load-guid:{last_batch_load_guid}"});
    }

    @Override
    public String getOperationName() {
        return iu.getString("AddItemsToFolderOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.ADD_ITEMS_TO_FOLDER;
    }
}

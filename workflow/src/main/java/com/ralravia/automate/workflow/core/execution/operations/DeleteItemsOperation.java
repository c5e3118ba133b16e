/*
 * Declares the options of an operation that removes the items matched by a search query, tagged as
 * a Nuix engine management step and licensed under the workflow engine module;
 * DeleteItemsOperationImplementation extends it with the run logic.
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

@OperationMetadata(alias = OperationAlias.DELETE_ITEMS, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({ @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "MANAGEMENT") })
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class DeleteItemsOperation extends Operation {
    // Optional query that by default matches items tagged "Items to delete"; the implementation
    // evaluates parameters in it before searching.
    @FormField(required = false)
    public String scope = "tag:\"Items to delete\"";

    @Override
    public String getOperationName() {
        return iu.getString("DeleteItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.DELETE_ITEMS;
    }
}

/*
 * Declares the settings for removing items matched by a scope query from a named item set, with an
 * option to remove their duplicates too. The implementation subclass performs the removal. This
 * class holds the form fields and checks that an item set name was given before the operation can
 * run.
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

import java.util.List;

@OperationMetadata(
    alias = OperationAlias.REMOVE_FROM_ITEMSET,
    mode  = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "DEDUPLICATION")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class RemoveFromItemSetOperation extends Operation {
    // Optional scope query; its default selects items flagged as audited.
    @FormField(required = false)
    public String scope = "flag:audited";

    @FormField
    public String itemSetName = "All Items";

    @FormField
    public boolean removeDuplicates = true;

    @Override
    public String getOperationName() {
        return iu.getString("RemoveFromItemSetOperation.Property.Name");
    }

    @SuppressWarnings("Duplicates")
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // A blank or whitespace-only name adds a prerequisite message to those returned by the
        // superclass.
        if(itemSetName.trim().length() == 0) {
            prerequisites.add(iu.getString("RemoveFromItemSetOperation.Prerequisites.ItemSetNameMustBeSpecified"));
        }

        return prerequisites;
    }
}

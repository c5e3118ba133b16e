/*
 * Holds the settings for deleting an item set by name, with a single form field. Its default is a
 * localized name, and the prerequisites reject a name that is empty or only whitespace.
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

@OperationMetadata(alias = OperationAlias.DELETE_ITEMSET, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({@OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "DEDUPLICATION")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class DeleteItemSetOperation extends Operation {
    // The default name comes from the resource bundle and is not empty by default, so the form
    // starts in a valid state.
    @FormField
    public String itemSetName = iu.getString("DeleteItemSetOperation.Property.ItemSetName");

    @Override
    public String getOperationName() {
        return iu.getString("DeleteItemSetOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // Trimming first means a name made only of spaces is reported as blank, just like an empty
        // name.
        if (itemSetName.trim().length() == 0)
            prerequisites.add(iu.getString("DeleteItemSetOperation.Prerequisites.NameCannotBeBlank"));
        return prerequisites;
    }
}

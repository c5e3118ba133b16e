/*
 * Holds the user-editable settings for a workflow operation that strips tags from case items, and
 * registers the operation under the untag alias for the Nuix execution mode and the workflow
 * engine licence module. The settings are a scope query, whether to untag only or untag and
 * delete, whether to target all tags or a prefix, and the prefix itself. The form annotations
 * drive the editor. The subclass UntagItemsOperationImplementation reads these fields when it
 * runs. Validation only rejects a blank prefix while prefix mode is selected.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.untagitems.TagsToRemove;
import com.ralravia.automate.workflow.core.execution.options.untagitems.UntagItemsMethod;

import java.util.List;

@OperationMetadata(
        alias = OperationAlias.UNTAG_ITEMS,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags(
        value = {
                @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
                @OperationTag(name = "Category", value = "TAG")
        }
)
@OperationLicenseModule(
        module = ModuleType.WORKFLOW_ENGINE
)
public class UntagItemsOperation extends Operation {

    // Optional. At run time parameters are expanded in this text, and the result is ANDed with
    // every tag query, so only items inside it are touched.
    @FormField(
            required = false
    )
    public String scope;

    @FormField
    public UntagItemsMethod untagItemsMethod;

    @FormField
    public TagsToRemove tagsToRemove;

    // Editable only while tagsToRemove is BY_PREFIX. In ALL mode the value is ignored.
    @FormField(
            enableOn = @OnField(
                    name = "tagsToRemove",
                    value = "BY_PREFIX"
            )
    )
    public String tagPrefix;

    // Defaults are: untag without deleting, target tags under the prefix "Items of Interest", and
    // a blank scope.
    public UntagItemsOperation() {
        untagItemsMethod = UntagItemsMethod.UNTAG;
        tagsToRemove = TagsToRemove.BY_PREFIX;
        tagPrefix = "Items of Interest";
        scope = "";
    }

    @Override
    public String getOperationName() {
        return iu.getString("UntagItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.UNTAG_ITEMS;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // The prefix is trimmed, so a whitespace-only prefix counts as blank. The check runs only
        // in BY_PREFIX mode, so ALL mode accepts a blank prefix.
        if (this.tagPrefix.trim().length() == 0 && this.tagsToRemove == TagsToRemove.BY_PREFIX) {
            prerequisites.add(iu.getString("UntagItemsOperation.Prerequisites.TagCannotBeBlank"));
        }

        return prerequisites;
    }
}

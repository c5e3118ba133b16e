/*
 * Declares the settings for removing the MD5 digests of items matched by a scope query from a
 * named digest list. The implementation subclass does the work. This class holds the scope and the
 * list name, and blocks the run when no list name is given.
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
        alias = OperationAlias.REMOVE_ITEMS_FROM_DIGEST_LIST,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "CULLING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class RemoveItemsFromDigestListOperation extends Operation {
    // Optional and empty by default; after parameter evaluation it is passed to the case search as
    // it stands.
    @FormField(required = false)
    public String scope = "";

    @FormField
    public String digestListName = "";

    @Override
    public String getOperationName() {
        return iu.getString("RemoveItemsFromDigestListOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.REMOVE_ITEMS_FROM_DIGEST_LIST;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        // Trimming means a name made only of spaces also fails this check, which adds the
        // prerequisite message to the superclass list.
        if(digestListName.trim().length() == 0) {
            prerequisites.add(iu.getString("RemoveItemsFromDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
        }

        return prerequisites;
    }
}

/*
 * Declares the form settings for the Nuix text-redaction operation: the item scope query, the
 * redaction definition file, and the tags for redacted and failed items. Its display name comes
 * from localized strings. getPrerequisites adds a localized message to the inherited list when the
 * definition file is blank or only whitespace.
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

@OperationMetadata(alias = OperationAlias.REDACT_TEXT, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class RedactTextOperation extends Operation {
    @FormField(required = false)
    public String scope = "flag:audited content:*";
    
    @FormField
    public String redactionDefinitionFile = "";
    
    @FormField
    public String redactedItemsTag = "Automate|RedactText|Match";
    
    @FormField
    public String failedItemsTag = "Automate|RedactText|Failed";

    @Override
    public String getOperationName() {
        return iu.getString("RedactTextOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.REDACT_TEXT;
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        final List<String> prerequisites = super.getPrerequisites(activity);

        // Trimming makes a whitespace-only path count as missing.
        if (redactionDefinitionFile.trim().length() == 0) {
            prerequisites.add(iu.getString("RedactTextOperation.Prerequisites.SourceTextMustBeSpecified"));
        }
        return prerequisites;
    }
}

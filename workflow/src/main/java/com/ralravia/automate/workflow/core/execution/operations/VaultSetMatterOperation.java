/*
 * Declares the options of an operation that picks one Vault matter by id, exact name or name
 * pattern, passing the requested matter state to the lookup. It can create the matter when a name
 * lookup finds nothing. The implementation publishes the matter's id, name, state and creation
 * flag as the four listed parameters. The prerequisite check demands a non-blank identifier unless
 * field overwrite is enabled.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.vault.MatterState;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameters;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;

import java.util.List;

/**
 * Places the identifier type and the identifier on one form row.
 */
@FormFieldRow(
        name = "matterIdentifierRow",
        children = {
                "matterIdentifierType",
                "matterIdentifier"
        }
)
@OperationMetadata(
        alias = OperationAlias.VAULT_SET_MATTER,
        mode = ExecutionMode.AUTOMATE_NATIVE
)
@OperationTags({
        @OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
        @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationParameters({
        @OperationParameter(label = "matterId", parameter = "{vault_matter_id}"),
        @OperationParameter(label = "matterName", parameter = "{vault_matter_name}"),
        @OperationParameter(label = "matterState", parameter = "{vault_matter_state}"),
        @OperationParameter(label = "matterCreated", parameter = "{vault_matter_created}")
})
@OperationLicenseModule(module = ModuleType.GOOGLE_COLLECTIONS)
public class VaultSetMatterOperation extends VaultOperation {

    @FormField
    @ExcludeFromPrintableOptions
    protected ObjectIdentifierType matterIdentifierType = ObjectIdentifierType.NAME;
    @FormField
    protected String matterIdentifier = "";
    // STATE_UNSPECIFIED is excluded from the choices, and the default state is OPEN.
    @FormField(
            excludeValues = "STATE_UNSPECIFIED"
    )
    protected MatterState matterState = MatterState.OPEN;
    // Enabled only for the NAME type, which is also the only case in which the implementation
    // creates a matter.
    @FormField(enableOn = @OnField(name = "matterIdentifierType", value = "NAME"))
    protected boolean createMatterIfNotExists = false;
    // Used only when a matter is created, and it may be left empty.
    @FormField(
            required = false,
            componentType = FieldComponentType.TEXTAREA,
            enableOn = @OnField(name = "createMatterIfNotExists")
    )
    @ExcludeFromPrintableOptions
    protected String matterDescription = "";

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // A whitespace-only identifier counts as missing; for example, "  " adds the message.
        if (!enableFieldOverwrite && (matterIdentifierType == null || matterIdentifier == null || matterIdentifier.trim().isEmpty())) {
            prerequisites.add(iu.getString("VaultSetMatterOperation.Prerequisites.MatterIdentifierRequired"));
        }
        return prerequisites;
    }
}

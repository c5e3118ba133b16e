/*
 * Declares the Vault connection setup operation, with one form field: the service ID, which
 * defaults to the {vault_service_id} parameter reference and is resolved at run time.
 * getPrerequisites reports a blank ID unless field overwrite is enabled.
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

/**
 * Operation to verify connection settings.
 */
@OperationMetadata(alias = OperationAlias.VAULT_CONFIGURE_CONNECTION, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
    @OperationTag(name = "Platform", value = "GOOGLE_VAULT"),
    @OperationTag(name = "Category", value = "CONFIGURATION")
})
@OperationLicenseModule(module = ModuleType.GOOGLE_COLLECTIONS)
public class VaultConfigureConnectionOperation extends VaultOperation {
    // Because the default is a parameter reference, the blank-ID check fails only when the field
    // is set to null or whitespace.
    @FormField
    public String vaultServiceId = "{vault_service_id}";

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        if (!enableFieldOverwrite && (vaultServiceId == null || vaultServiceId.trim().isEmpty())){
            prerequisites.add(iu.getString(
                "VaultConfigureConnectionOperation.Prerequisites.MissingVaultServiceId"));
        }
        return prerequisites;
    }
}

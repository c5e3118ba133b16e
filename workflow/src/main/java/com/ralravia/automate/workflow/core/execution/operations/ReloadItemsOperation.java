/*
 * Declares the reload-items operation as metadata and user-editable form fields. Annotations
 * register its alias, Nuix engine execution mode, tags, license module and a query that finds
 * reloaded items by the last batch load GUID. The overrides report its localized name, alias and
 * LOAD type.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

@OperationMetadata(
    alias=OperationAlias.RELOAD_ITEMS,
    mode=ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
    @OperationTag(name="Platform", value="NUIX_ENGINE"),
    @OperationTag(name="Category", value={"LOAD", "MANAGEMENT"})
})
@OperationParameter(label = "queryRetrieveItemsReloaded", parameter = "batch-load-guid:{last_batch_load_guid}")
@OperationLicenseModule(module=ModuleType.WORKFLOW_ENGINE)
public class ReloadItemsOperation extends Operation implements WorkerBasedOperation {

    // The default query targets encrypted items under the last loaded evidence; it may be left
    // empty since it is not required.
    @FormField (required=false)
    public String scope = "path-guid:{last_evidence_guid} AND flag:encrypted";

    @FormField
    public boolean deleteEncryptedInaccessible = true;

    // Hidden from printed options, and it controls whether exclusionName is editable.
    @FormField @ExcludeFromPrintableOptions
    public boolean excludeOriginalEncryptedDocuments = false;

    // Only enabled in the form when excludeOriginalEncryptedDocuments is true.
    @FormField (enableOn = @OnField(name="excludeOriginalEncryptedDocuments"))
    @ExcludeFromPrintableOptions
    public String exclusionName = "Automate|Decrypted Items";

    @Override
    public String getOperationName() {
        return iu.getString("ReloadItemsOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.RELOAD_ITEMS;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.LOAD;
    }

    // No processing job GUID is reported for this operation.
    @Override
    public String getProcessingJobGuid() {
        return null;
    }

}

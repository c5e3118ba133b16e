/*
 * Declares the Rescan Evidence Repositories operation for the workflow engine. Its annotations
 * register the alias, Nuix execution mode, platform and category tags, licence module, and a
 * default parameter whose query selects items of the last batch load. The one form field decides
 * what happens when a rescan loads no new evidence, defaulting to stopping with an error. The
 * remote-worker getters all return null in this declaration.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.options.rescanevidencerepositories.ContinueMode;

@OperationMetadata(alias = OperationAlias.RESCAN_EVIDENCE_REPOSITORIES,
                   mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value ="NUIX_ENGINE"),
        @OperationTag(name = "Category", value ="LOAD")
})
@OperationParameter(label = "queryRetrieveItemsLoaded", parameter = "batch-load-guid:{last_batch_load_guid}")
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class RescanEvidenceRepositoriesOperation extends Operation implements RemoteWorkerBasedOperation {

    // The implementation keeps a field of the same name and compares it against `STOP_WITH_ERROR`,
    // `CONTINUE_WITH_WARNING` and `FINISH` after the job ends; it is hidden from the printable
    // options.
    @FormField
    @ExcludeFromPrintableOptions
    public ContinueMode noNewEvidenceContinueMode = ContinueMode.STOP_WITH_ERROR;


    @Override
    public String getOperationName() {
        return iu.getString("RescanEvidenceRepositoriesOperation.Property.Name");
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.LOAD;
    }

    // Null because this declaration never holds a processing job.
    @Override
    public String getProcessingJobGuid() {
        return null;
    }

    @Override
    public Integer getWorkerMemory() {
        return null;
    }

    // Null here; the implementation instead returns a count kept in an atomic counter.
    @Override
    public Integer getAddedWorkerCount() {
        return null;
    }
}

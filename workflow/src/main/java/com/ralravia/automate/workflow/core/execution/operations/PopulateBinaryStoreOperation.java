/*
 * Holds the form settings for an operation that runs an export job, with a BINARY_STORE stage,
 * over the items a search query matches. The row annotation groups the split toggle with its item
 * threshold, and the implementation subclass reads these fields at run time. The class declares
 * itself worker-based, but at this level the job id, worker memory and added worker count are all
 * null.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;

@FormFieldRow(
    name = "splitWorkAtRow",
    children = {
        "splitWork",
        "splitWorkAt"
    }
)
@OperationMetadata(
        alias = OperationAlias.POPULATE_BINARY_STORE,
        mode = ExecutionMode.AUTOMATE_NUIX
)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class PopulateBinaryStoreOperation extends Operation implements RemoteWorkerBasedOperation
{
    // Search query that selects the items. Parameters inside it are expanded at run time, and the
    // default query is flag:audited.
    @FormField(required=false)
    public String scope;
    // Optional folder for the job's working files. When it is empty, the implementation uses the
    // workflow's worker temp folder or a folder inside the case instead.
    @FormField(required=false)
    public String tempFolder;

    // Shows the threshold field only while splitting is turned on.
    public boolean getDisplaySplitWorkAt() { return splitWork; }

    @FormField
    public Boolean splitWork;
    // Number of items in each part when splitting. The form enforces a minimum of 1, and the value
    // is left out of the printable options.
    @FormField(min = 1, enableOn = @OnField(name = "splitWork"), positionLabel = @PositionLabel(right = "items"))
    @ExcludeFromPrintableOptions
    public int splitWorkAt;

    public PopulateBinaryStoreOperation()
    {
        scope = "flag:audited";
        tempFolder = "";
        splitWork = true;
        // With these defaults, a scope of more than 100,000 items runs as several export jobs,
        // each of up to 100,000 items.
        splitWorkAt = 100_000;
    }

    @Override
    public String getOperationName()
    {
        return iu.getString("PopulateBinaryStoreOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias()
    {
        return OperationAlias.POPULATE_BINARY_STORE;
    }

    @Override
    public OperationType getOperationType()
    {
        return OperationType.OTHER_WORKER;
    }

    // This class has no job to report; the implementation returns the running job's id instead.
    @Override
    public String getProcessingJobGuid() { return null; }

    @Override
    public Integer getWorkerMemory()
    {
        return null;
    }

    @Override
    public Integer getAddedWorkerCount()
    {
        return null;
    }
}

/*
 * Declares the close-case operation with one form option, closeExecutionLog. The constructor marks
 * it as able to run without an open case and as not modifying the case. Prerequisites are the
 * parent's list, returned unchanged.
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

@OperationMetadata(alias = OperationAlias.CLOSE_CASE, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = "MANAGEMENT")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class CloseCaseOperation extends Operation {
    // When set, the implementation removes the execution log file from the case folder after
    // closing.
    @FormField
    public boolean closeExecutionLog;

    public CloseCaseOperation(){
        // With requiresCase false the operation can run when no case is open, and the
        // implementation then only warns.
        requiresCase = false;
        modifiesNuixCase = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("CloseCaseOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);

        return prerequisites;
    }
}

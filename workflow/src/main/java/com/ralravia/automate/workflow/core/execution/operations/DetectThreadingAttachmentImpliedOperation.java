/*
 * Declares the settings for an operation that runs on the Nuix engine under the workflow-engine
 * licence module and is tagged for culling and tagging: an optional scope, a cluster run name and
 * a flag for immaterial family items. The class holds only form fields and identity; it has no run
 * logic of its own.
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

@OperationMetadata(alias = OperationAlias.DETECT_THREADING_ATTACHMENT_IMPLIED, mode = ExecutionMode.AUTOMATE_NUIX)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_ENGINE"),
        @OperationTag(name = "Category", value = {"CULLING", "TAG"}) //Add more as needed
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class DetectThreadingAttachmentImpliedOperation extends Operation{
    // Optional on the form, and it starts as an empty string rather than null.
    @FormField(required = false)
    public String scope;

    @FormField
    public String clusterRunName;

    @FormField
    public boolean ignoreImmaterialFamilyItems;

    // Defaults: empty cluster run name and scope, and immaterial family items are ignored unless
    // the user clears the flag.
    public DetectThreadingAttachmentImpliedOperation() {
        this.clusterRunName = "";
        this.scope = "";
        this.ignoreImmaterialFamilyItems = true;
    }

    @Override
    public String getOperationName() {
        return iu.getString("DetectThreadingAttachmentImpliedOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.DETECT_THREADING_ATTACHMENT_IMPLIED;
    }
}

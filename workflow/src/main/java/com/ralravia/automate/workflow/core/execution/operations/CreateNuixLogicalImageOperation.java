/*
 * Declares an operation's metadata and two user-editable paths, a source location and the location
 * for the resulting NLI, with no execution logic in this class. The annotations register its
 * alias, native execution mode, tags, and licence module.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

@OperationMetadata(alias = OperationAlias.CREATE_NUIX_LOGICAL_IMAGE, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({@OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = "EXPORT")})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class CreateNuixLogicalImageOperation extends Operation
{
    // Both form fields start with Windows-style default paths, which users can change in the form.
    @FormField
    public String sourceLocation = "C:\\Data\\Source";

    @FormField
    public String resultingNliLocation = "C:\\Data\\Export";

    public CreateNuixLogicalImageOperation()
    {
        // Clears the inherited requiresCase flag, so the operation is marked as not needing a
        // case.
        requiresCase = false;
    }

    @Override
    public String getOperationName() {
        return iu.getString("CreateNuixLogicalImageOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() { return OperationAlias.CREATE_NUIX_LOGICAL_IMAGE; }

    @Override
    public Set<Feature> getRequiredFeatures()
    {
        // Returns a new empty set on each call, so no features are required.
        Set<Feature> features = new HashSet<Feature>();
        return features;
    }

    @Override
    public OperationType getOperationType() { return OperationType.OTHER_NON_WORKER; }
}

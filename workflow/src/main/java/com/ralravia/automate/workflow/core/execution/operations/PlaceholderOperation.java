/*
 * Declares an operation that does nothing and finishes at once. It needs no open case and changes
 * none, requires no features, and its annotations register it as a native configuration step.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

/**
 * Placeholder operation that does not perform any actions when executed and finishes immediately.
 */
@OperationMetadata(alias = OperationAlias.PLACEHOLDER, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({ @OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = "CONFIGURATION") })
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class PlaceholderOperation extends Operation
{

    public PlaceholderOperation()
    {
        // Both flags are false because the operation does no work: it needs no open case and does
        // not change one.
        requiresCase = false;
        modifiesNuixCase = false;
    }

    @Override
    public String getOperationName()
    {
        return iu.getString("Placeholder.Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures()
    {
        // A new empty set is returned on each call, so no feature gates this operation and a
        // caller can change the result without affecting later calls.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}

/*
 * Holds the options of a workflow step whose implementation fires the workstation's File->Exit
 * action, with an extra flag for also closing Automate Workflow. The step needs no case, does not
 * modify one and starts out disabled. getPrerequisites checks where the step sits in its workflow,
 * and getRequiredFeatures asks for the workstation feature.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CloseNuixOperation extends Operation{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseNuixOperation.class);

    public boolean closeNuixWorkstation;
    public boolean closeAutomateWorkflow;

    /**
     * With these defaults, the step closes only the workstation once it is enabled.
     */
    public CloseNuixOperation() {
        requiresCase = false;
        closeNuixWorkstation = true;
        closeAutomateWorkflow = false;
        modifiesNuixCase = false;
        // Disabled by default
        disabled = true;
    }

    @Override
    public String getOperationName() {
        return iu.getString("CloseNuixOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.CLOSE_NUIX;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = super.getPrerequisites(activity);
        // Stays -1 if this exact instance, compared by identity, is not in the list; the loop has
        // no break, so a repeated instance keeps its last index.
        int operationIndex = -1;

        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
            if (o == this) {
                operationIndex = i;
            }
        }

        // Example: with 3 operations and this one at index 1, 1 != 2, so a warning is logged; the
        // prerequisite is added only when closeAutomateWorkflow is also set.
        if (operationIndex != executionContext.workflowExecution.getWorkflow().getOperations().size() - 1) {
            LOGGER.warn("Workflow contains other operations after the Close Nuix operation");

            if (closeAutomateWorkflow) {
                prerequisites.add("When selecting to close Automate Workflow, the Close Nuix operation must be the last " +
                        "operations in the workflow.");
            }
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        features.add(Feature.NUIX_WORKSTATION);
        return features;
    }
}

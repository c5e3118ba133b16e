/*
 * Returns the first entry of the input's previous outputs as the output, with an empty trace. When
 * the list is empty, the output is left unset.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.implementation;

import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepTrace;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.TakeFirstAssemblyStep;

import nuix.Item;

public class TakeFirstAssemblyStepImplementation extends TakeFirstAssemblyStep {
    @Override
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        StepOutput stepOutput = new StepOutput();
        StepTrace trace = new StepTrace();
        stepOutput.setTrace(trace);

        // Index 0 is the earliest entry in list order. As the assembly for a split step, that is
        // the first chunk whose sub-chain produced a non-null output.
        if (!input.getPreviousOutputs().isEmpty()) {
            stepOutput.setOutput(input.getPreviousOutputs().get(0));
        }

        return stepOutput;
    }
}

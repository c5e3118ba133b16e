/*
 * Outputs the configured content after resolving it with evaluateParameter against the step input
 * and the chain operation; the item is not used and nothing is logged.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.implementation;

import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepTrace;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.ContentStep;

import nuix.Item;

public class ContentStepImplementation extends ContentStep {
    @Override
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        StepOutput stepOutput = new StepOutput();

        // An empty trace is still attached, as every step shown here always supplies one with its
        // output.
        StepTrace trace = new StepTrace();
        stepOutput.setTrace(trace);

        stepOutput.setOutput(evaluateParameter(this.content, input, genAiChainOperation));

        return stepOutput;
    }
}

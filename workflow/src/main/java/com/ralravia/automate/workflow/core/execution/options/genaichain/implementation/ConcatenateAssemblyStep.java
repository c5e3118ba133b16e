/*
 * Joins every string in the input's previous outputs into one output, in list order, with the
 * inherited separator between neighbours, and records in the trace how many it joined.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.implementation;

import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepTrace;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.ConcatenateStep;

import nuix.Item;

public class ConcatenateAssemblyStep extends ConcatenateStep {
    @Override
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        StepOutput stepOutput = new StepOutput();

        StepTrace trace = new StepTrace();
        stepOutput.setTrace(trace);

        // With no previous outputs, only the log is written and the output is never set.
        if (input.getPreviousOutputs().isEmpty()) {
            trace.setLog("No results to concatenate");
            return stepOutput;
        }

        trace.setLog("Concatenating " + input.getPreviousOutputs().size() + " result(s)");

        StringBuilder result = new StringBuilder();
        for (String previousOutput : input.getPreviousOutputs()) {
            // The separator is added only once the builder holds text, so ["a","b","c"] with ","
            // gives "a,b,c". An empty first entry means no separator goes before the next one:
            // ["","b"] gives "b".
            if (result.length() != 0) {
                result.append(separator);
            }
            result.append(previousOutput);
        }
        stepOutput.setOutput(result.toString());

        return stepOutput;
    }
}

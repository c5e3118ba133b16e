/*
 * Base type for chain steps. It holds a description and expands parameter text in two stages:
 * first through the execution context's evaluator, then by swapping placeholders for earlier step
 * outputs. Subclasses are expected to override execute.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperation;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nuix.Item;

import org.apache.commons.lang3.NotImplementedException;

public abstract class ChainStep {

    private String description;

    /**
     * The base version always throws NotImplementedException, so a runnable step must override it.
     */
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        throw new NotImplementedException("Cannot run abstract step");
    }

    public String evaluateParameter(String value, StepInput input, GenAiChainOperation genAiChainOperation) {
        // Works on a copy so the input's list is not reordered; after reversing, index 0 holds the
        // last element of the original list.
        List<String> previousOutputs = new ArrayList<>(input.getPreviousOutputs());
        Collections.reverse(previousOutputs);
        ExecutionContext executionContext = genAiChainOperation.getExecutionContext();
        String result = value;
        // If evaluation throws ParameterException, the raw value is kept and placeholder
        // substitution still runs on it.
        try {
            result = executionContext.evalParameters(result, genAiChainOperation);
        } catch (ParameterException ignored) {
            // keep input value as result
        }
        // {last_output} is the same text that {previous_output_0} receives.
        if (!previousOutputs.isEmpty()) {
            result = result.replace("{last_output}", previousOutputs.get(0));
        }
        // Only indices 0 to 8 are replaced. For example, outputs [a, b, c] reverse to [c, b, a],
        // so {previous_output_1} becomes b and {previous_output_3} stays literal.
        for (int i = 0; i < Math.min(9, previousOutputs.size()); i++) {
            result = result.replace("{previous_output_" + i +"}", previousOutputs.get(i));
        }
        return result;
    }

    /**
     * No-op here; SplitContentStep overrides it to drop its nested steps.
     */
    public void simplifyForTrace() {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

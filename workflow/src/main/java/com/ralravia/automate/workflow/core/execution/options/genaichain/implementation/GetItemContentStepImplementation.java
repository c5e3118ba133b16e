/*
 * Builds the text of the given item and returns it as the output. When the item has one, its
 * communication header comes first. The text is copied through ItemsUtils.copyItemText, which
 * receives the inherited maxSize and trimSuffix. An IOException while copying leaves the output
 * unset and stores the stack trace in the trace instead.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.implementation;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepTrace;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.GetItemContentStep;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.IOException;

import nuix.Item;

public class GetItemContentStepImplementation extends GetItemContentStep {
    @Override
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        StepOutput stepOutput = new StepOutput();
        StringBuilder result = new StringBuilder();

        // The header and a blank line are written first so that the body text follows them in the
        // same builder. A null item or one without a communication gets just its text.
        if (item != null && item.getCommunication() != null) {
            result.append(ItemsUtils.getCommunicationHeader(item));
            result.append("\n\n");
        }

        StepTrace trace = new StepTrace();
        stepOutput.setTrace(trace);

        try {
            ItemsUtils.copyItemText(item, result, maxSize, trimSuffix);
            stepOutput.setOutput(result.toString());
        } catch(IOException e) {
            trace.setExceptionStackTrace(ExceptionUtils.getStackTrace(e));
        }

        return stepOutput;
    }
}

/*
 * Carries what earlier steps produced into the next one; ChainExecutor appends each non-null step
 * output to previousOutputs in run order.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain;

import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;

import java.util.ArrayList;
import java.util.List;

public class StepInput {

    private List<String> previousOutputs;

    private List<GenAiMessage> previousLlmMessages;

    public StepInput(){}

    /**
     * New lists mean appending to the copy leaves the original alone, though elements are shared,
     * not cloned. A null previousOutputs becomes an empty list, while a null previousLlmMessages
     * stays null.
     */
    public StepInput(StepInput original){
        if(original.previousOutputs != null) {
            this.previousOutputs = new ArrayList<>(original.previousOutputs);
        }else {
            this.previousOutputs = new ArrayList<>();
        }
        if(original.previousLlmMessages != null) {
            this.previousLlmMessages = new ArrayList<>(original.previousLlmMessages);
        }
    }

    public void setPreviousOutputs(List<String> previousOutputs) {
        this.previousOutputs = previousOutputs;
    }

    public void setPreviousLlmMessages(List<GenAiMessage> previousLlmMessages) {
        this.previousLlmMessages = previousLlmMessages;
    }

    public List<String> getPreviousOutputs() {
        return previousOutputs;
    }

    public List<GenAiMessage> getPreviousLlmMessages() {
        return previousLlmMessages;
    }
}

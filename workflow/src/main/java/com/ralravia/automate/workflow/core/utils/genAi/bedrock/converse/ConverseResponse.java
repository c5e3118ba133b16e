/*
 * Top-level shape of a Converse reply as read here: the output holding the reply message, and the
 * token usage that ConverseClient maps into GenAiUsage.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

public class ConverseResponse {
    private ConverseResponseOutput output;
    private ConverseUsage usage;

    public ConverseResponseOutput getOutput() {
        return output;
    }

    public ConverseUsage getUsage() {
        return usage;
    }

    public void setOutput(ConverseResponseOutput output) {
        this.output = output;
    }

    public void setUsage(ConverseUsage usage) {
        this.usage = usage;
    }
}

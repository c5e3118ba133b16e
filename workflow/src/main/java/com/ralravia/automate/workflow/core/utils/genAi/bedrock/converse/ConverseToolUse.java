/*
 * Holds a tool call's input, which ConverseClient serializes to JSON as the reply text.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

public class ConverseToolUse {
    public Object input;

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }
}

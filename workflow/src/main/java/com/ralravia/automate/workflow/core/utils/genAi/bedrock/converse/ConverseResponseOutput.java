/*
 * Wraps the single reply message; ConverseClient reads its role and content blocks.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

public class ConverseResponseOutput {
    public ConverseMessage message;

    public ConverseMessage getMessage() {
        return message;
    }

    public void setMessage(ConverseMessage message) {
        this.message = message;
    }
}

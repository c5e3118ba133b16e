package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

/**
 * Tokens a Converse request used.
 */
public class ConverseUsage {
    /**
     * There are no setters, so both counts stay null unless a response body fills them.
     */
    private Integer inputTokens;
    private Integer outputTokens;

    public Integer getInputTokens() {
        return inputTokens;
    }

    public Integer getOutputTokens() {
        return outputTokens;
    }
}

package com.ralravia.automate.workflow.core.utils.genAi;

/**
 * Tokens a request used: those of the prompt and those of the completion.
 */
public class GenAiUsage {
    /**
     * Both counts stay null when a reply carries no usage, so readers must check for null rather
     * than zero.
     */
    private Integer promptTokens;
    private Integer completionTokens;

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Integer promptTokens) {
        this.promptTokens = promptTokens;
    }

    public Integer getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Integer completionTokens) {
        this.completionTokens = completionTokens;
    }
}

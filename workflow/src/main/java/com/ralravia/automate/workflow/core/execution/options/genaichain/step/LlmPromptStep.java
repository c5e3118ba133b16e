package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

/**
 * Step settings for a prompt to the GenAI service: a system and/or user prompt, and whether the
 * messages of earlier prompt steps are sent along.
 */
public class LlmPromptStep extends ChainStep {

    /**
     * Both prompts are stored raw; either may be null when only one of them is used.
     */
    protected String systemPrompt;
    protected String userPrompt;
    /**
     * This is a boxed Boolean that is null when unset, so callers must pick a default before
     * unboxing.
     */
    protected Boolean preservePreviousContext;

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public void setPreservePreviousContext(Boolean preservePreviousContext) {
        this.preservePreviousContext = preservePreviousContext;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public Boolean getPreservePreviousContext() {
        return preservePreviousContext;
    }
}

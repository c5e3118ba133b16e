package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

/**
 * Step settings holding a fixed content text, which may contain parameters and output
 * placeholders.
 */
public class ContentStep extends ChainStep {

    /**
     * This may hold placeholders; nothing here resolves them, and the text is stored as given.
     */
    protected String content;

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

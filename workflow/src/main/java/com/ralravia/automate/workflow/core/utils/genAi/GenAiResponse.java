/*
 * Carries a model's reply as plain bean properties: the model name, a creation time, the returned
 * message and token usage. Every field starts null until its setter is called.
 */
package com.ralravia.automate.workflow.core.utils.genAi;

public class GenAiResponse{
    private String model;
    private Long createdAt;
    private GenAiMessage message;
    private GenAiUsage usage;

    public String getModel() {
        return model;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public GenAiMessage getMessage() {
        return message;
    }

    public GenAiUsage getUsage() {
        return usage;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setMessage(GenAiMessage message) {
        this.message = message;
    }

    public void setUsage(GenAiUsage usage) {
        this.usage = usage;
    }
}

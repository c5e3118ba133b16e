/*
 * Holds the fields read from a non-streaming Ollama chat reply: model, creation time, the message
 * as a GenAiMessage, options and token counts.
 */
package com.ralravia.automate.workflow.core.utils.genAi.ollama;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;

import java.util.Map;

public class OllamaResponse {
    private String model;
    /**
     * Kept as the raw string; OllamaClient parses it and goes on without it when parsing fails.
     */
    @SerializedName("created_at")
    private String createdAt;
    /**
     * Read straight into the generic message type so it can be returned without conversion.
     */
    private GenAiMessage message;

    private Map<String, Object> options;
    /**
     * These primitive counts stay 0 when the reply omits them.
     */
    @SerializedName("prompt_eval_count")
    private int promptEvalCount;
    @SerializedName("eval_count")
    private int evalCount;

    public String getModel() {
        return model;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public GenAiMessage getMessage() {
        return message;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public int getPromptEvalCount() {
        return promptEvalCount;
    }

    public int getEvalCount() {
        return evalCount;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setMessage(GenAiMessage message) {
        this.message = message;
    }

    public void setOptions(Map<String, Object> options) {
        this.options = options;
    }

    public void setPromptEvalCount(int promptEvalCount) {
        this.promptEvalCount = promptEvalCount;
    }

    public void setEvalCount(int evalCount) {
        this.evalCount = evalCount;
    }
}

package com.ralravia.automate.workflow.core.utils.genAi.bedrock.anthropic;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.utils.genAi.bedrock.BedrockContentElement;

import java.util.List;

/**
 * Reply of the Anthropic messages API: its id (absent in an error body), the model, the role and
 * content of the reply and the tokens used.
 */
public class AnthropicResponse {
    /**
     * Filled by deserialization; any field absent from the body, such as id in an error body,
     * stays null, so callers check before use.
     */
    private String id;
    private String model;
    private String role;
    private List<BedrockContentElement> content;
    private Usage usage;

    public static class Usage {
        /**
         * Read from the snake_case keys input_tokens and output_tokens; either stays null when the
         * body omits it.
         */
        @SerializedName("input_tokens")
        private Integer inputTokens;
        @SerializedName("output_tokens")
        private Integer outputTokens;

        public Integer getInputTokens() {
            return inputTokens;
        }

        public Integer getOutputTokens() {
            return outputTokens;
        }
    }

    public String getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getRole() {
        return role;
    }

    public List<BedrockContentElement> getContent() {
        return content;
    }

    public Usage getUsage() {
        return usage;
    }
}

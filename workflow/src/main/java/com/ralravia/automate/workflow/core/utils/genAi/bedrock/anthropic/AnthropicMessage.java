package com.ralravia.automate.workflow.core.utils.genAi.bedrock.anthropic;

import com.ralravia.automate.workflow.core.utils.genAi.bedrock.BedrockContentElement;

import java.util.List;

/**
 * A message of an Anthropic request: its role and its content blocks.
 */
public class AnthropicMessage {
    /**
     * Both fields have setters only, and a field that is never set stays null.
     */
    private String role;
    private List<BedrockContentElement> content;

    public void setRole(String role) {
        this.role = role;
    }

    public void setContent(List<BedrockContentElement> content) {
        this.content = content;
    }
}

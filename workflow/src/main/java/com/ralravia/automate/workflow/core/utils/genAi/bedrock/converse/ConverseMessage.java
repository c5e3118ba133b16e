package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

import java.util.List;

/**
 * A Converse message: its role and its content blocks.
 */
public class ConverseMessage {
    private String role;
    /**
     * Both fields start null; a message built without setContent has no content list at all.
     */
    private List<ConverseContentBlock> content;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public List<ConverseContentBlock> getContent() {
        return content;
    }

    public void setContent(List<ConverseContentBlock> content) {
        this.content = content;
    }
}

package com.ralravia.automate.workflow.core.utils.genAi;

import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;

import java.util.List;

/**
 * A provider-neutral chat message: its role (system, user or assistant), its text and any images.
 */
public class GenAiMessage {
    private String role;
    private String content;
    private List<DataElement> images;

    /**
     * The two-argument form leaves images null, so readers must treat null and an empty list
     * alike, as OllamaMessage and OpenAiClient do.
     */
    public GenAiMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public GenAiMessage(String role, String content, List<DataElement> images) {
        this.role = role;
        this.content = content;
        this.images = images;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public List<DataElement> getImages() {
        return images;
    }
}

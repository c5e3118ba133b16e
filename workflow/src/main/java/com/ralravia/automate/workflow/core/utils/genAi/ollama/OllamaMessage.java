package com.ralravia.automate.workflow.core.utils.genAi.ollama;

import com.ralravia.automate.workflow.core.utils.genAi.GenAiMessage;
import com.ralravia.automate.workflow.core.utils.genAi.openAi.DataElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A message of an Ollama chat request; images are sent as a list of base64 strings.
 */
public class OllamaMessage {
    private String role;
    private String content;
    private List<String> images;

    public OllamaMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    /**
     * The single image is wrapped in a new list; the two-argument form leaves images null.
     */
    public OllamaMessage(String role, String content, String imageData) {
        this.role = role;
        this.content = content;
        this.images = new ArrayList<>();
        this.images.add(imageData);
    }

    public OllamaMessage(GenAiMessage genAiMessage) {
        this.role = genAiMessage.getRole();
        this.content = genAiMessage.getContent();
        // An empty image list stays null rather than becoming an empty list. Only the base64 data
        // is copied, and the media types are dropped.
        if (genAiMessage.getImages() != null && !genAiMessage.getImages().isEmpty()) {
            this.images = new ArrayList<>();
            for (DataElement dataElement : genAiMessage.getImages()) {
                this.images.add(dataElement.getData());
            }
        }
    }
}

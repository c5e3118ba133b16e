package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

/**
 * Source of a Converse image block: the image as base64 bytes.
 */
public class ConverseImageSource {
    /**
     * Holds base64 text under the name bytes; it is not decoded here.
     */
    private String bytes;

    public ConverseImageSource(String bytes) {
        this.bytes = bytes;
    }
}

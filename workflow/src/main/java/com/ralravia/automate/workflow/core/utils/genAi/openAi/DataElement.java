package com.ralravia.automate.workflow.core.utils.genAi.openAi;

/**
 * Binary content sent with a message, such as an image: its media type and its base64 data.
 */
public class DataElement {
    /**
     * Neither field is checked; a null mediaType reaches the data URL as the text "null".
     */
    private String mediaType;
    private String data;

    public DataElement(String mediaType, String data) {
        this.mediaType = mediaType;
        this.data = data;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getData() {
        return data;
    }
}

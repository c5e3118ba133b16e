package com.ralravia.automate.workflow.core.utils.genAi.bedrock;

import com.google.gson.annotations.SerializedName;

/**
 * The source of an image block: how the data is encoded (base64), its media type and the data.
 */
public class BedrockDataSource {
    private String type;
    /**
     * Serialized as media_type; the other two fields keep their Java names.
     */
    @SerializedName("media_type")
    private String mediaType;
    private String data;

    public BedrockDataSource(String type, String mediaType, String data) {
        this.type = type;
        this.mediaType = mediaType;
        this.data = data;
    }
}

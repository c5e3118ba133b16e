package com.ralravia.automate.workflow.core.utils.genAi.bedrock;

/**
 * A content block of an Anthropic message on Bedrock: a text block or an image block with its
 * source.
 */
public class BedrockContentElement {
    /**
     * Text blocks set text and image blocks set source; whichever field is not set stays null.
     */
    private String type;
    private String text;
    private BedrockDataSource source;

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSource(BedrockDataSource source) {
        this.source = source;
    }
}

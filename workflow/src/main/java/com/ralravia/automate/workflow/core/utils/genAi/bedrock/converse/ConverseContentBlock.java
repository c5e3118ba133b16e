/*
 * One content item of a Converse message, holding text, an image or a tool call; each constructor
 * sets only one of them, and ConverseClient tells the kinds apart by checking which field is
 * non-null.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

public class ConverseContentBlock {
    private String text;
    private ConverseImage image;
    private ConverseToolUse toolUse;

    public ConverseContentBlock(String text) {
        this.text = text;
    }

    public ConverseContentBlock(ConverseImage image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public ConverseImage getImage() {
        return image;
    }

    public ConverseToolUse getToolUse() {
        return toolUse;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImage(ConverseImage image) {
        this.image = image;
    }

    public void setToolUse(ConverseToolUse toolUse) {
        this.toolUse = toolUse;
    }
}

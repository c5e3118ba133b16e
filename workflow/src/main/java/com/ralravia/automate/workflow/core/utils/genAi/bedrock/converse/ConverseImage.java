/*
 * An image block's format and source; ConverseRequest fills the format with the default file
 * extension for the image's media type.
 */
package com.ralravia.automate.workflow.core.utils.genAi.bedrock.converse;

public class ConverseImage {
    public String format;
    public ConverseImageSource source;

    public ConverseImage(String format, ConverseImageSource source) {
        this.format = format;
        this.source = source;
    }

    public String getFormat() {
        return format;
    }

    public ConverseImageSource getSource() {
        return source;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setSource(ConverseImageSource source) {
        this.source = source;
    }
}

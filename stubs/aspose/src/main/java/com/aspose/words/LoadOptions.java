// Replacement for the word-processing library's load options: the load format. Format 63 is
// Markdown; any other format is read as a Word .docx document.
package com.aspose.words;

public class LoadOptions {
    static final int MARKDOWN = 63;

    private int loadFormat;

    public void setLoadFormat(int loadFormat) {
        this.loadFormat = loadFormat;
    }

    int getLoadFormat() {
        return loadFormat;
    }
}

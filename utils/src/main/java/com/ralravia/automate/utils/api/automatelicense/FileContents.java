package com.ralravia.automate.utils.api.automatelicense;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An uploaded file, its contents Base64 encoded.
 */
public class FileContents {
    /**
     * Holds the encoded text, not the bytes; the setter stores whatever it is given without
     * decoding or checking it.
     */
    @Schema(description = "The file contents, Base64 encoded")
    private String contents;

    public String getContents() {
        return contents;
    }
    public void setContents(String contents) {
        this.contents = contents;
    }
}

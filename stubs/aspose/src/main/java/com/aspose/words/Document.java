// Replacement for the word-processing library's document: a Word .docx document held by Apache
// POI (XWPF), read from .docx or from Markdown (parsed with commonmark), saved as .docx.
package com.aspose.words;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class Document {
    private final XWPFDocument document;

    /** Reads a .docx file. */
    public Document(String file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            document = new XWPFDocument(inputStream);
        }
    }

    /** Reads Markdown text (UTF-8) when the load format is Markdown, else a .docx stream. */
    public Document(InputStream inputStream, LoadOptions loadOptions) throws IOException {
        if (loadOptions.getLoadFormat() == LoadOptions.MARKDOWN) {
            document = MarkdownImporter.read(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } else {
            document = new XWPFDocument(inputStream);
        }
    }

    XWPFDocument getXwpfDocument() {
        return document;
    }

    /** Marks the fields (such as a table of contents) to be brought up to date when Word opens the file. */
    public void updateFields() {
        document.enforceUpdateFields();
    }

    /** Saves as .docx. */
    public void save(String file) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // Always writes .docx, whatever the extension; the library picks the save format from
            // the extension.
            document.write(outputStream);
        }
    }
}

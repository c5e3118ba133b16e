// Replacement for the word-processing library's document builder: appends the paragraphs and
// tables of another document at the end of an Apache POI document.
package com.aspose.words;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

public class DocumentBuilder {
    private final Document document;

    public DocumentBuilder(Document document) {
        this.document = document;
    }

    /** The builder only appends, so its position is always the end of the document. */
    public void moveToDocumentEnd() {
    }

    /**
     * Appends copies of the body paragraphs and tables of the source. The format mode 0 keeps the
     * destination's styles: copied paragraphs refer to styles by id.
     */
    public void insertDocument(Document source, int importFormatMode) {
        // Ignores importFormatMode, so every mode acts as mode 0, unlike the library.
        XWPFDocument target = document.getXwpfDocument();
        for (IBodyElement element : source.getXwpfDocument().getBodyElements()) {
            if (element instanceof XWPFParagraph) {
                XWPFParagraph paragraph = target.createParagraph();
                paragraph.getCTP().set(((XWPFParagraph) element).getCTP().copy());
            } else if (element instanceof XWPFTable) {
                XWPFTable table = target.createTable();
                table.getCTTbl().set(((XWPFTable) element).getCTTbl().copy());
            }
        }
    }

    public Document getDocument() {
        return document;
    }
}

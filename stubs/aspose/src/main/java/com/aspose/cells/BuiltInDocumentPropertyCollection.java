// Replacement for the spreadsheet library's built-in document properties, over the core properties
// of the Apache POI workbook.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BuiltInDocumentPropertyCollection {
    private final XSSFWorkbook workbook;

    BuiltInDocumentPropertyCollection(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public void setAuthor(String author) {
        workbook.getProperties().getCoreProperties().setCreator(author);
    }
}

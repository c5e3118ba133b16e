// Replacement for the spreadsheet library's PDF save options, read by the PDFBox writer of this
// replacement.
package com.aspose.cells;

public class PdfSaveOptions {
    private boolean allColumnsInOnePagePerSheet;

    public void setAllColumnsInOnePagePerSheet(boolean allColumnsInOnePagePerSheet) {
        this.allColumnsInOnePagePerSheet = allColumnsInOnePagePerSheet;
    }

    boolean isAllColumnsInOnePagePerSheet() {
        return allColumnsInOnePagePerSheet;
    }
}

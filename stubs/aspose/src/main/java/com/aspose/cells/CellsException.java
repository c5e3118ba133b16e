// Replacement for the spreadsheet library's error type: raised by this replacement when Apache POI
// refuses an operation (missing sheet, bad name, overlong text, ...).
package com.aspose.cells;

public class CellsException extends RuntimeException {
    public CellsException(String message) {
        super(message);
    }

    public CellsException(String message, Throwable cause) {
        super(message, cause);
    }
}

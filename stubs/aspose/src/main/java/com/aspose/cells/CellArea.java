// Replacement for the spreadsheet library's cell area: a rectangle of zero-based rows and columns.
// Areas handed out by FormatConditionCollection are live: changes to the fields are written back
// to the conditional format before the sheet is next changed or saved.
package com.aspose.cells;

public class CellArea {
    public int StartRow;
    public int StartColumn;
    public int EndRow;
    public int EndColumn;
}

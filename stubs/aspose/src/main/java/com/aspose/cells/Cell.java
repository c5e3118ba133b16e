// Replacement for the spreadsheet library's cell: a position in a sheet, read and written through
// Apache POI. The POI cell is made when a value is first set.
package com.aspose.cells;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Cell {
    private static final int MAX_TEXT_LENGTH = 32767;

    private final Cells cells;
    private final int row;
    private final int column;

    Cell(Cells cells, int row, int column) {
        this.cells = cells;
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /** The value: text, number, date (for date formatted numbers) or boolean; null when empty. */
    public Object getValue() {
        XSSFCell cell = poiCell(false);
        return cell == null ? null : CellText.valueOf(cell);
    }

    /** The text the cell shows; empty for an empty cell. */
    public String getStringValue() {
        XSSFCell cell = poiCell(false);
        return cell == null ? "" : CellText.of(cell);
    }

    /**
     * Sets text, a number, a boolean, a date or calendar (kept as a date serial; a cell with the
     * General format gets a date format), or clears the cell for null.
     */
    public void setValue(Object value) {
        XSSFCell cell = poiCell(true);
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
            giveDateFormat(cell);
        } else if (value instanceof Calendar) {
            cell.setCellValue((Calendar) value);
            giveDateFormat(cell);
        } else {
            String text = value.toString();
            if (text.length() > MAX_TEXT_LENGTH) {
                throw new CellsException("Text of " + text.length() + " characters is over the cell limit of " + MAX_TEXT_LENGTH);
            }
            cell.setCellValue(text);
        }
    }

    @Override
    public String toString() {
        return "Cell " + new CellReference(row, column).formatAsString() + " [" + getStringValue() + "]";
    }

    private void giveDateFormat(XSSFCell cell) {
        XSSFCellStyle style = cell.getCellStyle();
        if (style.getDataFormat() == 0) {
            XSSFCellStyle dateStyle = cell.getSheet().getWorkbook().createCellStyle();
            dateStyle.cloneStyleFrom(style);
            dateStyle.setDataFormat(BuiltinFormats.getBuiltinFormat("m/d/yy h:mm"));
            cell.setCellStyle(dateStyle);
        }
    }

    private XSSFCell poiCell(boolean create) {
        XSSFSheet sheet = cells.getSheet();
        XSSFRow poiRow = sheet.getRow(row);
        if (poiRow == null) {
            if (!create) {
                return null;
            }
            poiRow = sheet.createRow(row);
        }
        XSSFCell cell = poiRow.getCell(column);
        if (cell == null && create) {
            cell = poiRow.createCell(column);
        }
        return cell;
    }
}

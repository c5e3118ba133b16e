// Replacement for the spreadsheet library's cell grid of a sheet. Rows and columns are zero-based.
// Inserting, deleting and copying rows and columns are done with Apache POI's shiftRows,
// shiftColumns and copy policies.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Cells {
    private final Worksheet worksheet;
    private final XSSFSheet sheet;

    Cells(Worksheet worksheet, XSSFSheet sheet) {
        this.worksheet = worksheet;
        this.sheet = sheet;
    }

    XSSFSheet getSheet() {
        return sheet;
    }

    public Cell get(int row, int column) {
        return new Cell(this, row, column);
    }

    /**
     * Finds the next cell, in row order after the given cell (or from the top when it is null),
     * whose displayed text contains or equals the searched text, as the options say. Returns null
     * when no further cell matches.
     */
    public Cell find(Object what, Cell previousCell, FindOptions options) {
        String searched = String.valueOf(what);
        int startRow = previousCell == null ? 0 : previousCell.getRow();
        int startColumn = previousCell == null ? 0 : previousCell.getColumn() + 1;
        for (int rowIndex = startRow; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            XSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                continue;
            }
            for (int column = rowIndex == startRow ? startColumn : 0; column < row.getLastCellNum(); column++) {
                XSSFCell cell = row.getCell(column);
                if (cell == null) {
                    continue;
                }
                String text = CellText.of(cell);
                // Only entire-content look-at is told apart; the library's start-with and end-with
                // types act as contains here, and the look-in type is never read.
                boolean matches = options.getLookAtType() == FindOptions.ENTIRE_CONTENT ? text.equals(searched) : text.contains(searched);
                if (matches) {
                    return new Cell(this, rowIndex, column);
                }
            }
        }
        return null;
    }

    public void insertRow(int rowIndex) {
        worksheet.applyPendingChanges();
        if (rowIndex <= sheet.getLastRowNum()) {
            sheet.shiftRows(rowIndex, sheet.getLastRowNum(), 1, true, false);
        }
        sheet.createRow(rowIndex);
    }

    public void deleteRow(int rowIndex) {
        worksheet.applyPendingChanges();
        removeMergedRegionsWithin(rowIndex, rowIndex, 0, Integer.MAX_VALUE);
        XSSFRow row = sheet.getRow(rowIndex);
        if (row != null) {
            sheet.removeRow(row);
        }
        if (rowIndex < sheet.getLastRowNum()) {
            sheet.shiftRows(rowIndex + 1, sheet.getLastRowNum(), -1, true, false);
        }
    }

    public void insertColumn(int columnIndex) {
        worksheet.applyPendingChanges();
        int lastColumn = lastColumn();
        if (columnIndex <= lastColumn) {
            sheet.shiftColumns(columnIndex, lastColumn, 1);
            for (int column = lastColumn; column >= columnIndex; column--) {
                sheet.setColumnWidth(column + 1, sheet.getColumnWidth(column));
            }
        }
    }

    public void deleteColumn(int columnIndex) {
        worksheet.applyPendingChanges();
        removeMergedRegionsWithin(0, Integer.MAX_VALUE, columnIndex, columnIndex);
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            XSSFRow row = sheet.getRow(rowIndex);
            if (row != null && row.getCell(columnIndex) != null) {
                row.removeCell(row.getCell(columnIndex));
            }
        }
        int lastColumn = lastColumn();
        if (columnIndex < lastColumn) {
            sheet.shiftColumns(columnIndex + 1, lastColumn, -1);
            for (int column = columnIndex; column < lastColumn; column++) {
                sheet.setColumnWidth(column, sheet.getColumnWidth(column + 1));
            }
        }
    }

    /** Copies values, styles, single-row merges and height of a row of the source grid. */
    public void copyRow(Cells source, int sourceRowIndex, int destinationRowIndex) {
        worksheet.applyPendingChanges();
        XSSFRow sourceRow = source.sheet.getRow(sourceRowIndex);
        XSSFRow destinationRow = sheet.getRow(destinationRowIndex);
        if (destinationRow == null) {
            destinationRow = sheet.createRow(destinationRowIndex);
        }
        if (sourceRow == null) {
            for (int column = destinationRow.getLastCellNum() - 1; column >= 0; column--) {
                if (destinationRow.getCell(column) != null) {
                    destinationRow.removeCell(destinationRow.getCell(column));
                }
            }
            return;
        }
        destinationRow.copyRowFrom(sourceRow, new CellCopyPolicy());
    }

    /** Copies values and styles of a column of the source grid, and its width. */
    public void copyColumn(Cells source, int sourceColumnIndex, int destinationColumnIndex) {
        worksheet.applyPendingChanges();
        CellCopyPolicy policy = new CellCopyPolicy();
        int lastRow = Math.max(source.sheet.getLastRowNum(), sheet.getLastRowNum());
        for (int rowIndex = 0; rowIndex <= lastRow; rowIndex++) {
            XSSFRow sourceRow = source.sheet.getRow(rowIndex);
            XSSFCell sourceCell = sourceRow == null ? null : sourceRow.getCell(sourceColumnIndex);
            XSSFRow destinationRow = sheet.getRow(rowIndex);
            if (sourceCell == null) {
                if (destinationRow != null && destinationRow.getCell(destinationColumnIndex) != null) {
                    destinationRow.removeCell(destinationRow.getCell(destinationColumnIndex));
                }
                continue;
            }
            if (destinationRow == null) {
                destinationRow = sheet.createRow(rowIndex);
            }
            destinationRow.createCell(destinationColumnIndex).copyCellFrom(sourceCell, policy);
        }
        sheet.setColumnWidth(destinationColumnIndex, source.sheet.getColumnWidth(sourceColumnIndex));
    }

    /** Merges a block of cells; a block of one cell is left as it is. */
    public void merge(int firstRow, int firstColumn, int totalRows, int totalColumns) {
        worksheet.applyPendingChanges();
        if (totalRows < 1 || totalColumns < 1 || totalRows * totalColumns < 2) {
            return;
        }
        try {
            sheet.addMergedRegion(new CellRangeAddress(firstRow, firstRow + totalRows - 1, firstColumn, firstColumn + totalColumns - 1));
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CellsException("Cannot merge cells: " + e.getMessage(), e);
        }
    }

    /** Groups rows under one outline level; hidden groups are shown collapsed. */
    public void groupRows(int firstIndex, int lastIndex, boolean isHidden) {
        worksheet.applyPendingChanges();
        sheet.groupRow(firstIndex, lastIndex);
        if (isHidden) {
            for (int rowIndex = firstIndex; rowIndex <= lastIndex; rowIndex++) {
                XSSFRow row = sheet.getRow(rowIndex);
                (row == null ? sheet.createRow(rowIndex) : row).setZeroHeight(true);
            }
            XSSFRow after = sheet.getRow(lastIndex + 1);
            (after == null ? sheet.createRow(lastIndex + 1) : after).getCTRow().setCollapsed(true);
        }
    }

    private int lastColumn() {
        int last = -1;
        for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            XSSFRow row = sheet.getRow(rowIndex);
            if (row != null) {
                last = Math.max(last, row.getLastCellNum() - 1);
            }
        }
        return last;
    }

    private void removeMergedRegionsWithin(int firstRow, int lastRow, int firstColumn, int lastColumn) {
        List<Integer> inside = new ArrayList<>();
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = sheet.getMergedRegion(i);
            if (region.getFirstRow() >= firstRow && region.getLastRow() <= lastRow
                    && region.getFirstColumn() >= firstColumn && region.getLastColumn() <= lastColumn) {
                inside.add(i);
            }
        }
        if (!inside.isEmpty()) {
            sheet.removeMergedRegions(inside);
        }
    }
}

// Replacement for the spreadsheet library's worksheet, over an Apache POI sheet.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;

public class Worksheet {
    private final XSSFWorkbook workbook;
    private final XSSFSheet sheet;
    private final Cells cells;
    private final List<FormatConditionCollection> pendingAreas = new ArrayList<>();

    Worksheet(XSSFWorkbook workbook, XSSFSheet sheet) {
        this.workbook = workbook;
        this.sheet = sheet;
        this.cells = new Cells(this, sheet);
    }

    public String getName() {
        return sheet.getSheetName();
    }

    public void setName(String name) {
        try {
            workbook.setSheetName(workbook.getSheetIndex(sheet), name);
        } catch (IllegalArgumentException e) {
            throw new CellsException("Cannot name sheet " + name + ": " + e.getMessage(), e);
        }
    }

    public Cells getCells() {
        return cells;
    }

    public ChartCollection getCharts() {
        return new ChartCollection(sheet);
    }

    public ConditionalFormattingCollection getConditionalFormattings() {
        return new ConditionalFormattingCollection(this, sheet.getSheetConditionalFormatting());
    }

    public void autoFitColumns(int firstColumn, int lastColumn) {
        autoFit(firstColumn, lastColumn, false, false);
    }

    public void autoFitColumns(int firstColumn, int lastColumn, AutoFitterOptions options) {
        autoFit(firstColumn, lastColumn, options.isAutoFitMergedCells(), options.isOnlyAuto());
    }

    private void autoFit(int firstColumn, int lastColumn, boolean useMergedCells, boolean onlyAuto) {
        applyPendingChanges();
        for (int column = firstColumn; column <= lastColumn; column++) {
            CTCol width = sheet.getColumnHelper().getColumn(column, false);
            if (!onlyAuto || width == null || !width.getCustomWidth()) {
                sheet.autoSizeColumn(column, useMergedCells);
            }
        }
    }

    /** Keeps a collection whose cell areas the caller may still change, to write them back later. */
    void addPendingAreas(FormatConditionCollection collection) {
        pendingAreas.add(collection);
    }

    /** Writes changed cell areas back to their conditional formats; runs before sheet changes and saves. */
    void applyPendingChanges() {
        for (FormatConditionCollection collection : pendingAreas) {
            collection.writeBack();
        }
        pendingAreas.clear();
    }
}

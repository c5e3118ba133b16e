// Replacement for the spreadsheet library's auto-fit options: whether merged cells count when
// Apache POI sizes a column, and whether columns given a width of their own are left as they are.
package com.aspose.cells;

public class AutoFitterOptions {
    private boolean autoFitMergedCells;
    private boolean onlyAuto;

    public void setAutoFitMergedCells(boolean autoFitMergedCells) {
        this.autoFitMergedCells = autoFitMergedCells;
    }

    public void setOnlyAuto(boolean onlyAuto) {
        this.onlyAuto = onlyAuto;
    }

    boolean isAutoFitMergedCells() {
        return autoFitMergedCells;
    }

    boolean isOnlyAuto() {
        return onlyAuto;
    }
}

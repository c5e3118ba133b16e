// Replacement for the spreadsheet library's auto-fit options: whether merged cells count when
// Apache POI sizes a column.
package com.aspose.cells;

public class AutoFitterOptions {
    private boolean autoFitMergedCells;

    public void setAutoFitMergedCells(boolean autoFitMergedCells) {
        this.autoFitMergedCells = autoFitMergedCells;
    }

    /** Fit only what has an automatic size: the replacement's rows and columns all have one. */
    public void setOnlyAuto(boolean onlyAuto) {
    }

    boolean isAutoFitMergedCells() {
        return autoFitMergedCells;
    }
}

// Replacement for the spreadsheet library's load options: holds the load format. Format 6 is the
// Office Open XML workbook (.xlsx), the only one this replacement reads (through Apache POI).
package com.aspose.cells;

public class LoadOptions {
    static final int XLSX = 6;

    private final int loadFormat;

    public LoadOptions(int loadFormat) {
        this.loadFormat = loadFormat;
    }

    int getLoadFormat() {
        return loadFormat;
    }
}

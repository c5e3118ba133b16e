// Replacement for the spreadsheet library's format conditions of one conditional formatting: its
// ranges as live cell areas, written back to the Apache POI formatting when the sheet next changes
// or is saved.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormatting;

public class FormatConditionCollection {
    private final XSSFConditionalFormatting formatting;
    private final List<CellArea> areas = new ArrayList<>();

    FormatConditionCollection(XSSFConditionalFormatting formatting) {
        this.formatting = formatting;
        for (CellRangeAddress range : formatting.getFormattingRanges()) {
            CellArea area = new CellArea();
            area.StartRow = range.getFirstRow();
            area.StartColumn = range.getFirstColumn();
            area.EndRow = range.getLastRow();
            area.EndColumn = range.getLastColumn();
            areas.add(area);
        }
    }

    public int getRangeCount() {
        return areas.size();
    }

    public CellArea getCellArea(int index) {
        return areas.get(index);
    }

    void writeBack() {
        CellRangeAddress[] ranges = new CellRangeAddress[areas.size()];
        for (int i = 0; i < ranges.length; i++) {
            CellArea area = areas.get(i);
            ranges[i] = new CellRangeAddress(area.StartRow, area.EndRow, area.StartColumn, area.EndColumn);
        }
        formatting.setFormattingRanges(ranges);
    }
}

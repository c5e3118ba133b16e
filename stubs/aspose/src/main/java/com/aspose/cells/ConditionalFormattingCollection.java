// Replacement for the spreadsheet library's conditional formattings of a sheet, over Apache POI's.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting;

public class ConditionalFormattingCollection {
    private final Worksheet worksheet;
    private final XSSFSheetConditionalFormatting formattings;

    ConditionalFormattingCollection(Worksheet worksheet, XSSFSheetConditionalFormatting formattings) {
        this.worksheet = worksheet;
        this.formattings = formattings;
    }

    public int getCount() {
        return formattings.getNumConditionalFormattings();
    }

    public FormatConditionCollection get(int index) {
        FormatConditionCollection collection = new FormatConditionCollection(formattings.getConditionalFormattingAt(index));
        worksheet.addPendingAreas(collection);
        return collection;
    }
}

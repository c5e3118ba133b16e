// Replacement for the spreadsheet library's chart title, over the title of an Apache POI chart.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class Title {
    private final XSSFChart chart;

    Title(XSSFChart chart) {
        this.chart = chart;
    }

    public String getText() {
        XSSFRichTextString text = chart.getTitleText();
        return text == null ? null : text.getString();
    }

    public void setText(String text) {
        chart.setTitleText(text);
    }
}

// Replacement for the spreadsheet library's chart, over an Apache POI chart.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;

public class Chart {
    private final XSSFChart chart;
    private final ChartObject chartObject;

    Chart(XSSFChart chart, ChartObject chartObject) {
        this.chart = chart;
        this.chartObject = chartObject;
    }

    public ChartObject getChartObject() {
        return chartObject;
    }

    public Title getTitle() {
        return new Title(chart);
    }
}

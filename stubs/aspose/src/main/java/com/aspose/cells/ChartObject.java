// Replacement for the spreadsheet library's chart shape: the height in pixels of the frame that
// holds a chart, worked out from its Apache POI anchor and the heights of the rows it spans.
package com.aspose.cells;

import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ChartObject {
    private final XSSFSheet sheet;
    private final XSSFClientAnchor anchor;

    ChartObject(XSSFSheet sheet, XSSFClientAnchor anchor) {
        this.sheet = sheet;
        this.anchor = anchor;
    }

    public int getHeight() {
        requireAnchor();
        double pixels = 0;
        for (int row = anchor.getRow1(); row < anchor.getRow2(); row++) {
            pixels += rowPixels(row);
        }
        pixels += (anchor.getDy2() - anchor.getDy1()) / (double) Units.EMU_PER_PIXEL;
        return (int) Math.round(pixels);
    }

    /** Moves the bottom edge of the frame so that it is the given number of pixels high. */
    public void setHeight(int height) {
        requireAnchor();
        double remaining = height + anchor.getDy1() / (double) Units.EMU_PER_PIXEL;
        int row = anchor.getRow1();
        while (remaining > rowPixels(row)) {
            remaining -= rowPixels(row);
            row++;
        }
        anchor.setRow2(row);
        anchor.setDy2((int) Math.round(remaining * Units.EMU_PER_PIXEL));
    }

    private double rowPixels(int rowIndex) {
        XSSFRow row = sheet.getRow(rowIndex);
        float points = row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints();
        return Units.pointsToPixel(points);
    }

    private void requireAnchor() {
        if (anchor == null) {
            throw new CellsException("The chart has no cell anchor");
        }
    }
}

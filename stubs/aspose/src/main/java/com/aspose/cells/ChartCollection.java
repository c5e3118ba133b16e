// Replacement for the spreadsheet library's chart collection: the charts of an Apache POI sheet's
// drawing, each with the anchor of the frame that places it.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFGraphicFrame;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.w3c.dom.Node;

public class ChartCollection {
    private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    private final List<Chart> charts = new ArrayList<>();

    ChartCollection(XSSFSheet sheet) {
        XSSFDrawing drawing = sheet.getDrawingPatriarch();
        if (drawing == null) {
            return;
        }
        List<XSSFShape> shapes = drawing.getShapes();
        for (XSSFChart chart : drawing.getCharts()) {
            String relationId = drawing.getRelationId(chart);
            XSSFClientAnchor anchor = null;
            for (XSSFShape shape : shapes) {
                if (shape instanceof XSSFGraphicFrame && relationId != null && relationId.equals(chartRelationId((XSSFGraphicFrame) shape))) {
                    anchor = ((XSSFGraphicFrame) shape).getAnchor();
                }
            }
            charts.add(new Chart(chart, new ChartObject(sheet, anchor)));
        }
    }

    public int getCount() {
        return charts.size();
    }

    public Chart get(int index) {
        return charts.get(index);
    }

    private static String chartRelationId(XSSFGraphicFrame frame) {
        Node data = frame.getCTGraphicalObjectFrame().getGraphic().getGraphicData().getDomNode();
        for (Node child = data.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof org.w3c.dom.Element) {
                String id = ((org.w3c.dom.Element) child).getAttributeNS(RELATIONSHIPS_NS, "id");
                if (id != null && !id.isEmpty()) {
                    return id;
                }
            }
        }
        return null;
    }
}

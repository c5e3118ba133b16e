// Part of the replacement for the spreadsheet library: writes the visible sheets of an Apache POI
// workbook as PDF pages with PDFBox, one table of cell texts per sheet. With all columns on one
// page per sheet the table is scaled to the page width; otherwise the columns that do not fit go to
// further pages.
package com.aspose.cells;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

final class SheetPdfWriter {
    private static final float MARGIN = 36f;
    private static final float FONT_SIZE = 9f;
    private static final PDType1Font HELVETICA = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    private static final PDType1Font HELVETICA_BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    private final XSSFWorkbook workbook;
    private final boolean fitColumns;
    private final Map<Character, Boolean> encodable = new HashMap<>();

    SheetPdfWriter(XSSFWorkbook workbook, boolean fitColumns) {
        this.workbook = workbook;
        this.fitColumns = fitColumns;
    }

    void write(String file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                if (!workbook.isSheetHidden(i) && !workbook.isSheetVeryHidden(i)) {
                    writeSheet(document, workbook.getSheetAt(i));
                }
            }
            if (document.getNumberOfPages() == 0) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            document.save(file);
        }
    }

    private void writeSheet(PDDocument document, XSSFSheet sheet) throws IOException {
        int lastColumn = -1;
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            if (row != null) {
                lastColumn = Math.max(lastColumn, row.getLastCellNum() - 1);
            }
        }
        float[] widths = new float[lastColumn + 1];
        float totalWidth = 0;
        for (int c = 0; c <= lastColumn; c++) {
            widths[c] = sheet.isColumnHidden(c) ? 0 : sheet.getColumnWidthInPixels(c) * 72f / Units.PIXEL_DPI;
            totalWidth += widths[c];
        }
        PDRectangle pageSize = PDRectangle.A4;
        float usableWidth = pageSize.getWidth() - 2 * MARGIN;
        float scale = fitColumns && totalWidth > usableWidth ? usableWidth / totalWidth : 1f;

        // Column bands: one with the fit option, else as many as the page width needs.
        List<int[]> bands = new ArrayList<>();
        int bandStart = 0;
        float bandWidth = 0;
        for (int c = 0; c <= lastColumn; c++) {
            if (bandWidth + widths[c] * scale > usableWidth && c > bandStart) {
                bands.add(new int[] {bandStart, c - 1});
                bandStart = c;
                bandWidth = 0;
            }
            bandWidth += widths[c] * scale;
        }
        if (lastColumn >= 0) {
            bands.add(new int[] {bandStart, lastColumn});
        }

        for (int[] band : bands) {
            PDPage page = null;
            PDPageContentStream stream = null;
            float y = 0;
            try {
                for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                    XSSFRow row = sheet.getRow(r);
                    if (row != null && row.getZeroHeight()) {
                        continue;
                    }
                    float height = (row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints()) * scale;
                    if (page == null || y - height < MARGIN) {
                        if (stream != null) {
                            stream.close();
                        }
                        page = new PDPage(pageSize);
                        document.addPage(page);
                        stream = new PDPageContentStream(document, page);
                        y = pageSize.getHeight() - MARGIN;
                    }
                    float x = MARGIN;
                    for (int c = band[0]; c <= band[1]; c++) {
                        float width = widths[c] * scale;
                        XSSFCell cell = row == null ? null : row.getCell(c);
                        if (cell != null && width > 0) {
                            drawCell(stream, cell, x, y, width, height, scale);
                        }
                        x += width;
                    }
                    y -= height;
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        }
    }

    private void drawCell(PDPageContentStream stream, XSSFCell cell, float x, float top, float width, float height, float scale) throws IOException {
        XSSFCellStyle style = cell.getCellStyle();
        stream.setLineWidth(0.5f * scale);
        // Any border style is drawn as the same thin line here, while the library renders the
        // border's style and colour.
        if (style.getBorderTop() != BorderStyle.NONE) {
            line(stream, x, top, x + width, top);
        }
        if (style.getBorderBottom() != BorderStyle.NONE) {
            line(stream, x, top - height, x + width, top - height);
        }
        if (style.getBorderLeft() != BorderStyle.NONE) {
            line(stream, x, top, x, top - height);
        }
        if (style.getBorderRight() != BorderStyle.NONE) {
            line(stream, x + width, top, x + width, top - height);
        }
        String text = printable(CellText.of(cell));
        if (text.isEmpty()) {
            return;
        }
        // Cells are drawn in Helvetica, plain or bold, at one size; the library renders the cell's
        // own font, size, colour and fill.
        PDFont font = style.getFont().getBold() ? HELVETICA_BOLD : HELVETICA;
        float fontSize = FONT_SIZE * scale;
        float padding = 2f * scale;
        while (!text.isEmpty() && font.getStringWidth(text) / 1000f * fontSize > width - 2 * padding) {
            text = text.substring(0, text.length() - 1);
        }
        stream.beginText();
        stream.setFont(font, fontSize);
        stream.newLineAtOffset(x + padding, top - height + (height - fontSize) / 2f + fontSize * 0.2f);
        stream.showText(text);
        stream.endText();
    }

    private static void line(PDPageContentStream stream, float x1, float y1, float x2, float y2) throws IOException {
        stream.moveTo(x1, y1);
        stream.lineTo(x2, y2);
        stream.stroke();
    }

    /** Keeps the characters the standard font can show; others become '?', line breaks spaces. */
    private String printable(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch == '\n' || ch == '\r' || ch == '\t') {
                result.append(' ');
            } else if (encodable.computeIfAbsent(ch, SheetPdfWriter::canEncode)) {
                result.append(ch);
            } else {
                result.append('?');
            }
        }
        return result.toString();
    }

    private static boolean canEncode(char ch) {
        try {
            HELVETICA.encode(String.valueOf(ch));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}

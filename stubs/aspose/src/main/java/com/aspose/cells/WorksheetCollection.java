// Replacement for the spreadsheet library's worksheet collection, over the sheets of an Apache POI
// workbook. Copies are made with POI's cloneSheet (cells, styles, merges, drawings and charts).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorksheetCollection implements Iterable<Worksheet> {
    private final XSSFWorkbook workbook;
    private final Map<XSSFSheet, Worksheet> wrappers = new IdentityHashMap<>();

    WorksheetCollection(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public int getCount() {
        return workbook.getNumberOfSheets();
    }

    public Worksheet get(int index) {
        return wrap(workbook.getSheetAt(index));
    }

    /** Adds a copy of the named sheet at the end and returns its index. */
    public int addCopy(String sheetName) {
        int index = workbook.getSheetIndex(sheetName);
        if (index < 0) {
            throw new CellsException("No worksheet named " + sheetName);
        }
        wrap(workbook.getSheetAt(index)).applyPendingChanges();
        XSSFSheet copy = workbook.cloneSheet(index);
        return workbook.getSheetIndex(copy);
    }

    /** Removes the named sheet. */
    public void removeAt(String sheetName) {
        int index = workbook.getSheetIndex(sheetName);
        if (index < 0) {
            throw new CellsException("No worksheet named " + sheetName);
        }
        wrappers.remove(workbook.getSheetAt(index));
        workbook.removeSheetAt(index);
    }

    @Override
    public Iterator<Worksheet> iterator() {
        List<Worksheet> sheets = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            sheets.add(get(i));
        }
        return sheets.iterator();
    }

    void applyPendingChanges() {
        for (Worksheet worksheet : wrappers.values()) {
            worksheet.applyPendingChanges();
        }
    }

    private Worksheet wrap(XSSFSheet sheet) {
        return wrappers.computeIfAbsent(sheet, s -> new Worksheet(workbook, s));
    }
}

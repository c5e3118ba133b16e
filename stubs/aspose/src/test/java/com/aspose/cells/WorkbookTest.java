package com.aspose.cells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbookTest {
    @TempDir
    Path folder;

    @Test
    void fillsACopyOfATemplateSheetAndSavesIt() throws Exception {
        File template = folder.resolve("template.xlsx").toFile();
        try (XSSFWorkbook poi = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(template)) {
            XSSFSheet sheet = poi.createSheet("Template");
            sheet.createRow(0).createCell(0).setCellValue("Report {view_name}");
            sheet.createRow(2).createCell(1).setCellValue("__START__");
            sheet.createRow(3).createCell(1).setCellValue("style");
            sheet.createRow(4).createCell(1).setCellValue("total");
            poi.write(out);
        }

        Workbook workbook = new Workbook(template.getPath(), new LoadOptions(6));
        Worksheet worksheet = workbook.getWorksheets().get(workbook.getWorksheets().addCopy("Template"));
        worksheet.setName("Files");
        FindOptions contains = new FindOptions();
        contains.setLookAtType(0);
        Cell start = worksheet.getCells().find("__START__", null, contains);
        Cell title = worksheet.getCells().find("{view_name}", null, contains);
        title.setValue(title.getStringValue().replace("{view_name}", "Files"));
        int sr = start.getRow();
        int sc = start.getColumn();
        start.setValue("Name");
        for (int i = 0; i < 2; i++) {
            worksheet.getCells().insertRow(sr + 2 + i);
            worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + 2 + i);
            worksheet.getCells().get(sr + 2 + i, sc).setValue("file" + i);
            worksheet.getCells().get(sr + 2 + i, sc + 1).setValue(10 * (i + 1));
        }
        worksheet.getCells().deleteRow(sr + 1);
        workbook.getWorksheets().removeAt("Template");
        File saved = folder.resolve("report.xlsx").toFile();
        workbook.save(saved.getPath());

        try (XSSFWorkbook poi = new XSSFWorkbook(new FileInputStream(saved))) {
            assertEquals(1, poi.getNumberOfSheets());
            XSSFSheet sheet = poi.getSheet("Files");
            assertEquals("Report Files", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Name", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("file0", sheet.getRow(3).getCell(1).getStringCellValue());
            assertEquals(10.0, sheet.getRow(3).getCell(2).getNumericCellValue());
            assertEquals("file1", sheet.getRow(4).getCell(1).getStringCellValue());
            assertEquals(20.0, sheet.getRow(4).getCell(2).getNumericCellValue());
            assertEquals("total", sheet.getRow(5).getCell(1).getStringCellValue());
            assertNull(sheet.getRow(6));
        }
    }
}

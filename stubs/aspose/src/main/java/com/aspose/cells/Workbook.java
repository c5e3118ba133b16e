// Replacement for the spreadsheet library's workbook. The work is done by Apache POI (XSSF): an
// .xlsx file is read into an XSSFWorkbook, changed through the wrappers of this package and
// written back as .xlsx (optionally encrypted by POI), as CSV, or as PDF through PDFBox.
package com.aspose.cells;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.poi.poifs.crypt.ChainingMode;
import org.apache.poi.poifs.crypt.CipherAlgorithm;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Workbook {
    /** Save format number for comma separated values of the active sheet. */
    static final int CSV = 1;

    private final XSSFWorkbook workbook;
    private final WorksheetCollection worksheets;
    private final WorkbookSettings settings = new WorkbookSettings();
    private int encryptionKeyLength;

    public Workbook(String file, LoadOptions loadOptions) {
        // Any other load format is refused, unlike the library, which also reads formats such as
        // .xls and CSV.
        if (loadOptions.getLoadFormat() != LoadOptions.XLSX) {
            throw new CellsException("Load format " + loadOptions.getLoadFormat() + " is not read by this replacement, only .xlsx (6)");
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            workbook = new XSSFWorkbook(inputStream);
        } catch (IOException | RuntimeException e) {
            throw new CellsException("Cannot read workbook " + file + ": " + e.getMessage(), e);
        }
        worksheets = new WorksheetCollection(workbook);
    }

    public WorksheetCollection getWorksheets() {
        return worksheets;
    }

    public BuiltInDocumentPropertyCollection getBuiltInDocumentProperties() {
        return new BuiltInDocumentPropertyCollection(workbook);
    }

    public WorkbookSettings getSettings() {
        return settings;
    }

    /**
     * Sets how the workbook is encrypted when it is saved with a password: the encryption type
     * (3, a strong cryptographic provider, is AES here) and the key length in bits.
     */
    public void setEncryptionOptions(int encryptionType, int keyLength) {
        if (encryptionType != 3) {
            throw new CellsException("Encryption type " + encryptionType + " is not supported by this replacement");
        }
        this.encryptionKeyLength = keyLength;
    }

    /** Saves as .xlsx, encrypted when a password and encryption options are set. */
    public void save(String file) {
        // Always writes .xlsx whatever the file name ends with, unlike the library, which picks
        // the save format from the extension.
        worksheets.applyPendingChanges();
        try {
            if (settings.getPassword() != null && encryptionKeyLength > 0) {
                saveEncrypted(file);
            } else {
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    workbook.write(outputStream);
                }
            }
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new CellsException("Cannot save workbook " + file + ": " + e.getMessage(), e);
        }
    }

    /** Saves in the given format; 1 writes the active sheet as CSV. */
    public void save(String file, int saveFormat) {
        // The library writes many more save formats; here every number but CSV is refused.
        if (saveFormat != CSV) {
            throw new CellsException("Save format " + saveFormat + " is not written by this replacement");
        }
        worksheets.applyPendingChanges();
        XSSFSheet sheet = workbook.getSheetAt(workbook.getActiveSheetIndex());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            int lastRow = sheet.getLastRowNum();
            for (int rowIndex = 0; rowIndex <= lastRow; rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                StringBuilder line = new StringBuilder();
                if (row != null) {
                    for (int column = 0; column < row.getLastCellNum(); column++) {
                        if (column > 0) {
                            line.append(',');
                        }
                        Cell cell = row.getCell(column);
                        line.append(csvField(cell == null ? "" : CellText.of(cell)));
                    }
                }
                writer.write(line.toString());
                writer.write("\r\n");
            }
        } catch (IOException e) {
            throw new CellsException("Cannot save CSV " + file + ": " + e.getMessage(), e);
        }
    }

    /** Saves every visible sheet as PDF pages drawn with PDFBox. */
    public void save(String file, PdfSaveOptions saveOptions) {
        worksheets.applyPendingChanges();
        try {
            new SheetPdfWriter(workbook, saveOptions.isAllColumnsInOnePagePerSheet()).write(file);
        } catch (IOException e) {
            throw new CellsException("Cannot save PDF " + file + ": " + e.getMessage(), e);
        }
    }

    private void saveEncrypted(String file) throws IOException, java.security.GeneralSecurityException {
        CipherAlgorithm cipher;
        switch (encryptionKeyLength) {
            case 128: cipher = CipherAlgorithm.aes128; break;
            case 192: cipher = CipherAlgorithm.aes192; break;
            case 256: cipher = CipherAlgorithm.aes256; break;
            default: throw new CellsException("Key length " + encryptionKeyLength + " is not supported");
        }
        try (POIFSFileSystem fileSystem = new POIFSFileSystem()) {
            EncryptionInfo info = new EncryptionInfo(EncryptionMode.standard, cipher, HashAlgorithm.sha1, encryptionKeyLength, 16, ChainingMode.ecb);
            Encryptor encryptor = info.getEncryptor();
            encryptor.confirmPassword(settings.getPassword());
            try (OutputStream dataStream = encryptor.getDataStream(fileSystem)) {
                workbook.write(dataStream);
            }
            try (OutputStream outputStream = new FileOutputStream(file)) {
                fileSystem.writeFilesystem(outputStream);
            }
        }
    }

    private static String csvField(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}

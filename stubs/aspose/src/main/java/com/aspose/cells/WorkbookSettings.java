// Replacement for the spreadsheet library's workbook settings: the password used when the workbook
// is saved encrypted.
package com.aspose.cells;

public class WorkbookSettings {
    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    String getPassword() {
        return password;
    }
}

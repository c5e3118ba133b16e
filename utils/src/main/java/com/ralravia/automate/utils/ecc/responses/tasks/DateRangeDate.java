/*
 * Describes one date criterion: its type, a GMT setting, start and end dates, a day count, and
 * which timestamps to check. Every value except the three check flags stays as the raw string from
 * the JSON. No validation happens here, so the class accepts any combination of start, end and day
 * count.
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

public class DateRangeDate {
    private String type;
    /**
     * useGMT and numDays are strings, so a numDays of "30" stays the text "30", and callers must
     * parse it before any arithmetic.
     */
    private String useGMT;
    private String startDate;
    private String endDate;
    private String numDays;
    /**
     * These primitive flags default to false when the JSON omits them, so a missing flag and an
     * explicit false cannot be told apart.
     */
    private boolean checkCreation;
    private boolean checkModification;
    private boolean checkAccess;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUseGMT() {
        return useGMT;
    }

    public void setUseGMT(String useGMT) {
        this.useGMT = useGMT;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getNumDays() {
        return numDays;
    }

    public void setNumDays(String numDays) {
        this.numDays = numDays;
    }

    public boolean isCheckCreation() {
        return checkCreation;
    }

    public void setCheckCreation(boolean checkCreation) {
        this.checkCreation = checkCreation;
    }

    public boolean isCheckModification() {
        return checkModification;
    }

    public void setCheckModification(boolean checkModification) {
        this.checkModification = checkModification;
    }

    public boolean isCheckAccess() {
        return checkAccess;
    }

    public void setCheckAccess(boolean checkAccess) {
        this.checkAccess = checkAccess;
    }
}

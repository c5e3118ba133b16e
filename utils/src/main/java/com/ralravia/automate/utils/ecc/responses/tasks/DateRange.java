/*
 * Wraps the list of date criteria for a task; dates is null when the JSON has no dates key.
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

import java.util.List;

public class DateRange {
    private List<DateRangeDate> dates;

    public List<DateRangeDate> getDates() {
        return dates;
    }

    public void setDates(List<DateRangeDate> dates) {
        this.dates = dates;
    }
}

package com.ralravia.automate.utils.general;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateUtils {

    /**
     * Get the number of days since epoch, in UTC time
     *
     * @param dateTime Joda DateTime object
     * @return number of days since the epoch
     */
    public static long getDaySinceEpoch(DateTime dateTime) {
        // Integer division floors toward zero, so times before the epoch round up toward day 0
        // rather than down.
        return dateTime.getMillis() / 1000 / 3600 / 24;
    }

    /**
     * Get the month id for a given epoch.
     * <p>
     * MonthId: year * 12 + zero-based month of year, in UTC
     *
     * @param epoch milliseconds since epoch
     * @return month id
     */
    public static long getMonthId(long epoch) {
        DateTime dateTime = new DateTime(epoch, DateTimeZone.UTC);
        // Example: March 2024 gives 2024 * 12 + 2 = 24290.
        long monthId = dateTime.getYear() * 12 + dateTime.getMonthOfYear() - 1;
        return monthId;
    }

    /**
     * Get the epoch for a month id.
     * <p>
     * Converts the month id back into a epoch, with locking to the beginning of the month
     *
     * @param monthId month id as returned by getMonthId
     * @return milliseconds since epoch of the first day of the month, in UTC
     */
    public static long getMonthIdEpoch(long monthId) {
        // This reverses getMonthId: 24290 gives year 2024 and month 3, and the result is midnight
        // UTC on 1 March 2024.
        int year = (int) (monthId / 12);
        int monthOfYear = (int) (monthId % 12 + 1);
        DateTime dateTime = new DateTime(year, monthOfYear, 1, 0, 0, DateTimeZone.UTC);
        return dateTime.getMillis();
    }

    /**
     * Safely converts an epoch to a date string, or returns "none" for null values
     *
     * @param date epoch to convert
     * @return date string in the format yyyy-MM-dd
     */
    public static String millisToDateString(Long date) {
        // A null input returns the text "none" instead of throwing.
        if (date == null) {
            return "none";
        } else {
            DateTime dateTime = new DateTime(date, DateTimeZone.UTC);
            return dateTime.toString("yyyy-MM-dd");
        }
    }
}

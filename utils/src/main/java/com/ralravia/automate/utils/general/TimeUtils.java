/*
 * Time helpers that parse period strings such as "1h30m" into milliseconds, normalise epoch values
 * given in seconds or milliseconds, and measure what share of a span falls in weekday working
 * hours in a zone. getOnShiftPercentage splits the span into local calendar days, numbered by
 * getDaySinceEpoch. It then classifies each day's slice against a fixed 08:00–18:00 window.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;

public final class TimeUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TimeUtils.class);

    /**
     * Each match is a number followed by a run of unit letters; text between matches is ignored.
     */
    private static final Pattern periodPattern = Pattern.compile("([0-9\\.]+)([dhms]+)");

    /**
     * Sums every number-unit pair, e.g. "1h30m" gives 3600000 + 1800000 = 5400000. Days, hours and
     * minutes drop any fraction ("1.5h" counts as 1 hour), while seconds keep millisecond
     * precision ("1.5s" is 1500). An unlisted unit run such as "hs" throws
     * IllegalArgumentException, a string with no match returns 0, and null returns null.
     */
    public static Long parsePeriodMs(String period) {
        if (period == null) {
            return null;
        }

        // Lowercasing makes "1H" and "1h" mean the same.
        period = period.toLowerCase(Locale.ENGLISH);

        Matcher matcher = periodPattern.matcher(period);
        // Starting from the epoch makes toEpochMilli return the summed duration itself.
        Instant instant = Instant.EPOCH;
        while (matcher.find()) {
            double num = Double.parseDouble(matcher.group(1));
            String unit = matcher.group(2);
            switch (unit) {
                case "d":
                    instant = instant.plus(Duration.ofDays((long) num));
                    break;
                case "h":
                    instant = instant.plus(Duration.ofHours((long) num));
                    break;
                case "m":
                    instant = instant.plus(Duration.ofMinutes((long) num));
                    break;
                case "s":
                    instant = instant.plus(Duration.ofMillis((long) (num * 1000)));
                    break;
                case "ms":
                    instant = instant.plus(Duration.ofMillis((long) num));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected separator " + unit);
            }
        }
        return instant.toEpochMilli();
    }

    public static long getDaySinceEpoch(DateTime dateTime) {
        // Only the calendar date is used, so two times on the same local day give the same number;
        // 1970-01-01 gives 1.
        return java.time.LocalDate.of(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth())
                .toEpochDay() + 1;
    }

    /**
     * The threshold 9999999999 separates the two forms: 1600000000 becomes 1600000000000, while
     * 1600000000000 is returned unchanged.
     */
    public static long getEpochWithNanos(long value) {
        // if it's an epoch time in seconds, convert it to milliseconds
        if (value < 9999999999L) {
            return value * 1000;
        } else {
            return value;
        }
    }

    /**
     * Returns the fraction of [startEpoch, endEpoch] that falls on Monday to Friday between 08:00
     * and 18:00 in dateTimeZone, from 0.0 to 1.0.
     */
    public static double getOnShiftPercentage(long startEpoch, long endEpoch, DateTimeZone dateTimeZone) {
        // Equal bounds would give 0/0 in the final division, so they return 0.0 at once.
        if (endEpoch == startEpoch) {
            return 0.0;
        }
        DateTime startDate = new DateTime(startEpoch).withZone(dateTimeZone);
        DateTime endDate = new DateTime(endEpoch).withZone(dateTimeZone);

        long startDay = getDaySinceEpoch(startDate);
        long endDay = getDaySinceEpoch(endDate);

        long millisOnShift = 0;
        long millisOffShift = 0;
        // Walks each local day the span touches. The first day starts at startEpoch and the last
        // ends at endEpoch; days in between run from midnight to one millisecond before the next
        // midnight.
        for (long day = startDay; day <= endDay; day++) {
            // Days are stepped from startDate and then truncated to midnight in the zone, which
            // gives each day's base instant.
            DateTime dateTime = startDate.withFieldAdded(DurationFieldType.days(), (int) (day - startDay));
            DateTime dateTimeDay = new DateTime(
                    dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, dateTimeZone);

            long dailyStartTimeEpoch;
            if (day == startDay) {
                dailyStartTimeEpoch = startEpoch;
            } else {
                dailyStartTimeEpoch = dateTimeDay.getMillis();
            }
            long dailyEndTimeEpoch;
            if (day == endDay) {
                dailyEndTimeEpoch = endEpoch;
            } else {
                dailyEndTimeEpoch = dateTimeDay.getMillis() + 24 * 60 * 60 * 1000L - 1;
            }
            // Both bounds become offsets from that day's midnight, so they can be compared with
            // the shift limits.
            long dailyStartMillisOfDay = dailyStartTimeEpoch - dateTimeDay.getMillis();
            long dailyEndMillisOfDay = dailyEndTimeEpoch - dateTimeDay.getMillis();

            long startShiftMillisOfDay = 8 * 60 * 60 * 1000L;  // 8 o'clock
            long endShiftMillisOfDay = 18 * 60 * 60 * 1000L; // 18 o'clock

            boolean isWeekend = dateTimeDay.getDayOfWeek() == DateTimeConstants.SATURDAY ||
                    dateTimeDay.getDayOfWeek() == DateTimeConstants.SUNDAY;
            // Weekend days count wholly as off shift.
            if (isWeekend) {
                millisOffShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
            } else {
                // Three cases, by where the slice starts: before 08:00, within the shift, or from
                // 18:00. E.g. Monday 07:00 to 09:00 takes the middle inner branch below: 1 hour
                // off and 1 hour on, giving 0.5.
                if (dailyStartMillisOfDay < startShiftMillisOfDay) {
                    if (dailyEndMillisOfDay < startShiftMillisOfDay) {
                        millisOffShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
                    } else if (dailyEndMillisOfDay < endShiftMillisOfDay) {
                        millisOffShift += startShiftMillisOfDay - dailyStartMillisOfDay;
                        millisOnShift += dailyEndMillisOfDay - startShiftMillisOfDay;
                    } else {
                        // The slice covers the whole shift, so 10 hours count as on; the parts
                        // before 08:00 and after 18:00 count as off.
                        millisOnShift += endShiftMillisOfDay - startShiftMillisOfDay;
                        millisOffShift += (dailyEndMillisOfDay - endShiftMillisOfDay) +
                                (startShiftMillisOfDay - dailyStartMillisOfDay);
                    }
                } else if (dailyStartMillisOfDay < endShiftMillisOfDay) {
                    if (dailyEndMillisOfDay < endShiftMillisOfDay) {
                        millisOnShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
                    } else {
                        millisOnShift += endShiftMillisOfDay - dailyStartMillisOfDay;
                        millisOffShift += dailyEndMillisOfDay - endShiftMillisOfDay;
                    }
                } else {
                    millisOffShift += dailyEndMillisOfDay - dailyStartMillisOfDay;
                }
            }
        }

        // The denominator is the total slice length summed over all days.
        return ((double) millisOnShift) / (millisOnShift + millisOffShift);
    }

}

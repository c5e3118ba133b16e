/*
 * Lists the five recurrence intervals, from a single run up to monthly.
 */
package com.ralravia.automate.utils.models.api.schedule;

public enum Frequency
{
    ONE_TIME, HOURLY, DAILY, WEEKLY, MONTHLY
}

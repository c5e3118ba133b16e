/*
 * Holds the most recent log lines in memory, each stamped with UTC epoch millis, and drops the
 * oldest lines once the count passes a cap (30 by default). Adding, removing and clearing lock on
 * the instance. getLastLogLine and getLog do not lock, and getLog returns the live list itself.
 */
package com.ralravia.automate.utils.logging;

import com.ralravia.automate.utils.general.TimestampedString;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CircularBufferLog {

    private int maxLines;
    private final List<TimestampedString> logLines;

    public CircularBufferLog(){
        this(30);
    }

    public CircularBufferLog(int maxLines) {
        this.maxLines = maxLines;
        logLines = new ArrayList<>();
    }

    public void setMaxLines(int maxLines) {
        // Negative values are clamped to zero, and a cap of zero leaves the buffer empty after
        // every add. No trim runs here, so a lower cap takes effect at the next add.
        this.maxLines = Math.max(0, maxLines);
    }

    public void addLog(String logLine) {
        synchronized (this) {
            logLines.add(new TimestampedString(new DateTime(DateTimeZone.UTC).getMillis(), logLine));
            trim();
        }
    }

    public void addAll(List<TimestampedString> logLines) {
        synchronized (this) {
            this.logLines.addAll(logLines);
            trim();
        }
    }

    public String getLastLogLine(){
        if (!logLines.isEmpty()) {
            return logLines.get(logLines.size() - 1).getString();
        }
        return null;
    }

    public void removeLastLogLine() {
        synchronized (this) {
            int size = logLines.size();
            if (size > 0) {
                logLines.remove(size - 1);
            }
        }
    }

    public void clear() {
        synchronized (this) {
            logLines.clear();
        }
    }

    /**
     * Removes from the front so the oldest entries go first. For example, with a cap of 30 and 32
     * lines, two are removed.
     */
    private void trim(){
        while(logLines.size() > maxLines){
            logLines.remove(0);
        }
    }

    public List<TimestampedString> getLog(){
        return logLines;
    }
}

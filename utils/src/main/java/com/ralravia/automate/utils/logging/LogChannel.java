/*
 * Describes one log source by id, job id, component and an optional file, and produces
 * LogEventModel records for it. Each channel has its own line counter starting at 1. Every event
 * factory is synchronized, so concurrent callers get distinct, increasing line numbers, and each
 * factory returns null while the channel is disabled. The file, last-modified time and position
 * are only stored and exposed here, for callers that track reading the file.
 */
package com.ralravia.automate.utils.logging;

import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.joda.time.DateTime;

public class LogChannel {
    private String id;
    private String jobId;
    private File channel;
    private SchedulerComponent component;
    private long lastModified;
    private long logLine;
    private long position;
    private boolean enabled;

    public LogChannel(String id, String jobId, File channel, SchedulerComponent component, long lastModified) {
        this.id = id;
        this.jobId = jobId;
        this.channel = channel;
        this.component = component;
        this.lastModified = lastModified;
        this.logLine = 1;
        this.position = 0;
        this.enabled = true;
    }

    /**
     * Returns an event with no message for the caller to fill in; it still uses up a line number.
     */
    public synchronized LogEventModel getLogEventTemplate(){
        if (enabled) {
            // component.name() needs a non-null component whenever the channel is enabled;
            // DummyLogChannel avoids this by starting disabled.
            return new LogEventModel(id, jobId, component.name(), Instant.now().toEpochMilli(), logLine++);
        }
        return null;
    }

    public synchronized LogEventModel getPreTimeStampedLogEvent(String message) {
        if (enabled) {
            LogEventModel logEventModel = new LogEventModel(id, jobId, component.name(), Instant.now().toEpochMilli(), logLine++);
            // The message is the current Joda DateTime string, a newline, the text and a trailing
            // newline, encoded as UTF-8.
            logEventModel.setMessage((DateTime.now() + "\n" + message + "\n").getBytes(StandardCharsets.UTF_8));
            return logEventModel;
        }
        return null;
    }

    public synchronized LogEventModel getSeparator() {
        if (enabled) {
            LogEventModel logEventModel = new LogEventModel(id, jobId, component.name(), Instant.now().toEpochMilli(), logLine++);
            // Separators use up line numbers like any other event.
            logEventModel.setMessage("---\n\n".getBytes(StandardCharsets.UTF_8));
            return logEventModel;
        }
        return null;
    }

    public synchronized LogEventModel getLogEvent(String message) {
        if (enabled) {
            LogEventModel logEventModel = new LogEventModel(id, jobId, component.name(), Instant.now().toEpochMilli(), logLine++);
            logEventModel.setMessage((message + "\n").getBytes(StandardCharsets.UTF_8));
            return logEventModel;
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public File getChannel() {
        return channel;
    }

    public void setChannel(File channel) {
        this.channel = channel;
    }

    public SchedulerComponent getComponent() {
        return component;
    }

    public void setComponent(SchedulerComponent component) {
        this.component = component;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // lastModified, position and enabled are left out of this text.
        return "LogChannel{" +
                "id='" + id + '\'' +
                ", jobId='" + jobId + '\'' +
                ", channel=" + channel +
                ", component=" + component +
                ", logLine=" + logLine +
                '}';
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

/*
 * Holds one log event as a serializable bean: an identifier, job ID, component, epoch-millisecond
 * date, line number and raw message bytes. Each constructor fills a different subset of fields and
 * leaves the rest at null or zero. The setters let callers fill the remaining fields afterwards.
 */
package com.ralravia.automate.utils.models.internal.logging;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

public class LogEventModel implements Serializable {
    private String id;
    private String component;
    private long date;
    /**
     * Stored as bytes rather than text. The String constructor encodes with UTF-8, so text built
     * that way decodes back with UTF-8.
     */
    private byte[] message;
    private String jobId;
    private long logLine;

    public LogEventModel(String id, String jobId, String component, long date, long logLine){
        this.id = id;
        this.jobId = jobId;
        this.component = component;
        this.date = date;
        this.logLine = logLine;
    }

    public LogEventModel(long date, byte[] message){
        this.date = date;
        this.message = message;
    }

    public LogEventModel(String message){
        // No date is passed in, so the event is stamped with the current time in epoch
        // milliseconds.
        this.date = DateTime.now().getMillis();
        this.message = message.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stores the log level in the component field, since there is no separate level field.
     */
    public LogEventModel(String jobId, String logLevel, long date, byte[] message){
        this.jobId = jobId;
        this.component = logLevel;
        this.date = date;
        this.message = message;
    }

    public LogEventModel() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public byte[] getMessage() {
        return message;
    }

    public void setMessage(byte[] message) {
        this.message = message;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public long getLogLine() {
        return logLine;
    }

    public void setLogLine(long logLine) {
        this.logLine = logLine;
    }

    @Override
    public String toString() {
        // Leaves out the message bytes and the job ID, so printing an event never writes its
        // payload.
        return "LogEventModel{" +
                "id='" + id + '\'' +
                ", component='" + component + '\'' +
                ", date=" + date +
                ", logLine=" + logLine +
                '}';
    }
}

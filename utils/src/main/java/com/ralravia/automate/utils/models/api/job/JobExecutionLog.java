package com.ralravia.automate.utils.models.api.job;

import com.ralravia.automate.utils.workflow.LogLevel;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * One line of a job's execution log: its level, date (epoch milliseconds) and message.
 */
public class JobExecutionLog implements Serializable {
    /**
     * An enum reference, so a log line with no level set reads as null.
     */
    @Schema(description = "Log Level")
    private LogLevel level;
    /**
     * A primitive long in epoch milliseconds, so an unset date reads as 0, not null.
     */
    @Schema(description = "Log Date (Epoch)", example = "1641034800000")
    private long date;
    @Schema(description = "Log Message", example = "Processing started")
    private String message;

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

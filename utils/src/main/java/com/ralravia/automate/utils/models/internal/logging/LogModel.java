/*
 * Wraps a single log string for JSON binding, with both the getter and the setter marked so that
 * Jackson maps them to a log property.
 */
package com.ralravia.automate.utils.models.internal.logging;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LogModel implements Serializable {
    private String log;

    @JsonProperty
    public String getLog() { return log; }

    @JsonProperty
    public void setLog(String log) {
        this.log = log;
    }
}

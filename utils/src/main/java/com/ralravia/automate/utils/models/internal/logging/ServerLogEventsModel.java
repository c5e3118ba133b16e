/*
 * Groups a list of log events under one identifier for serialization. The list is null until
 * setLogs is called, and it is stored and returned by reference.
 */
package com.ralravia.automate.utils.models.internal.logging;

import java.io.Serializable;
import java.util.List;

public class ServerLogEventsModel implements Serializable {
    private String id;
    private List<LogEventModel> logs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<LogEventModel> getLogs() {
        return logs;
    }

    public void setLogs(List<LogEventModel> logs) {
        this.logs = logs;
    }
}

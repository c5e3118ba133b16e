package com.ralravia.automate.utils.models.internal.logging.history;

import java.io.Serializable;

/**
 * One version of a component kept in the history: its id, version, type and data.
 */
public class HistoryComponent implements Serializable {
    /**
     * Together, id and version name one kept version of a component.
     */
    private String id;
    /**
     * A primitive that is 0 when unset, so an unset version can't be told apart from version 0.
     */
    private long version;
    private HistoryComponentType type;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public HistoryComponentType getType() {
        return type;
    }

    public void setType(HistoryComponentType type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

package com.ralravia.automate.utils.models.internal.logging;

import java.io.Serializable;

/**
 * Name and type of a column of the log table.
 */
public class LogColumnMetadata implements Serializable {
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A free-form string. Nothing here checks it against a fixed set of types.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

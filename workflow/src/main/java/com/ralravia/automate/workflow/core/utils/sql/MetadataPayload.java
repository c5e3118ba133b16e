package com.ralravia.automate.workflow.core.utils.sql;

import java.util.Map;

/**
 * The column values of one item's row, keyed by the statement parameter names col0, col1, ...
 */
public class MetadataPayload {
    /**
     * Keys run col0, col1, ... in column order; stays null until set.
     */
    private Map<String, Object> columnData;

    /**
     * Returns the map itself, so a caller's changes reach the row sent to the statement.
     */
    public Map<String, Object> getColumnData() {
        return columnData;
    }

    /**
     * Stores the given map as is, null included.
     */
    public void setColumnData(Map<String, Object> columnData) {
        this.columnData = columnData;
    }
}

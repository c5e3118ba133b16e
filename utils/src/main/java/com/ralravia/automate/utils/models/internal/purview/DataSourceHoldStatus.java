/*
 * Lists the hold states a data source or container can be in. Each state is tied to its camel-case
 * wire string, which toString returns.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum DataSourceHoldStatus {
    NOT_APPLIED("notApplied"),
    APPLIED("applied"),
    APPLYING("applying"),
    REMOVING("removing"),
    PARTIAL("partial");

    private final String value;

    DataSourceHoldStatus(final String value) {
        this.value = value;
    }

    /**
     * Lets Jackson resolve the wire string by scanning every constant for an exact match.
     * "applied" gives APPLIED, while "Applied" or null gives null.
     */
    @JsonCreator
    public static DataSourceHoldStatus forValue(final String value) {
        for (DataSourceHoldStatus holdStatus : DataSourceHoldStatus.values()) {
            if (holdStatus.value.equals(value))
                return holdStatus;
        }
        return null;
    }

    @Override
    public String toString() {
        return this.value;
    }
}

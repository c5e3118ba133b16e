/*
 * Maps the Active and Released status strings to constants, and toString gives back the same
 * string.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum DataSourceContainerStatus {
    ACTIVE("Active"),
    RELEASED("Released");

    private final String value;

    DataSourceContainerStatus(final String value) {
        this.value = value;
    }

    /**
     * Used by Jackson to build the constant from its string. The match is exact and
     * case-sensitive, so "active" or an unknown value yields null rather than an error.
     */
    @JsonCreator
    public static DataSourceContainerStatus forValue(final String value) {
        for (DataSourceContainerStatus containerStatus : DataSourceContainerStatus.values()) {
            if (containerStatus.value.equals(value))
                return containerStatus;
        }
        return null;
    }

    @Override
    public String toString() {
        return this.value;
    }
}

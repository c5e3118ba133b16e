/*
 * Lists the data source scopes by their wire strings. forValue converts a string back by exact,
 * case-sensitive match and returns null when nothing matches. Unlike the status enums, it carries
 * no @JsonCreator annotation.
 */
package com.ralravia.automate.utils.models.internal.purview;

public enum DataSourceScope {
    NONE("none"),
    ALL_TENANT_MAILBOXES("allTenantMailboxes"),
    ALL_TENANT_SITES("allTenantSites"),
    ALL_CASE_CUSTODIANS("allCaseCustodians"),
    ALL_CASE_NONCUSTODIAL_DATA_SOURCES("allCaseNoncustodialDataSources");

    private final String value;

    DataSourceScope(final String value) {
        this.value = value;
    }

    public static DataSourceScope forValue(final String value) {
        for (DataSourceScope scopes : DataSourceScope.values()) {
            if (scopes.value.equals(value))
                return scopes;
        }
        return null;
    }

    @Override
    public String toString() {
        return this.value;
    }
}

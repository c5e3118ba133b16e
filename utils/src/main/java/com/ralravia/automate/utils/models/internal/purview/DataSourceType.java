/*
 * Ties each kind of data source to its Microsoft Graph @odata.type string, so that DataSource can
 * write the string out and parse it back.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Represents the {@code @odata.type} field seen in
 * many Microsoft Graph responses.
 */
public enum DataSourceType {
    USER("microsoft.graph.security.userSource"),
    UNIFIED_GROUP("microsoft.graph.security.unifiedGroupSource"),
    SITE("microsoft.graph.security.siteSource");

    private final String odataType;

    DataSourceType(final String odataType) {
        this.odataType = odataType;
    }

    public String getOdataType() {
        return this.odataType;
    }

    /**
     * Looks up the constant by exact match on the full type string without a leading #, which
     * DataSource strips first. Any other string returns null.
     */
    public static DataSourceType forOdataType(final String odataType) {
        for (DataSourceType sourceType : DataSourceType.values()) {
            if (sourceType.odataType.equals(odataType))
                return sourceType;
        }
        return null;
    }

    /**
     * Delegates to LocalizableEnumUtils to get a display label for this constant.
     */
    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

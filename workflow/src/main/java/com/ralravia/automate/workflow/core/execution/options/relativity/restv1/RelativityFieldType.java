/*
 * A fixed set of constants a caller can pick from as a field type; no constant carries data of its
 * own.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityFieldType {
    CLIENT,
    GROUP,
    MATTER,
    SCRIPT,
    WORKSPACE,
    OBJECT_TYPE,
    APPLICATION,
    WORKSPACE_TEMPLATE,
    RESOURCE_POOL,
    STATUS,
    SQL_SERVER,
    CACHE_LOCATION,
    FILE_REPOSITORY,
    DT_INDEX,
    ANALYTICS_SEVER,
    SEARCH_TERM_REPORT,
    FOLDER,
    SAVED_SEARCH,
    IMAGING_SET,
    INDEX,
    SEARCH_CONTAINER,
    ANALYTICS_INDEX,
    OCR_SET,
    VIEW,
    METADATA_TYPE,
    PLACEHOLDER,
    MARKUP_SET,
    PRODUCTION_SET;
        /**
         * The text comes from LocalizableEnumUtils, not the constant name, so persist or compare
         * constants with name() or valueOf rather than toString.
         */
        @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

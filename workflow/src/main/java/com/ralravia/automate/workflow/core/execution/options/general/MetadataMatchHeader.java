/*
 * Two metadata match header choices, GUID and DocIDs, whose toString returns localized text rather
 * than the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.general;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum MetadataMatchHeader {
        GUID,
        DocIDs;

        @Override
        public String toString() {
            return LocalizableEnumUtils.getLocalizedString(this);
        }
}

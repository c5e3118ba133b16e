/*
 * Chooses between VIEW and SAVED_SEARCH. toString returns localized text, so pass name(), not
 * toString(), to valueOf.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExportMetadataType {
    VIEW, SAVED_SEARCH;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

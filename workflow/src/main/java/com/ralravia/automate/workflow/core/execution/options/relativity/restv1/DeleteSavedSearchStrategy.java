/*
 * Offers two deletion choices, one specific saved search or all searches. toString returns
 * localized text.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DeleteSavedSearchStrategy {
    SPECIFIC_SEARCH,
    ALL_SEARCHES;

    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

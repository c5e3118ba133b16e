/*
 * How a search term report is run, either RUN_ALL_TERMS or RUN_PENDING_TERMS; toString returns the
 * localized label.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SearchTermReportRunType {
    RUN_ALL_TERMS,
    RUN_PENDING_TERMS;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

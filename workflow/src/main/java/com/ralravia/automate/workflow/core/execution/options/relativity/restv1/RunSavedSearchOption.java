/*
 * Choice among WORKSPACE, SEARCH_CONTAINER and SINGLE for running saved searches; toString returns
 * the localized label, not the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RunSavedSearchOption {
    WORKSPACE,
    SEARCH_CONTAINER,
    SINGLE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

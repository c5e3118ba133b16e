/*
 * Reach of a saved search, one of WORKSPACE, SUB_FOLDERS or FOLDER; toString returns the localized
 * label.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SavedSearchScope {
    WORKSPACE,
    SUB_FOLDERS,
    FOLDER;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

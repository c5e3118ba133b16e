/*
 * Actions on a user account; toString returns the label from LocalizableEnumUtils rather than the
 * constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityUserAction {
    DISABLE,
    ENABLE,
    DELETE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

/*
 * Two choices, SKIP and STOP, shown as localized text; name() still returns the fixed constant
 * name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExistingOcrSetJobAction {
    SKIP, STOP;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

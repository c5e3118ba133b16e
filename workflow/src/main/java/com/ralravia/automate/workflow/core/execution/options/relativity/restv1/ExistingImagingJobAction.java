/*
 * Two choices, SKIP and STOP. toString gives localized text, so use name() for stable keys.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExistingImagingJobAction {
    SKIP, STOP;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

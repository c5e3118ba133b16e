/*
 * Outcomes recorded for a permission row; toString returns a localized label from
 * LocalizableEnumUtils rather than the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum OverwrittenPermissionRowAction {
    RESET, FAILED_TO_RESET, APPLIED_PERMISSIONS, FAILED_TO_APPLY_PERMISSIONS, SKIPPED, NO_ACTION;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

/*
 * Two constants whose toString text comes from LocalizableEnumUtils rather than the constant
 * names, so name() is the stable form to store.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityOverwrittenPermissionsNewObjectBehavior {
    DO_NOT_CHANGE_PERMISSIONS,
    REMOVE_INHERITED_PERMISSION;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

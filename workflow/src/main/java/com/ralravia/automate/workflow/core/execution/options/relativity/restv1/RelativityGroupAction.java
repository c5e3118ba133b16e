/*
 * Two choices, ADD and REMOVE, whose toString text comes from LocalizableEnumUtils rather than the
 * constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityGroupAction {
    ADD,
    REMOVE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

/*
 * Actions for a dtSearch index; toString returns a localized label rather than the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityDtSearchIndexAction {
    FULL, INCREMENTAL, ACTIVATE, COMPRESS, DEACTIVATE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

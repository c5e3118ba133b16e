/*
 * Four execution modes, each turned into display text by LocalizableEnumUtils through
 * toLocalizedString.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ExecutionMode {
    AUTOMATE_NATIVE, AUTOMATE_NUIX, AUTODETECT, WORKFLOW_NUIX;

    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

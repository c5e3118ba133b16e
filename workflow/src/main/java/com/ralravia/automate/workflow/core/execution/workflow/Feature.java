/*
 * Lists two features. Each one renders its own display name through the shared localisation
 * lookup.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum Feature {
    NUIX_WORKSTATION,
    NUIX;

    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

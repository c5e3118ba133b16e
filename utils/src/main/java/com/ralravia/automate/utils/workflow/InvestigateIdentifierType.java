/*
 * toString returns localized text, so call name() when the constant's own identifier is needed.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum InvestigateIdentifierType {
    ID, NAME;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

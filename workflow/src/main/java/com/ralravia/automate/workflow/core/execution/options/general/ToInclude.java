/*
 * ALL or SPECIFIC choice; toString yields localized text from LocalizableEnumUtils, so name() is
 * the stable identifier.
 */
package com.ralravia.automate.workflow.core.execution.options.general;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum ToInclude {
    ALL,
    SPECIFIC;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

/*
 * Comparison kinds that a DisplayCondition applies between a parameter and its value, each turned
 * into display text by LocalizableEnumUtils.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DisplayConditionType {
    IS,
    IS_NOT,
    CONTAINS,
    BEGINS_WITH,
    ENDS_WITH,
    GREATER_THAN,
    LESS_THAN,
    MATCHES_REGEX;

    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

/*
 * Deduplication scope for duplicate field generation: individual, family or top-level item;
 * toString returns localized text, not the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.generateduplicatefields;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DeduplicateBy {

    INDIVIDUAL,
    FAMILY,
    TOP_LEVEL_ITEM;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

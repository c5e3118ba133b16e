/*
 * Item set deduplication scope with two spellings: a localized toString for display and
 * toNuixString for the Nuix API, which getDeduplicateBy maps back to a constant.
 */
package com.ralravia.automate.workflow.core.execution.options.itemset;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DeduplicateBy {
    INDIVIDUAL {
        @Override
        public String toNuixString() {
            return "INDIVIDUAL";
        }
    },
    FAMILY {
        @Override
        public String toNuixString() {
            return "FAMILY";
        }
    };

    abstract public String toNuixString();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Exact, case-sensitive match, so unknown strings return null and a null argument throws from
     * the String switch.
     */
    public static DeduplicateBy getDeduplicateBy(String nuixString) {
        switch (nuixString) {
            case "INDIVIDUAL":
                return INDIVIDUAL;
            case "FAMILY":
                return FAMILY;
            default:
                return null;
        }
    }
}

/*
 * Four item set inclusion strategies whose Nuix string is the constant name itself, with a
 * localized toString for display. getInclusionStrategy inverts toNuixString for all four
 * constants.
 */
package com.ralravia.automate.workflow.core.execution.options.itemset;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum InclusionStrategy{
    SELECTED_ITEMS {
        @Override
        public String toNuixString() {
            return "SELECTED_ITEMS";
        }
    },
    SELECTED_ITEMS_AND_DESCENDANTS {
        @Override
        public String toNuixString() {
            return "SELECTED_ITEMS_AND_DESCENDANTS";
        }
    },
    TOP_LEVEL_ITEMS {
        @Override
        public String toNuixString() {
            return "TOP_LEVEL_ITEMS";
        }
    },
    TOP_LEVEL_ITEMS_AND_DESCENDANTS {
        @Override
        public String toNuixString() {
            return "TOP_LEVEL_ITEMS_AND_DESCENDANTS";
        }
    };

    /**
     * Each constant returns its own name, so this equals name() for all four; unlike toString, it
     * does not change with locale.
     */
    abstract public String toNuixString();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Case-sensitive exact match, so "selected_items" returns null; a null argument throws
     * NullPointerException from the String switch.
     */
    public static InclusionStrategy getInclusionStrategy(String nuixString) {
        switch (nuixString) {
            case "SELECTED_ITEMS":
                return SELECTED_ITEMS;
            case "SELECTED_ITEMS_AND_DESCENDANTS":
                return SELECTED_ITEMS_AND_DESCENDANTS;
            case "TOP_LEVEL_ITEMS":
                return TOP_LEVEL_ITEMS;
            case "TOP_LEVEL_ITEMS_AND_DESCENDANTS":
                return TOP_LEVEL_ITEMS_AND_DESCENDANTS;
            default:
                return null;
        }
    }
}

package com.ralravia.automate.workflow.core.execution.options.matchitems;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/** Enum representing different match scope options.
 *
 */
public enum MatchScope {
    /** Use this option to find any given items. */
    MATCHES {
        // All five scopes return the same single-space string, so this value alone does not
        // distinguish between scopes.
        public String toNuixString() { return " "; }
    },
    /** Use this option to call item.findAllFamily(). */
    ALL_FAMILIES {
        public String toNuixString() { return " "; }
    },
    /** Use this option to call item.findAllDescendants(). */
    ALL_DESCENDANTS {
        public String toNuixString() { return " "; }
    },
    /** Use this option to call item.findAllDescendants() with each given items. */
    MATCHES_DESCENDANTS {
        public String toNuixString() { return " "; }
    },
    /** Use this option to call item.getTopAncestor() with each given items and dedup. */
    TOP_LEVEL {
        public String toNuixString() { return " "; }
    };

    /**
     * Display text is localized. Each constant also defines toNuixString, which currently returns
     * a single space for every scope.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}

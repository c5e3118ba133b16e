/*
 * Fixed set of built-in principal constants, each overriding toString with a display label such as
 * "API User". Two lookups resolve strings back to constants: forName matches the constant name
 * through a map filled once when the class initializes, and fromString scans all constants
 * comparing their labels.
 */
package com.ralravia.automate.utils.security.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Built in Security Principals
 */
public enum BuiltInPrincipalIdentifiers {
    @JsonProperty
    AUTHENTICATED_USER {
        @Override
        public String toString() {
            return "Any Authenticated User";
        }
    },
    @JsonProperty
    INTERNAL_USER {
        @Override
        public String toString() {
            return "Any Internal User";
        }
    },
    @JsonProperty
    DEFAULT_USER {
        @Override
        public String toString() {
            return "Default User";
        }
    },
    @JsonProperty
    API_USER {
        @Override
        public String toString() {
            return "API User";
        }
    },
    @JsonProperty
    SYSTEM_USER {
        @Override
        public String toString() {
            return "System User";
        }
    },
    @JsonProperty
    SYSTEM_SCHEDULE {
        @Override
        public String toString() {
            return "System Schedule";
        }
    },
    @JsonProperty
    SYSTEM_LEGAL_HOLD {
        @Override
        public String toString() {
            return "System Legal Hold";
        }
    };

    /**
     * Declared after the constants and filled by the static block below it, so the map is complete
     * before forName can be called.
     */
    private static final Map<String, BuiltInPrincipalIdentifiers> cachedEnums = new HashMap<>();

    static {
        for (BuiltInPrincipalIdentifiers builtInPrincipalIdentifiers : BuiltInPrincipalIdentifiers.values()) {
            cachedEnums.put(builtInPrincipalIdentifiers.name(), builtInPrincipalIdentifiers);
        }
    }

    /**
     * Exact, case-sensitive match on name(): forName("API_USER") gives API_USER, while
     * forName("API User") or forName(null) gives null.
     */
    public static BuiltInPrincipalIdentifiers forName(String name) {
        return cachedEnums.get(name);
    }

    /**
     * Converts a string to the corresponding {@link BuiltInPrincipalIdentifiers} enum value
     * by matching it against toString().
     *
     * @param s The string representation of the enum value.
     * @return The corresponding {@link BuiltInPrincipalIdentifiers} value, or null if no match is found.
     */
    public static BuiltInPrincipalIdentifiers fromString(String s) {
        if (s == null) {
            return null;
        }
        // Linear scan over the labels; fromString("System User") returns SYSTEM_USER and any
        // unmatched label returns null.
        for (BuiltInPrincipalIdentifiers identifier : BuiltInPrincipalIdentifiers.values()) {
            if (identifier.toString().equals(s)) {
                return identifier;
            }
        }
        return null;
    }
}

/*
 * Fixed set of built-in scope constants, each overriding toString with a display label, split by
 * comments into tenant scopes and system scopes with no runtime difference between the groups.
 * Strings resolve back to constants in two ways: forName matches name() through a map built once
 * during class initialization, and fromString compares against each label in declaration order.
 * Labels and names differ in places, so callers must use the lookup that matches the kind of
 * string they hold.
 */
package com.ralravia.automate.utils.security.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

// Built in scopes
public enum BuiltInScopeIdentifiers {
    /// Tenant Scopes start here

    @JsonProperty
    ALL_CLIENTS {
        @Override
        public String toString() {
            return "All Clients";
        }
    },
    @JsonProperty
    ALL_CLIENT_POOLS {
        @Override
        public String toString() {
            return "All Client Pools";
        }
    },
    @JsonProperty
    ALL_EXECUTION_PROFILES {
        @Override
        public String toString() {
            return "All Execution Profiles";
        }
    },
    @JsonProperty
    ALL_LIBRARIES {
        @Override
        public String toString() {
            return "All Libraries";
        }
    },
    @JsonProperty
    ALL_NOTIFICATION_RULES {
        @Override
        public String toString() {
            return "All Notification Rules";
        }
    },
    @JsonProperty
    ALL_NUIX_LICENSE_SOURCES {
        @Override
        public String toString() {
            // The label for ALL_NUIX_LICENSE_SOURCES does not echo its name: fromString needs "All
            // Engine License Sources", while forName needs "ALL_NUIX_LICENSE_SOURCES".
            return "All Engine License Sources";
        }
    },
    @JsonProperty
    ALL_RESOURCE_POOLS {
        @Override
        public String toString() {
            return "All Resource Pools";
        }
    },
    @JsonProperty
    ALL_DATA_REPOSITORIES {
        @Override
        public String toString() {
            return "All Data Repositories";
        }
    },
    @JsonProperty
    ALL_THIRD_PARTY_SERVICES {
        @Override
        public String toString() {
            return "All Third-Party Services";
        }
    },
    @JsonProperty
    ALL_ECC_PROFILES {
        @Override
        public String toString() {
            return "All ECC Profiles";
        }
    },
    @JsonProperty
    COLLECTIONS {
        @Override
        public String toString() {
            // COLLECTIONS, API_KEYS, WEBHOOKS and LEGAL_HOLDS sit among the tenant scopes without
            // an ALL_ prefix, and API_KEYS is a separate constant from ALL_API_KEYS with its own
            // label.
            return "Collections";
        }
    },
    @JsonProperty
    ALL_COLLECTION_TEMPLATES {
        @Override
        public String toString() {
            return "All Collection Templates";
        }
    },
    @JsonProperty
    ALL_FILE_LIBRARIES {
        @Override
        public String toString() {
            return "All File Libraries";
        }
    },
    @JsonProperty
    ALL_API_KEYS {
        @Override
        public String toString() {
            return "All API Keys";
        }
    },
    @JsonProperty
    API_KEYS {
        @Override
        public String toString() {
            return "API Keys";
        }
    },
    @JsonProperty
    WEBHOOKS {
        @Override
        public String toString() {
            return "Webhooks";
        }
    },
    @JsonProperty
    ALL_NOTICE_TEMPLATES {
        @Override
        public String toString() {
            return "All Notice Templates";
        }
    },
    @JsonProperty
    LEGAL_HOLDS {
        @Override
        public String toString() {
            return "Legal Holds";
        }
    },
    @JsonProperty
    RESOURCES {
        @Override
        public String toString() {
            // RESOURCES is labelled "All System Resources", so its label begins with All even
            // though its name does not.
            return "All System Resources";
        }
    },

    // System Scopes
    @JsonProperty
    AUTOMATE_LICENCE {
        @Override
        public String toString() {
            // The name is spelled AUTOMATE_LICENCE while the label uses License, so
            // forName("AUTOMATE_LICENSE") returns null and fromString("Automate License") returns
            // this constant.
            return "Automate License";
        }
    },
    @JsonProperty
    USER_DATA_DIR {
        @Override
        public String toString() {
            return "User Data Dir";
        }
    },
    @JsonProperty
    NETWORK_CONFIGURATION {
        @Override
        public String toString() {
            return "Network Configuration";
        }
    },
    @JsonProperty
    SCHEDULES {
        @Override
        public String toString() {
            return "Schedules";
        }
    },
    @JsonProperty
    SCRIPTS {
        @Override
        public String toString() {
            return "Scripts";
        }
    },
    @JsonProperty
    EXTERNAL_APPLICATIONS {
        @Override
        public String toString() {
            return "External Applications";
        }
    },
    @JsonProperty
    SECURITY {
        @Override
        public String toString() {
            return "Security Policies";
        }
    },
    @JsonProperty
    USER_SETTINGS {
        @Override
        public String toString() {
            return "User Settings";
        }
    },
    @JsonProperty
    USER_SERVICES {
        @Override
        public String toString() {
            // USER_SERVICES is shown as "Authentication Services"; changing a label changes what
            // fromString accepts but not name(), forName or Jackson's default JSON form, which
            // uses the name.
            return "Authentication Services";
        }
    },
    @JsonProperty
    UTILIZATION {
        @Override
        public String toString() {
            return "Utilization";
        }
    },
    @JsonProperty
    UNASSIGNED_CLIENT {
        @Override
        public String toString() {
            return "Unassigned Client";
        }
    };

    /**
     * Keyed by name() and filled by the static block, which runs after the constants exist because
     * enum constants are initialized before the static members declared after them.
     */
    private static final Map<String, BuiltInScopeIdentifiers> cachedEnums = new HashMap<>();

    static {
        for (BuiltInScopeIdentifiers builtInScopeIdentifiers : BuiltInScopeIdentifiers.values()) {
            cachedEnums.put(builtInScopeIdentifiers.name(), builtInScopeIdentifiers);
        }
    }

    /**
     * Exact, case-sensitive match: forName("WEBHOOKS") returns WEBHOOKS, and an unknown name or
     * null returns null.
     */
    public static BuiltInScopeIdentifiers forName(String name) {
        return cachedEnums.get(name);
    }

    /**
     * Converts a string to the corresponding {@link BuiltInScopeIdentifiers} enum value
     * by matching it against toString().
     *
     * @param s The string representation of the enum value.
     * @return The corresponding {@link BuiltInScopeIdentifiers} value, or null if no match is found.
     */
    public static BuiltInScopeIdentifiers fromString(String s) {
        if (s == null) {
            return null;
        }
        // Labels are unique in this enum, so the first match is the only match;
        // fromString("Schedules") returns SCHEDULES, while fromString("schedules") returns null
        // because equals is case-sensitive.
        for (BuiltInScopeIdentifiers identifier : BuiltInScopeIdentifiers.values()) {
            if (identifier.toString().equals(s)) {
                return identifier;
            }
        }
        return null;
    }
}

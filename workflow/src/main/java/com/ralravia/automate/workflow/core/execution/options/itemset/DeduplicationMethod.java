/*
 * Item set deduplication methods, each mapped by toNuixString to the string Nuix expects, with
 * four methods sharing "Scripted". getDeduplicationMethod turns such a string or an underscored
 * constant name back into a constant, ignoring case.
 */
package com.ralravia.automate.workflow.core.execution.options.itemset;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DeduplicationMethod {
    NONE {
        @Override
        public String toNuixString() {
            return "None";
        }
    },
    MD5 {
        @Override
        public String toNuixString() {
            return "MD5";
        }
    },
    MD5_PER_CUSTODIAN {
        @Override
        public String toNuixString() {
            return "MD5 Per Custodian";
        }
    },
    MD5_RANKED_CUSTODIAN {
        @Override
        public String toNuixString() {
            return "MD5 Ranked Custodian";
        }
    },
    /**
     * This constant and the three after it all return "Scripted", so toNuixString cannot tell them
     * apart, and the reverse lookup returns MESSAGE_ID_MD5 for each.
     */
    MESSAGE_ID {
        @Override
        public String toNuixString() {
            return "Scripted";
        }
    },
    MESSAGE_ID_MD5 {
        @Override
        public String toNuixString() {
            return "Scripted";
        }
    },
    MESSAGE_ID_MD5_CUSTODIAN {
        @Override
        public String toNuixString() {
            return "Scripted";
        }
    },
    MAPI_SEARCH_KEY {
        @Override
        public String toNuixString() {
            return "Scripted";
        }
    };

    /**
     * Unlike toString, this text does not depend on locale.
     */
    abstract public String toNuixString();

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Upper-cases its input first, so a null argument throws. "MD5 Per Custodian" upper-cases with
     * spaces and is matched alongside the underscore cases.
     */
    public static DeduplicationMethod getDeduplicationMethod(String nuixConstantName) {
        // For example, "md5 per custodian" upper-cases to "MD5 PER CUSTODIAN" and returns
        // MD5_PER_CUSTODIAN, while "MESSAGE_ID" matches no case and returns null, as does
        // "MAPI_SEARCH_KEY".
        switch (nuixConstantName.toUpperCase()) {
            case "NONE":
                return NONE;
            case "MD5":
                return MD5;
            // Several methods map to "Scripted"; it is read back as MESSAGE_ID_MD5
            case "SCRIPTED":
                return MESSAGE_ID_MD5;
            case "MD5 PER CUSTODIAN":
            case "MD5_PER_CUSTODIAN":
                return MD5_PER_CUSTODIAN;
            case "MD5 RANKED CUSTODIAN":
            case "MD5_RANKED_CUSTODIAN":
                return MD5_RANKED_CUSTODIAN;
            default:
                return null;
        }
    }
}

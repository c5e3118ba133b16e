/*
 * Picks the custom deduplication key field matching a DeduplicationMethod by constant name.
 */
package com.ralravia.automate.workflow.core.nuix;

import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicationMethod;

public enum CustomDeduplicationField {
    MESSAGE_ID,
    MESSAGE_ID_MD5,
    MESSAGE_ID_MD5_CUSTODIAN,
    MAPI_SEARCH_KEY;

    /**
     * Null input, or any method without a same-named constant here, returns null.
     */
    public static CustomDeduplicationField getFromDeduplicationMethod(DeduplicationMethod deduplicationMethod) {
        if (deduplicationMethod == null) {
            return null;
        }

        switch (deduplicationMethod) {
            case MESSAGE_ID:
                return MESSAGE_ID;
            case MESSAGE_ID_MD5:
                return MESSAGE_ID_MD5;
            case MESSAGE_ID_MD5_CUSTODIAN:
                return MESSAGE_ID_MD5_CUSTODIAN;
            case MAPI_SEARCH_KEY:
                return MAPI_SEARCH_KEY;
            default:
                return null;
        }
    }
}

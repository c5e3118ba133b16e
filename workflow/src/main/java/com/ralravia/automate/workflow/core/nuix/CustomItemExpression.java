/*
 * Supplies the value that groups items for deduplication: for INDIVIDUAL the item's key string,
 * for FAMILY a CustomDeduplicatorByFamily whose equality compares top-level keys. Each family
 * wrapper keeps a reference to this expression and flips deduplicationSecondPhase on it, so all
 * wrappers from one expression share that phase.
 */
package com.ralravia.automate.workflow.core.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicateBy;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.util.Map;

import nuix.Item;
import nuix.ItemExpression;

public class CustomItemExpression implements ItemExpression{
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomItemExpression.class);
    /**
     * Package-private so CustomDeduplicatorByFamily can read and set it; it starts false and only
     * that class switches it on.
     */
    boolean deduplicationSecondPhase = false;
    private DeduplicateBy deduplicateBy;    // Deduplication method: individual or by family
    private Map<String, String> guidToDeduplicationKey;     // Deduplication keys by item GUID
    private CustomDeduplicationField customDeduplicationField; //  Field used as deduplication key

    public CustomItemExpression(DeduplicateBy deduplicateBy, CustomDeduplicationField customDeduplicationField) {
        this.deduplicateBy = deduplicateBy;
        this.customDeduplicationField = customDeduplicationField;
    }

    public Map<String, String> getGuidToDeduplicationKey() {
        return this.guidToDeduplicationKey;
    }

    @Override
    public Object evaluate(Item item) {
        if (this.deduplicateBy == DeduplicateBy.INDIVIDUAL) {
            return ItemsUtils.getItemKeyOrGuid(item, this.customDeduplicationField);

        } else if (this.deduplicateBy == DeduplicateBy.FAMILY) {
            return new CustomDeduplicatorByFamily(item, this, this.customDeduplicationField);
        }

        // Any other DeduplicateBy value, including null, yields null.
        return null;
    }
}

package com.ralravia.automate.workflow.core.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import nuix.Item;

/**
 * Class that stores the criteria for deduplication ignoring family units.
 * Note that is has to be used with an object implementing the ItemExpression class
 * in order to get the deduplication groups.
 * Two CustomDeduplicatorByItem objects are duplicate if they have the same deduplication key.
 */
public class CustomDeduplicatorByItem {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomDeduplicatorByItem.class);
    private String deduplicationKey; // Key read from the item's deduplication field
    private int hashCode;
    private String guid;
    private CustomItemExpression itemExpression;

    public CustomDeduplicatorByItem(Item item, CustomItemExpression itemExpression, CustomDeduplicationField customDeduplicationField) {
        this.itemExpression = itemExpression;
        this.guid = item.getGuid();
        this.deduplicationKey = ItemsUtils.getItemKeyOrGuid(item, customDeduplicationField);
        LOGGER.info("Item " + guid+" "  + " - " + item.getName() + " has key " + deduplicationKey);

        if (this.deduplicationKey == null) {
            this.hashCode = 0;
        } else {
            this.hashCode = this.deduplicationKey.hashCode();
        }
    }

    public String getGuid() {
        return this.guid;
    }

    public String getDeduplicationKey() {
        return this.deduplicationKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomDeduplicatorByItem)) {
            return false;
        }

        CustomDeduplicatorByItem compareTo = (CustomDeduplicatorByItem) o;

        //  Check if the items are the same
        if (this.guid.equals(compareTo.getGuid())) {
            return true;
        }

        //  Check if they are similar
        String compareToDeduplicationKey = compareTo.getDeduplicationKey();
        if ((this.deduplicationKey != null) && (compareToDeduplicationKey != null)) {
            return this.deduplicationKey.equals(compareToDeduplicationKey);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }
}

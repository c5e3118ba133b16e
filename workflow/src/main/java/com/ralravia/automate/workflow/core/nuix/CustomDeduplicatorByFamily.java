package com.ralravia.automate.workflow.core.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import nuix.Item;

/**
 * Class that stores the criteria for deduplication considering family units (all items belonging to the same family).
 * Notice that this class should be used with an object implementing the ItemExpression class
 * to get deduplication groups.
 * Two CustomDeduplicatorByFamily objects are duplicate when their top-level items have the same deduplication key.
 */
public class CustomDeduplicatorByFamily {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomDeduplicatorByFamily.class);
    private final static boolean verbose = false;

    private String topLevelKey;
    private int hashCode;
    private String guid;
    private String topLevelGuid;
    private CustomItemExpression itemExpression;

    public CustomDeduplicatorByFamily(Item item, CustomItemExpression itemExpression, CustomDeduplicationField customDeduplicationField) {
        this.itemExpression = itemExpression;

        //  Determine the top level item
        Item topLevelItem = item.getTopLevelItem();
        // An item with no top-level item is treated as its own top-level item.
        if (topLevelItem == null) {
            topLevelItem = item;
        }

        if (topLevelItem != null) {
            this.topLevelKey = ItemsUtils.getItemKeyOrGuid(topLevelItem, customDeduplicationField);
        }

        this.guid = item.getGuid();
        this.topLevelGuid = topLevelItem.getGuid();

        if (this.topLevelKey == null) {
            this.hashCode = 0;
        } else {
            this.hashCode = this.topLevelKey.hashCode();
        }
    }

    public String getTopLevelGuid() {
        return this.topLevelGuid;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getTopLevelKey() {
        return this.topLevelKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomDeduplicatorByFamily)) {
            return false;
        }

        CustomDeduplicatorByFamily compareTo = (CustomDeduplicatorByFamily) o;

        //  Check if the items are the same; the first such comparison starts the second phase
        if (this.guid.equals(compareTo.getGuid())) {
            if (!this.itemExpression.deduplicationSecondPhase) {
                LOGGER.info("Deduplication reached second phase");
                this.itemExpression.deduplicationSecondPhase = true;
            }
            return true;

        } else {
            // Once that flag is on, different items under the same top-level item are never
            // duplicates, which keeps each family together.
            if (this.itemExpression.deduplicationSecondPhase) {
                //  In the second phase, different items of the same family are never duplicates of each other
                String topLevelItemKey = this.topLevelGuid;
                String compareToTopLevelKey = compareTo.getTopLevelGuid();
                if (topLevelItemKey.equals(compareToTopLevelKey)) {
                    return false;
                }
            }
        }

        //  Check if they are similar
        String compareToKey = compareTo.getTopLevelKey();
        if ((this.topLevelKey != null) && (compareToKey != null)) {
            boolean comparisonResult = this.topLevelKey.equals(compareToKey);
            return comparisonResult;

        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }
}

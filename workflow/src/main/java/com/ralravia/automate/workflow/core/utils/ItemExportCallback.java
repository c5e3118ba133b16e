package com.ralravia.automate.workflow.core.utils;

import nuix.Item;

/**
 * Told by the export consumer threads about each item they have handled.
 */
public interface ItemExportCallback {

    /**
     * @param item the item exported
     * @param failed whether exporting the item failed
     */
    void onItemProcessed(Item item, boolean failed);
}

/*
 * Pairs an item with a status string and an attachment set that starts empty for callers to fill.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import java.util.HashSet;
import java.util.Set;

import nuix.Item;

class ThreadItem {

    private Item item;
    private String status;
    private Set<Item> attachments;

    ThreadItem(Item item, String status){
        this.item = item;
        this.status = status;
        this.attachments = new HashSet<>();
    }

    public Item getItem() {
        return item;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the field itself, not a copy, so items added through it are kept.
     */
    Set<Item> getAttachments() {
        return attachments;
    }
}

/*
 * Declares the derived fields an item wrapper adds to Item, plus getItem for the wrapped item;
 * VirtualFieldsSupport marks such objects so they are not wrapped again.
 */
package com.ralravia.graph.playbook.engine.virtualfields;

import java.util.List;
import java.util.Map;

import nuix.Item;

import org.joda.time.DateTime;

public interface ItemWithVirtualFields extends Item, VirtualFields.VirtualFieldsSupport {

    String getSubject();
    String getAuthor();
    String getMd5();
    List<Map<String, String>> getEntities();
    Map<String, Object> getNormalisedProperties();
    DateTime getFileCreated();
    DateTime getFileAccessed();
    DateTime getFileModified();

    Item getItem();
}

/*
 * Feeds a collection of items to content consumers one at a time, wrapping each in a WrappedItem
 * that knows where to read its text from. The location, field name, metadata item and field-name
 * set are fixed at construction and shared by every wrapper it hands out. Reading of item text is
 * deferred until the consumer calls getContent on a wrapper.
 */
package com.ralravia.automate.workflow.core.execution.genai;

import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import nuix.Item;
import nuix.MetadataItem;

public class ItemSetContentProvider extends ContentProvider {
  private Iterator<Item> iterator;

  private SourceTextLocation contentLocation;

  private String metadataFieldName;

  private int size;

  private Set<String> contentMetadataProfileRubyFieldNames;

  private MetadataItem contentMetadataItem;

  public ItemSetContentProvider(
      Collection<Item> items,
      SourceTextLocation contentLocation,
      String metadataFieldName,
      MetadataItem contentMetadataItem,
      Set<String> contentMetadataProfileRubyFieldNames) {
    // Size is captured once here, so size() reports the total item count, not how many remain
    // after next() calls.
    this.size = items.size();
    this.iterator = items.iterator();
    this.contentLocation = contentLocation;
    this.metadataFieldName = metadataFieldName;
    this.contentMetadataItem = contentMetadataItem;
    this.contentMetadataProfileRubyFieldNames = contentMetadataProfileRubyFieldNames;
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public WrappedItem next() {
    return new WrappedItem(
        iterator.next(),
        contentLocation,
        metadataFieldName,
        contentMetadataItem,
        contentMetadataProfileRubyFieldNames);
  }

  @Override
  public int size() {
    return size;
  }
}

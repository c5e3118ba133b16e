/*
 * Wraps one item so its text can be pulled from a configurable place: the item's body text, a
 * named custom metadata field, or the evaluation of a metadata profile against the item. The
 * choice is made on each getContent call by switching on the stored location, so nothing is read
 * until then. The three sources handle absence differently, so callers must be ready for an empty
 * string or null.
 */
package com.ralravia.automate.workflow.core.execution.genai;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.genai.SourceTextLocation;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;

import java.util.Set;

import nuix.Item;
import nuix.MetadataItem;

public class WrappedItem extends WrappedContent {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WrappedItem.class);

  private Item item;

  private SourceTextLocation contentLocation;

  private String metadataFieldName;

  private Set<String> contentMetadataProfileRubyFieldNames;

  private MetadataItem contentMetadataItem;

  public WrappedItem(
      Item item,
      SourceTextLocation contentLocation,
      String metadataFieldName,
      MetadataItem contentMetadataItem,
      Set<String> contentMetadataProfileRubyFieldNames) {
    this.item = item;
    this.contentLocation = contentLocation;
    this.metadataFieldName = metadataFieldName;
    this.contentMetadataProfileRubyFieldNames = contentMetadataProfileRubyFieldNames;
    this.contentMetadataItem = contentMetadataItem;
  }

  public Item getItem() {
    return item;
  }

  @Override
  public String getContent() {
    // Starts as null so the metadata-profile branch yields null when evaluation throws.
    String bodyText = null;
    // A null contentLocation makes this switch throw NullPointerException before any case runs.
    switch (contentLocation) {
      case TEXT:
        // Missing body text becomes an empty string rather than null.
        if (item.getTextObject().isAvailable()) {
          bodyText = item.getTextObject().toString();
        } else {
          bodyText = "";
        }
        break;
      case CUSTOM_METADATA:
        // Absent field yields null, which lets a caller tell "no such field" apart from an empty
        // TEXT result.
        if (item.getCustomMetadata().containsKey(metadataFieldName)) {
          StringBuilder sb = new StringBuilder();
          ItemsUtils.getItemMetadataFieldToString(
              item, metadataFieldName, "", sb, Long.MAX_VALUE, "");
          bodyText = sb.toString();
        } else {
          bodyText = null;
        }
        break;
      case METADATA_PROFILE_FIELD:
        // Failures are logged with the item's GUID and swallowed, leaving bodyText null instead of
        // aborting the caller's loop.
        try {
          bodyText =
              MetadataItemUtils.evaluate(
                  contentMetadataItem, item, contentMetadataProfileRubyFieldNames);
        } catch (Exception e) {
          LOGGER.error("Error evaluating metadata profile field for item: " + item.getGuid(), e);
        }
        break;
      default:
        // Reached only if a new location constant is added without a matching case here.
        throw new IllegalStateException("Unexpected content location: " + contentLocation);
    }

    return bodyText;
  }
}

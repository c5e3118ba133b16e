// Stand-in for the document engine API (a host program not available here): annotates many items at once.
package nuix.standin;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.ItemEventCallback;

/**
 * Tags, custodians, exclusions and custom metadata for a collection of items; each item is
 * reported to the callback, if any, and the cases of the items are saved once at the end.
 */
public class StandInBulkAnnotater implements BulkAnnotater {

    private void apply(String stage, Collection<Item> items, ItemEventCallback callback, Map<String, Object> details,
                       Consumer<StandInItem> change) throws IOException {
        Map<StandInCase, java.util.List<Item>> byCase = new LinkedHashMap<>();
        int count = 0;
        for (Item item : items) {
            StandInItem standInItem = (StandInItem) item;
            synchronized (standInItem.owner()) {
                change.accept(standInItem);
            }
            byCase.computeIfAbsent(standInItem.owner(), k -> new java.util.ArrayList<>()).add(item);
            count++;
            if (callback != null) {
                callback.itemProcessed(new StandInItemEventInfo(item, stage, count, null));
            }
        }
        for (Map.Entry<StandInCase, java.util.List<Item>> entry : byCase.entrySet()) {
            entry.getKey().recordEvent("annotation", entry.getValue(), details);
            entry.getKey().save();
        }
    }

    private static Map<String, Object> details(String action, String value) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("action", action);
        if (value != null) {
            details.put("value", value);
        }
        return details;
    }

    @Override
    public void addTag(String tag, Collection<Item> items) throws IOException {
        addTag(tag, items, null);
    }

    @Override
    public void addTag(String tag, Collection<Item> items, ItemEventCallback callback) throws IOException {
        apply("tagging", items, callback, details("addTag", tag), item -> {
            item.owner().data.tags.add(tag);
            item.data.tags.add(tag);
        });
    }

    @Override
    public void removeTag(String tag, Collection<Item> items) throws IOException {
        apply("tagging", items, null, details("removeTag", tag), item -> item.data.tags.remove(tag));
    }

    @Override
    public void assignCustodian(String custodian, Collection<Item> items) throws IOException {
        apply("custodian", items, null, details("assignCustodian", custodian), item -> item.data.custodian = custodian);
    }

    @Override
    public void unassignCustodian(Collection<Item> items) throws IOException {
        apply("custodian", items, null, details("unassignCustodian", null), item -> item.data.custodian = null);
    }

    @Override
    public void exclude(String reason, Collection<Item> items) throws IOException {
        exclude(reason, items, null);
    }

    @Override
    public void exclude(String reason, Collection<Item> items, ItemEventCallback callback) throws IOException {
        apply("excluding", items, callback, details("exclude", reason), item -> item.data.exclusion = reason);
    }

    @Override
    public void include(Collection<Item> items) throws IOException {
        apply("including", items, null, details("include", null), item -> item.data.exclusion = null);
    }

    @Override
    public void putCustomMetadata(String fieldName, Object value, Collection<Item> items, ItemEventCallback callback) throws IOException {
        apply("custom-metadata", items, callback, details("putCustomMetadata", fieldName),
                item -> item.data.customMetadata.put(fieldName, TypedValue.of(value)));
    }

    @Override
    public void putCustomMetadata(String fieldName, Object value, Collection<Item> items, String type, String mode, String format,
                                  ItemEventCallback callback) throws IOException {
        // This stub ignores mode and format, which the engine applies when storing the field.
        apply("custom-metadata", items, callback, details("putCustomMetadata", fieldName), item -> {
            StandInCustomMetadataMap map = new StandInCustomMetadataMap(item.owner(), item.data.customMetadata);
            map.typed(fieldName, value, type);
        });
    }

    @Override
    public void removeCustomMetadata(String fieldName, Collection<Item> items, ItemEventCallback callback) throws IOException {
        apply("custom-metadata", items, callback, details("removeCustomMetadata", fieldName),
                item -> item.data.customMetadata.remove(fieldName));
    }
}

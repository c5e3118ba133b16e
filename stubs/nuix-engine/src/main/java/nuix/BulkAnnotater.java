// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;

public interface BulkAnnotater {
    void addTag(String tag, Collection<Item> items) throws IOException;
    void addTag(String tag, Collection<Item> items, ItemEventCallback callback) throws IOException;
    void removeTag(String tag, Collection<Item> items) throws IOException;
    void assignCustodian(String custodian, Collection<Item> items) throws IOException;
    void unassignCustodian(Collection<Item> items) throws IOException;
    void exclude(String reason, Collection<Item> items) throws IOException;
    void exclude(String reason, Collection<Item> items, ItemEventCallback callback) throws IOException;
    void include(Collection<Item> items) throws IOException;
    void putCustomMetadata(String fieldName, Object value, Collection<Item> items, ItemEventCallback callback) throws IOException;
    void putCustomMetadata(String fieldName, Object value, Collection<Item> items, String type, String mode, String format, ItemEventCallback callback) throws IOException;
    void removeCustomMetadata(String fieldName, Collection<Item> items, ItemEventCallback callback) throws IOException;
}

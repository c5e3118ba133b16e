// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.util.Collection;
import java.util.Map;

public interface ItemSet {
    void addItems(Collection<Item> items, Map<?, ?> settings);
    Collection<ItemSetBatch> getBatches();
    Collection<Item> getItems(String batchName);
    String getDescription();
    void setDescription(String description);
    String getGuid();
    String getName();
    Map<String, Object> getSettings();
    void removeItems(Collection<Item> items, Map<String, Object> options);
}

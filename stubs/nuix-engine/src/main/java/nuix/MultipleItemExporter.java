// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface MultipleItemExporter {
    void exportItems(Collection<Item> items, String exportFolder, Map<String, Object> options) throws IOException;
    void whenItemEventOccurs(ItemEventCallback callback);
}

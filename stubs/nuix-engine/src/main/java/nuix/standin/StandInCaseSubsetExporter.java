// Stand-in for the document engine API (a host program not available here): exports items into a new case.
package nuix.standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Item;
import nuix.ItemEventCallback;
import nuix.MultipleItemExporter;

/**
 * Creates a case in the export folder holding copies of the given items, with the items above
 * them so that their paths stay whole.
 */
public class StandInCaseSubsetExporter implements MultipleItemExporter {
    private static final Gson GSON = new Gson();
    private final String user;
    private final List<ItemEventCallback> callbacks = new ArrayList<>();

    StandInCaseSubsetExporter(String user) {
        this.user = user;
    }

    @Override
    public void whenItemEventOccurs(ItemEventCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void exportItems(Collection<Item> items, String exportFolder, Map<String, Object> options) throws IOException {
        Map<String, Object> caseOptions = new LinkedHashMap<>();
        // Only "name" is read in this stub; the engine's exporter also acts on its other options.
        if (options != null && options.get("name") != null) {
            caseOptions.put("name", options.get("name"));
        }
        StandInCase subset = StandInCase.create(new File(exportFolder), caseOptions, user);
        Set<String> copied = new LinkedHashSet<>();
        int count = 0;
        for (Item item : items) {
            for (Item pathItem : item.getPath()) {
                if (copied.add(pathItem.getGuid())) {
                    CaseData.ItemData copy = GSON.fromJson(GSON.toJson(((StandInItem) pathItem).data), CaseData.ItemData.class);
                    subset.addItem(copy);
                }
            }
            count++;
            for (ItemEventCallback callback : callbacks) {
                callback.itemProcessed(new StandInItemEventInfo(item, "exporting", count, null));
            }
        }
        subset.close();
    }
}

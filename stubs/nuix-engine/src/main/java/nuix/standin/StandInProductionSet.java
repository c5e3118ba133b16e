// Stand-in for the document engine API (a host program not available here): a production set, which numbers its items.
package nuix.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.DocumentNumber;
import nuix.Item;
import nuix.ItemEventCallback;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import nuix.profile.ImagingProfile;

/**
 * Items get document numbers in the order they are added, from the numbering options: a prefix
 * and either a "documentId" counter or "box" / "folder" / "page" counters (each with minWidth,
 * from, to and startAt), where a counter that passes its "to" wraps to "from" and carries into
 * the one before it.
 */
public class StandInProductionSet implements ProductionSet {
    private static final String[] LEVELS = {"box", "folder", "page"};

    private final StandInCase nuixCase;
    private final CaseData.ProductionSetData set;

    StandInProductionSet(StandInCase nuixCase, CaseData.ProductionSetData set) {
        this.nuixCase = nuixCase;
        this.set = set;
    }

    @Override
    public void addItems(List<Item> items, Map<String, Object> options) throws IOException {
        if (set.frozen) {
            throw new IOException("Production set " + set.name + " is frozen");
        }
        Object progress = options == null ? null : options.get("progress");
        int stageCount = 0;
        synchronized (nuixCase) {
            for (Item item : items) {
                if (!set.itemGuids.contains(item.getGuid())) {
                    set.itemGuids.add(item.getGuid());
                }
                stageCount++;
                if (progress instanceof ItemEventCallback) {
                    ((ItemEventCallback) progress).itemProcessed(new StandInItemEventInfo(item, "adding", stageCount, null));
                }
            }
        }
        nuixCase.save();
    }

    @Override
    public void delete() {
        synchronized (nuixCase) {
            nuixCase.data.productionSets.remove(set);
        }
        nuixCase.saveQuietly();
    }

    @Override
    public void freeze() throws IOException {
        set.frozen = true;
        nuixCase.save();
    }

    @Override
    public boolean isFrozen() {
        return set.frozen;
    }

    @Override
    public DocumentNumber getFirstDocumentNumber() {
        return set.itemGuids.isEmpty() ? null : numberAt(0);
    }

    @Override
    public DocumentNumber getNextDocumentNumber() {
        return numberAt(set.itemGuids.size());
    }

    @Override
    public String getGuid() {
        return set.guid;
    }

    @Override
    public String getName() {
        return set.name;
    }

    @Override
    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        for (String guid : set.itemGuids) {
            Item item = nuixCase.findItem(guid);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public Map<String, Object> getNumberingOptions() {
        return TypedValue.fromTyped(set.numberingOptions);
    }

    @Override
    public void setNumberingOptions(Map<String, Object> options) {
        set.numberingOptions = TypedValue.toTyped(options);
        nuixCase.saveQuietly();
    }

    @Override
    public List<ProductionSetItem> getProductionSetItems() {
        List<ProductionSetItem> result = new ArrayList<>();
        for (int i = 0; i < set.itemGuids.size(); i++) {
            result.add(itemAt(i));
        }
        return result;
    }

    ProductionSetItem itemAt(int index) {
        String guid = set.itemGuids.get(index);
        DocumentNumber number = numberAt(index);
        return new ProductionSetItem() {
            @Override
            public DocumentNumber getDocumentNumber() {
                return number;
            }

            @Override
            public Item getItem() {
                return nuixCase.findItem(guid);
            }

            @Override
            public String getProductionSetGuid() {
                return set.guid;
            }
        };
    }

    @Override
    public void setImagingProfileObject(ImagingProfile profile) {
        // printed images look the same whatever the imaging profile
    }

    @Override
    public void setProductionProfile(String profileName) {
        set.productionProfile = profileName;
        nuixCase.saveQuietly();
    }

    @Override
    public void setProductionSettingsSource(String source) {
        set.settingsSource = source;
        nuixCase.saveQuietly();
    }

    @Override
    public void setStampingOptions(Map<String, Object> options) {
        set.stampingOptions = TypedValue.toTyped(options);
        nuixCase.saveQuietly();
    }

    private static int intOption(Map<?, ?> options, String key, int fallback) {
        Object value = options == null ? null : options.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? fallback : Integer.parseInt(value.toString());
    }

    /** The document number of the item at the given position in the set. */
    StandInDocumentNumber numberAt(int index) {
        Map<String, Object> options = getNumberingOptions();
        Object prefixOption = options.get("prefix");
        String prefix = prefixOption == null ? "" : prefixOption.toString();
        Object delimiterOption = options.get("delimiter");
        String delimiter = delimiterOption == null ? "" : delimiterOption.toString();
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("PREFIX", prefix);
        List<Map<?, ?>> levels = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String level : LEVELS) {
            if (options.get(level) instanceof Map) {
                levels.add((Map<?, ?>) options.get(level));
                names.add(level.toUpperCase());
            }
        }
        StringBuilder text = new StringBuilder(prefix);
        if (levels.isEmpty()) {
            Map<?, ?> documentId = options.get("documentId") instanceof Map ? (Map<?, ?>) options.get("documentId") : null;
            long number = intOption(documentId, "startAt", 1) + (long) index;
            components.put("DOCUMENT_ID", number);
            text.append(String.format("%0" + intOption(documentId, "minWidth", 7) + "d", number));
            return new StandInDocumentNumber(components, text.toString());
        }
        long[] values = new long[levels.size()];
        long carry = index;
        for (int i = levels.size() - 1; i >= 0; i--) {
            Map<?, ?> level = levels.get(i);
            long from = intOption(level, "from", 1);
            long to = intOption(level, "to", Integer.MAX_VALUE);
            long value = intOption(level, "startAt", (int) from) + carry;
            long range = to - from + 1;
            carry = (value - from) / range;
            values[i] = from + (value - from) % range;
        }
        for (int i = 0; i < levels.size(); i++) {
            components.put(names.get(i), (int) values[i]);
            text.append(delimiter).append(String.format("%0" + intOption(levels.get(i), "minWidth", 1) + "d", values[i]));
        }
        return new StandInDocumentNumber(components, text.toString());
    }

    static final class StandInDocumentNumber implements DocumentNumber {
        private final Map<String, Object> components;
        private final String text;

        StandInDocumentNumber(Map<String, Object> components, String text) {
            this.components = components;
            this.text = text;
        }

        @Override
        public Object getComponent(String name) {
            return components.get(name);
        }

        @Override
        public List<String> getComponentNames() {
            return new ArrayList<>(components.keySet());
        }

        @Override
        public String toString() {
            return text;
        }
    }
}

// Stand-in for the document engine API (a host program not available here): an item set, which sorts items into originals and duplicates.
package nuix.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Item;
import nuix.ItemSet;
import nuix.ItemSetBatch;

import org.joda.time.DateTime;

/**
 * Items are added in batches; an item is an original unless the set already holds an item with
 * the same deduplication key (per the "deduplication" setting: "md5", "md5 per custodian" or none,
 * where every item is an original).
 */
public class StandInItemSet implements ItemSet {
    private final StandInCase nuixCase;
    private final CaseData.ItemSetData set;

    StandInItemSet(StandInCase nuixCase, CaseData.ItemSetData set) {
        this.nuixCase = nuixCase;
        this.set = set;
    }

    private String key(StandInItem item) {
        Object deduplication = TypedValue.fromTyped(set.settings).get("deduplication");
        String method = deduplication == null ? "none" : deduplication.toString().toLowerCase();
        if (method.equals("none") || item.data.md5 == null) {
            return item.data.guid;
        }
        if (method.contains("custodian")) {
            return item.data.md5 + "|" + item.data.custodian;
        }
        return item.data.md5;
    }

    @Override
    public void addItems(Collection<Item> items, Map<?, ?> settings) {
        Object batchName = settings == null ? null : settings.get("batchName");
        synchronized (nuixCase) {
            Set<String> keys = new HashSet<>();
            Set<String> members = new HashSet<>();
            for (CaseData.BatchData batch : set.batches) {
                members.addAll(batch.originals);
                members.addAll(batch.duplicates);
                for (String guid : batch.originals) {
                    StandInItem original = (StandInItem) nuixCase.findItem(guid);
                    if (original != null) {
                        keys.add(key(original));
                    }
                }
            }
            CaseData.BatchData batch = new CaseData.BatchData();
            batch.name = batchName == null ? new DateTime().toString() : batchName.toString();
            batch.created = System.currentTimeMillis();
            for (Item item : items) {
                StandInItem standInItem = (StandInItem) item;
                if (!members.add(standInItem.data.guid)) {
                    continue;
                }
                if (keys.add(key(standInItem))) {
                    batch.originals.add(standInItem.data.guid);
                } else {
                    batch.duplicates.add(standInItem.data.guid);
                }
            }
            set.batches.add(batch);
        }
        nuixCase.saveQuietly();
    }

    @Override
    public void removeItems(Collection<Item> items, Map<String, Object> options) {
        synchronized (nuixCase) {
            for (Item item : items) {
                for (CaseData.BatchData batch : set.batches) {
                    batch.originals.remove(item.getGuid());
                    batch.duplicates.remove(item.getGuid());
                }
            }
        }
        nuixCase.saveQuietly();
    }

    @Override
    public Collection<ItemSetBatch> getBatches() {
        List<ItemSetBatch> batches = new ArrayList<>();
        for (CaseData.BatchData batch : set.batches) {
            batches.add(new ItemSetBatch() {
                @Override
                public DateTime getCreated() {
                    return new DateTime(batch.created);
                }

                @Override
                public ItemSet getItemSet() {
                    return StandInItemSet.this;
                }

                @Override
                public String getName() {
                    return batch.name;
                }
            });
        }
        return batches;
    }

    @Override
    public Collection<Item> getItems(String batchName) {
        List<Item> result = new ArrayList<>();
        for (CaseData.BatchData batch : set.batches) {
            if (batch.name.equals(batchName)) {
                for (String guid : batch.originals) {
                    result.add(nuixCase.findItem(guid));
                }
                for (String guid : batch.duplicates) {
                    result.add(nuixCase.findItem(guid));
                }
            }
        }
        result.removeIf(item -> item == null);
        return result;
    }

    @Override
    public String getDescription() {
        return set.description;
    }

    @Override
    public void setDescription(String description) {
        set.description = description;
        nuixCase.saveQuietly();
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
    public Map<String, Object> getSettings() {
        return TypedValue.fromTyped(set.settings);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemSet && ((StandInItemSet) other).set.guid.equals(set.guid);
    }

    @Override
    public int hashCode() {
        return set.guid.hashCode();
    }
}

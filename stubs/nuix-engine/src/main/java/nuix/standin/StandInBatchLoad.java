// Stand-in for the document engine API (a host program not available here): the record of one processing run.
package nuix.standin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import nuix.BatchLoadDetails;
import nuix.Item;

import org.joda.time.DateTime;

public class StandInBatchLoad implements BatchLoadDetails {
    private final StandInCase nuixCase;
    private final CaseData.BatchLoadData batch;

    StandInBatchLoad(StandInCase nuixCase, CaseData.BatchLoadData batch) {
        this.nuixCase = nuixCase;
        this.batch = batch;
    }

    @Override
    public Map<String, Object> getAdditionalSettings() {
        return TypedValue.fromTyped(batch.additionalSettings);
    }

    @Override
    public String getBatchId() {
        return batch.batchId;
    }

    @Override
    public Map<String, Object> getDataSettings() {
        return TypedValue.fromTyped(batch.dataSettings);
    }

    @Override
    public Set<Item> getItems() {
        Set<Item> items = new LinkedHashSet<>();
        for (String guid : batch.itemGuids) {
            Item item = nuixCase.item(guid);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public DateTime getLoaded() {
        return new DateTime(batch.loaded);
    }

    @Override
    public String getOperatingSystem() {
        // Reports the OS of the running JVM, whatever system the batch was loaded on, unlike the
        // engine, which gives the recorded one.
        return System.getProperty("os.name");
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return TypedValue.fromTyped(batch.parallelSettings);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBatchLoad && ((StandInBatchLoad) other).batch == batch;
    }

    @Override
    public int hashCode() {
        return batch.batchId.hashCode();
    }
}

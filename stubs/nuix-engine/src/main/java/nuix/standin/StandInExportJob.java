// Stand-in for the document engine API (a host program not available here): an export running on its own thread.
package nuix.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventCallback;

/**
 * Exports its items one by one, reporting each to the callbacks (with the failure, if the item
 * could not be exported), then finishes the export as a whole.
 */
abstract class StandInExportJob extends StandInJob implements ExportProcessingJob, Runnable {
    private final List<Item> items;
    private final List<ItemEventCallback> callbacks;
    private volatile String stage = "exporting";
    private volatile long exported;
    private volatile long failed;

    StandInExportJob(List<Item> items, List<ItemEventCallback> callbacks) {
        this.items = items;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** The stage reported while items are worked on ("exporting" if not set). */
    void stage(String name) {
        stage = name;
    }

    void start() {
        thread = new Thread(this, "Stand-in export job " + getJobGuid());
        thread.setDaemon(true);
        thread.start();
    }

    abstract void export(Item item, Map<String, String> row) throws IOException;

    abstract void finishExport(List<Map<String, String>> rows) throws IOException;

    @Override
    public void run() {
        List<Map<String, String>> rows = new ArrayList<>();
        try {
            int count = 0;
            for (Item item : items) {
                checkpoint();
                if (stopped) {
                    break;
                }
                Throwable failure = null;
                Map<String, String> row = new LinkedHashMap<>();
                try {
                    export(item, row);
                    rows.add(row);
                    exported++;
                } catch (IOException | RuntimeException e) {
                    failure = e;
                    failed++;
                }
                count++;
                for (ItemEventCallback callback : callbacks) {
                    callback.itemProcessed(new StandInItemEventInfo(item, stage, count, failure));
                }
            }
            stage = "finishing";
            finishExport(rows);
        } catch (IOException e) {
            failed = items.size() - exported;
        } finally {
            stage = null;
            finish();
        }
    }

    @Override
    public String getCurrentStage() {
        return stage;
    }

    @Override
    public long getCurrentStageExportedItemsCount() {
        return exported;
    }

    @Override
    public long getFailedItemCount() {
        return failed;
    }

    @Override
    public long getTotalItemCount() {
        return items.size();
    }
}

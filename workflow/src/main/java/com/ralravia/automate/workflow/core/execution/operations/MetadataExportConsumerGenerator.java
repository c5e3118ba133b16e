/*
 * Turns queued items into export rows kept in memory. The run loop takes items from a shared deque
 * and renders each item's metadata fields as one CSV or Concordance row. It stores the row in a
 * shared map keyed by item GUID, where another component can pick it up. The map also acts as
 * back-pressure, because the loop pauses while the map holds more than maxGeneratedSize rows.
 * setDoneProducing lets the loop end once the deque is drained, while stopTriggered ends it at the
 * next check without draining.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.ItemExportCallback;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

public class MetadataExportConsumerGenerator implements Runnable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportConsumerGenerator.class);
    /**
     * Shared output that maps each GUID to its finished row text, including the trailing CRLF; an
     * item processed twice keeps only its latest row.
     */
    ConcurrentHashMap<String, String> itemsMetadataRepresentation;
    private BlockingDeque<Item> items;
    private List<MetadataItem> metadata;
    private AtomicInteger itemsGeneratedMetadata;
    private boolean doneProducing = false;
    private int maxGeneratedSize;
    private boolean stopRequested = false;
    private boolean isConcordanceExport = false;
    private Set<String> rubyFieldNames;
    private ItemExportCallback callback;

    public MetadataExportConsumerGenerator(BlockingDeque<Item> items,
            ConcurrentHashMap<String, String> itemsMetadataRepresentation, List<MetadataItem> metadata,
            AtomicInteger itemsGeneratedMetadata, int maxGeneratedSize, boolean isConcordanceExport,
            Set<String> rubyFieldNames, ItemExportCallback callback) {
        this.items = items;
        this.itemsMetadataRepresentation = itemsMetadataRepresentation;
        this.metadata = metadata;
        this.itemsGeneratedMetadata = itemsGeneratedMetadata;
        this.maxGeneratedSize = maxGeneratedSize;
        this.isConcordanceExport = isConcordanceExport;
        this.rubyFieldNames = rubyFieldNames;
        this.callback = callback;
    }

    public void stopTriggered() {
        stopRequested = true;
    }

    @Override
    public void run() {
        LOGGER.info("Starting consumer");
        try {
            while (!doneProducing || items.size() > 0) {
                // The one-second timeout lets the loop recheck the stop and done flags even when
                // no items arrive; null means nothing came in time.
                Item item = items.poll(1, TimeUnit.SECONDS);

                // An item already taken from the deque when a stop is seen is dropped without
                // producing a row.
                if (stopRequested) {
                    return;
                }

                if (item != null) {
                    if (isConcordanceExport) {
                        consumeToConcordance(item);
                    } else {
                        consume(item);
                    }
                }

                // Wait if the map is getting too big
                while (itemsMetadataRepresentation.size() > maxGeneratedSize) {
                    // Sleeps in 100 ms steps until something else removes rows from the map; a
                    // stop also ends this wait.
                    if (stopRequested) {
                        return;
                    }
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedIOException ex) {
            // InterruptedIOException has to be caught before IOException, its superclass. Every
            // catch only logs and ends the thread, and any items still queued are left for other
            // consumers, if there are any.
            LOGGER.info("Metadata export thread interrupted", ex);
            return;
        } catch (IOException e) {
            LOGGER.error("Error writing metadata", e);
            return;
        } catch (InterruptedException ex) {
            LOGGER.info("Metadata export thread interrupted", ex);
            return;
        }
        LOGGER.info("Exiting metadata export thread");
    }

    public void setDoneProducing() {
        doneProducing = true;
    }

    void consume(Item item) throws IOException {
        StringBuilder itemMetadataRepresentation = new StringBuilder();

        boolean firstItem = true;
        for (MetadataItem metadataItem : metadata) {
            String metadataItemRepresentation = null;
            try {
                // A field that fails to evaluate puts the exception message in its cell, so one
                // bad field does not drop the whole row.
                metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
            } catch (Exception e) {
                metadataItemRepresentation = e.getMessage();
            }

            // A comma goes before every field except the first, so N fields give N-1 separators.
            if (firstItem) {
                firstItem = false;
            } else {
                itemMetadataRepresentation.append(",");
            }

            itemMetadataRepresentation.append(FormattingUtils.encodeForCsv(metadataItemRepresentation));
        }
        itemMetadataRepresentation.append("\r\n");
        // The counter and callback run only after the row is in the map.
        itemsMetadataRepresentation.put(item.getGuid(), itemMetadataRepresentation.toString());

        itemsGeneratedMetadata.incrementAndGet();
        callback.onItemProcessed(item, false);
    }

    void consumeToConcordance(Item item) {
        String[] metadataItemRepresentations = metadata.stream().map(metadataItem -> {
            try {
                return MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
            } catch (Exception e) {
                return e.getMessage();
            }
        }).toArray(String[]::new);

        // The whole array of field values is encoded as one row with the shared Concordance
        // encoder, ending in the same CRLF as CSV rows.
        String concordanceRow = FormattingUtils.encodeConcordanceRow(metadataItemRepresentations) + "\r\n";
        itemsMetadataRepresentation.put(item.getGuid(), concordanceRow);

        itemsGeneratedMetadata.incrementAndGet();
        callback.onItemProcessed(item, false);
    }
}

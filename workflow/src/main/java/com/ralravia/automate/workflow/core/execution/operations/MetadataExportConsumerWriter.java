/*
 * Writes export rows straight to a shared Writer. The run loop takes items from a shared deque
 * and, for each item, evaluates every metadata field and encodes the values as one CSV or
 * Concordance row. It then writes the row, increments the shared counter and notifies the
 * callback. setDoneProducing lets the loop finish once the deque is empty, while stopTriggered
 * ends it at the next check. Unlike MetadataExportConsumerGenerator, it has no size limit, because
 * rows are not kept in memory.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.ItemExportCallback;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

public class MetadataExportConsumerWriter implements Runnable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportConsumerWriter.class);
    private BlockingDeque<Item> items;
    /**
     * Every write synchronizes on this object, so consumers that share it write whole rows, in the
     * order they finish.
     */
    private Writer writer;
    private List<MetadataItem> metadata;
    private AtomicInteger itemsGeneratedMetadata;
    private boolean doneProducing = false;
    private boolean stopRequested = false;
    private boolean isConcordanceExport = false;
    private Set<String> rubyFieldNames;
    private ItemExportCallback callback;

    public MetadataExportConsumerWriter(BlockingDeque<Item> items, Writer writer, List<MetadataItem> metadata,
            AtomicInteger itemsGeneratedMetadata, boolean isConcordanceExport, Set<String> rubyFieldNames,
            ItemExportCallback callback) {
        this.items = items;
        this.writer = writer;
        this.metadata = metadata;
        this.itemsGeneratedMetadata = itemsGeneratedMetadata;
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
                // The one-second timeout lets the loop recheck the stop and done flags while the
                // deque is empty.
                Item item = items.poll(1, TimeUnit.SECONDS);

                if (stopRequested) {
                    return;
                }

                // A timed-out poll returns null, and the loop goes round again to recheck the
                // flags.
                if (item == null)
                    continue;

                if (isConcordanceExport) {
                    consumeToConcordance(item);
                } else {
                    consume(item);
                }

            }
        } catch (InterruptedIOException ex) {
            // InterruptedIOException must come before its superclass IOException. Any failure,
            // including a write error, ends only this consumer, and it writes none of the
            // remaining queued items.
            LOGGER.info("Metadata export thread interrupted", ex);
            return;
        } catch (IOException e) {
            LOGGER.error("Error writing metadata", e);
            return;
        } catch (InterruptedException e) {
            LOGGER.info("Metadata export thread interrupted", e);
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
                metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
            } catch (Exception e) {
                // A field that fails to evaluate puts the exception message in its cell instead of
                // dropping the row.
                metadataItemRepresentation = e.getMessage();
            }

            if (firstItem) {
                firstItem = false;
            } else {
                itemMetadataRepresentation.append(",");
            }

            itemMetadataRepresentation.append(FormattingUtils.encodeForCsv(metadataItemRepresentation));
        }
        itemMetadataRepresentation.append("\r\n");
        // Only the write is locked; field evaluation happens outside the lock, so consumers can
        // evaluate items in parallel.
        synchronized (writer) {
            writer.write(itemMetadataRepresentation.toString());
        }

        // The counter and callback follow a completed write, so a failed write leaves both
        // unchanged for that item.
        itemsGeneratedMetadata.incrementAndGet();
        callback.onItemProcessed(item, false);
    }

    void consumeToConcordance(Item item) throws IOException {
        String[] metadataItemRepresentations = metadata.stream().map(metadataItem -> {
            try {
                return MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
            } catch (Exception e) {
                return e.getMessage();
            }
        }).toArray(String[]::new);

        // The field values are encoded together as one Concordance row and end in the same CRLF as
        // CSV rows.
        String concordanceRow = FormattingUtils.encodeConcordanceRow(metadataItemRepresentations) + "\r\n";
        synchronized (writer) {
            writer.write(concordanceRow);
        }

        itemsGeneratedMetadata.incrementAndGet();
        callback.onItemProcessed(item, false);
    }
}

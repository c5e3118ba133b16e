/*
 * Feeds a fixed collection of items, in iteration order, into a deque shared with consumer
 * threads, and pauses while the deque holds more than a pending limit. A stop flag set from
 * another thread, or an interrupt, ends feeding early, and the remaining items are never queued.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.Collection;
import java.util.concurrent.BlockingDeque;

import nuix.Item;

public class MetadataExportProducer implements Runnable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportProducer.class);

    private Collection<Item> items;
    private BlockingDeque<Item> itemsQueue;
    /**
     * The size check allows one item past the limit. With 10000, an add at exactly 10000 waiting
     * items brings the queue to 10001 before the next pause.
     */
    private int maxNumberOfItemsPending;
    /**
     * Set from another thread; volatile so the loop sees the change promptly.
     */
    private volatile boolean stopRequested = false;

    public MetadataExportProducer(Collection<Item> items, BlockingDeque<Item> itemsQueue, int maxNumberOfItemsPending) {
        this.items = items;
        this.itemsQueue = itemsQueue;
        this.maxNumberOfItemsPending = maxNumberOfItemsPending;
    }

    public void stopTriggered() {
        stopRequested = true;
    }

    @Override
    public void run() {
        LOGGER.info("Starting producer");
        // The stop flag is checked before each item and inside every 10 ms pause, so a stop takes
        // effect within about one sleep.
        for (Item item : items) {
            try {
                if (stopRequested) {
                    // exit immediately
                    return;
                }
                // check if we need to take a (short) break, PAUSE
                while (itemsQueue.size() > maxNumberOfItemsPending) {
                    if (stopRequested) {
                        // exit immediately
                        return;
                    }
                    Thread.sleep(10);
                }
                // Throttling comes only from the size loop above; add does not wait for space, and
                // a full bounded deque would throw here.
                itemsQueue.add(item);
            } catch (InterruptedException e) {
                LOGGER.info("Generator thread interrupted", e);
                return;
            }
        }
    }
}

/*
 * Callers flatten source nodes into batches and put them on a bounded queue, and one background
 * thread drains that queue into a MemGraphStore. The thread flushes the store when enough objects
 * have built up or when the queue runs dry. The closed flag is the stop signal shared by both
 * threads. Statements in runBeforeLoad run on the session at construction, before the thread
 * starts. close waits for the queue to empty, stops the thread, flushes the store, then runs
 * runAfterLoad; abort stops the thread without waiting, so queued batches stay unwritten.
 */
package com.ralravia.graph.playbook.loader;

import com.google.common.collect.ImmutableList;
import com.ralravia.graph.playbook.Settings;
import com.ralravia.graph.playbook.engine.entities.Edge;
import com.ralravia.graph.playbook.engine.entities.Node;
import com.ralravia.graph.playbook.engine.entities.SourceNode;
import com.ralravia.graph.playbook.loader.entities.GraphObject;
import com.ralravia.graph.playbook.loader.entities.StoredEdge;
import com.ralravia.graph.playbook.loader.entities.StoredNode;

import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.neo4j.driver.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues graph objects and pushes them to a {@link MemGraphStore} from a background loading thread
 */
public class MemGraphLoader implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(MemGraphLoader.class);
    /**
     * Each element is one batch from a single loadNodes call. Capacity comes from the loader queue
     * size setting, so put blocks producers when the queue is full.
     */
    private final BlockingDeque<List<GraphObject>> pendingObjects;

    private final Session session;

    private final List<String> runBeforeLoad, runAfterLoad;

    private final MemGraphStore store;

    private final Settings settings;

    private final Thread loadingThread;

    /**
     * Set by stopLoadingThread, or by the loop itself after repeated errors; once it is true,
     * loadNodes rejects calls and close returns at once.
     */
    private boolean closed;

    public MemGraphLoader(Session session, Settings settings) {
        this(session, ImmutableList.of(), ImmutableList.of(), new MemGraphStore(session, settings), settings);
    }

    public MemGraphLoader(Session session, List<String> runBeforeLoad, List<String> runAfterLoad,
                          MemGraphStore memGraphStore, Settings settings) {
        this.session = session;
        this.runBeforeLoad = runBeforeLoad;
        this.runAfterLoad = runAfterLoad;
        this.pendingObjects = new LinkedBlockingDeque<>(settings.getLoaderQueueSize());
        this.store = memGraphStore;
        this.settings = settings;

        if (!runBeforeLoad.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Running operations before load:\n{}", runBeforeLoad);
            }
            runBeforeLoad.forEach(session::run);
        }

        // The thread starts in the constructor, so consumption begins immediately and
        // runBeforeLoad has already finished.
        loadingThread = new Thread(this::loadingLoop, settings.getGraphLoaderThreadName());
        loadingThread.start();
    }

    @SneakyThrows
    public void loadNodes(List<SourceNode> sourceNodes) {
        if (closed) {
            throw new IllegalStateException("Loader thread is already closed and can't accept new requests");
        }

        if (sourceNodes.isEmpty()) {
            return;
        }

        ImmutableList.Builder<GraphObject> builder = ImmutableList.builder();

        for (SourceNode source : sourceNodes) {
            builder.add(StoredNode.from(source));

            // Each edge adds both its target node and the edge itself; a target reached from
            // several sources is added repeatedly and collapsed later by the store's index.
            for (Edge edge : source.getEdges()) {
                Node target = edge.getTarget();
                builder.add(StoredNode.from(target));
                builder.add(StoredEdge.from(source, edge));
            }
        }

        // Blocks while the queue is full; @SneakyThrows lets InterruptedException escape
        // unchecked.
        pendingObjects.put(builder.build());
    }

    /**
     * Counts queued batches, not individual graph objects.
     */
    public long getQueueSize() {
        return pendingObjects.size();
    }

    public long getCacheSize() {
        return store.getCacheSize();
    }

    public int getPendingEdgesCount() {
        return store.getPendingEdgesCount();
    }

    public int getPendingNodesCount() {
        return store.getPendingNodesCount();
    }

    public boolean isLoading() {
        return loadingThread.isAlive();
    }

    public int getTotalNodesCommitted() {
        return store.getTotalNodesCommitted();
    }

    public int getTotalEdgesCommitted() {
        return store.getTotalEdgesCommitted();
    }

    public void abort() {
        log.warn("Aborting loading thread.");
        stopLoadingThread();
    }

    private void stopLoadingThread() {
        log.debug("Stopping loading thread");
        try {
            closed = true;
            // Waits up to 60 seconds for the loop to see the flag, then interrupts it so it can
            // leave its sleep.
            loadingThread.join(60000);
            if (loadingThread.isAlive()) {
                loadingThread.interrupt();
            }
        } catch (InterruptedException e) {
            log.error("Interrupted while waiting for loading thread to finish", e);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }

        // Polls every 100 ms until the loop has taken every batch and logs once every 10000 ticks,
        // about every 1000 seconds; an interrupt is only logged and the wait goes on.
        for (int ticker = 0; getQueueSize() > 0; ticker++) {
            if (ticker % 10000 == 0) {
                log.info("Waiting for loading thread to finish. Current queue size: {}", pendingObjects.size());
            }
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                log.error("Interrupted while waiting for loading thread to finish", e);
            }
        }

        // Stopping the thread first means the final flush below picks up whatever the loop pushed
        // but had not flushed.
        stopLoadingThread();
        log.info("Flushing store");
        store.close();

        if (!runAfterLoad.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Running operations after load:\n{}", runAfterLoad);
            }
            // Runs after the final flush has been attempted.
            runAfterLoad.forEach(session::run);
        }
    }

    private void loadingLoop() {
        log.debug("Loading loop started.");
        int numberOfObjects = 0;

        int repeatedErrors = 0;

        while (!closed) {
            // poll does not block, so an empty queue falls through to the idle branch below.
            List<GraphObject> objects = pendingObjects.poll();
            try {
                if (objects == null) {
                    //If there's nothing in the queue, we want to flush the store soon to ensure small batches get committed.
                    if (store.getPendingNodesCount() + store.getPendingEdgesCount() > 0) {
                        store.flush();
                    }
                    try {
                        // This sleep sits inside the outer try, so an interrupt is rethrown,
                        // caught below and counted as an error with no batch.
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    continue;
                }
                store.push(objects);
                numberOfObjects += objects.size();

                // A transaction size of zero or less flushes after every batch. Otherwise batches
                // build up: with size 1000 and batches of 300 objects, the flush comes after the
                // fourth batch, at 1200.
                if (settings.getTransactionSize() <= 0 || numberOfObjects >= settings.getTransactionSize()) {
                    store.flush();
                    numberOfObjects = 0;
                }
                // Only a fully successful iteration resets the error streak.
                repeatedErrors = 0;
            } catch (Throwable t) {
                //After more than 5 repeated errors, we panic and abort
                if (++repeatedErrors > 5) {
                    log.error("It looks like we are in an error loop. Cancelling load.", t);
                    closed = true;
                    throw t;
                }

                if (objects == null) {
                    log.error("Unexpected error in the loading thread", t);
                    continue;
                }

                log.error("{} objects could not be pushed to MemGraph due to an unexpected exception. " +
                        "Labels and IDs follow.", objects.size(), t);
                // The failed batch is not requeued; its objects are only logged here.
                for (GraphObject object : objects) {

                    if (object instanceof StoredNode) {
                        log.error("Couldn't load: {}:{}", object.getLabel(), ((StoredNode) object).getId());
                    } else if (object instanceof StoredEdge) {
                        StoredEdge e = (StoredEdge) object;
                        log.error("Couldn't load: {}:{}={}=>{}:{}", e.getSourceLabel(), e.getSourceId(), e.getLabel(), e.getTargetLabel(), e.getTargetId());
                    }
                }
            }
        }
        closed = true;
        log.info("Leaving the loading loop");
    }
}

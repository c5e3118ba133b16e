package com.ralravia.graph.playbook.engine;

import lombok.Value;

/**
 * A snapshot of a GraphEngine run: queue sizes, item counts and the nodes and edges committed.
 */
@Value
public class EngineStats {
    /** Items waiting for a producer thread. */
    long rulesQueueSize;
    /** Batches waiting for the graph loader. */
    long memgraphQueueSize;
    boolean loading;
    long cacheSize;
    int itemsProcessed;
    int itemsFailed;
    int totalItems;
    /**
     * Nodes and edges committed so far. The pending counts below are reported separately from
     * these.
     */
    int totalNodes;
    int totalEdges;
    int pendingEdges;
    int pendingNodes;
}

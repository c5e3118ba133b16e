package com.ralravia.graph.playbook.engine;

import com.ralravia.graph.playbook.engine.entities.SourceNode;

import java.util.List;

import nuix.Item;

/**
 * Told about each item a GraphEngine processes: before the rules run, after its nodes were handed
 * to the loader, or when processing it failed. Every method does nothing unless overridden.
 */
public interface ProcessingCallback {

    /**
     * Called before the rules run, with the context the item's expressions will be evaluated
     * against.
     */
    default void beforeItemProcessed(Item item, ExecutionContext context) {
    }

    default void afterItemProcessed(Item item, ExecutionContext context, List<SourceNode> nodes) {
    }

    /**
     * Called for an item whose processing failed.
     */
    default void itemException(Item item, ExecutionContext context, Exception e) {
    }

    /** The callback that ignores everything. */
    enum NoOp implements ProcessingCallback {
        /**
         * A single-constant enum, so the no-op callback is one shared instance.
         */
        INSTANCE
    }
}

package com.ralravia.graph.playbook;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Tuning of a GraphEngine run: thread and queue sizes, transaction size, timeouts and the
 * thresholds (in milliseconds) above which slow expressions and rules are logged.
 */
@Getter
@Builder
@ToString
public class Settings {
    /**
     * Defaults to one producer thread per processor the JVM reports at the moment the settings are
     * built.
     */
    @Builder.Default
    private final int producerThreads = Runtime.getRuntime().availableProcessors();
    /** Batches of nodes the loader holds before producers block. */
    @Builder.Default
    private final int loaderQueueSize = 100;
    /** Objects pushed to the store before a commit. */
    @Builder.Default
    private final int transactionSize = 1000;
    /** Items waiting for a producer thread before the caller blocks. */
    @Builder.Default
    private final int incomingQueueSize = 1000;
    /** Rounds of waiting, of max(timeout / 10, 1) minutes each, for the rules to finish on close. */
    @Builder.Default
    private final int rulesExecutionTimeout = 30;
    @Builder.Default
    private final int committedOperationsCacheSize = 100000;
    /**
     * The three warning thresholds are in milliseconds, and only work taking strictly longer than
     * one is logged. This one applies to each expression.
     */
    @Builder.Default
    private final int expressionWarningThreshold = 1000;
    /**
     * Applies to each rule separately.
     */
    @Builder.Default
    private final int ruleWarningThreshold = 5000;
    /**
     * Applies to the whole list of rules run for one context.
     */
    @Builder.Default
    private final int rulesWarningThreshold = 10000;
    /** Turns off the cache of compiled expressions. */
    @Builder.Default
    private final boolean disableContextCache = false;
    @Builder.Default
    private final int heartbeatCallbackRate = 1000;
    @Builder.Default
    private final String rulesExecutorThreadGroupName = "playbook-rules";
    @Builder.Default
    private final String graphLoaderThreadName = "playbook-graph-loader";
}

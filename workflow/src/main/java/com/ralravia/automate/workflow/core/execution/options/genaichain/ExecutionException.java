package com.ralravia.automate.workflow.core.execution.options.genaichain;

/**
 * Raised when a chain cannot be run for an item; the cause holds the original failure.
 */
public class ExecutionException extends Exception {
    /**
     * The cause is kept so callers can log or unwrap the failure that stopped the chain.
     */
    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}

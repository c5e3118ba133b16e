package com.ralravia.automate.workflow.core.utils.purview;

/**
 * Throw when an error occurs related to Purview operations
 */
public class PurviewOperationException extends RuntimeException {

    /**
     * Unchecked, so Purview failures can propagate without being declared on each method
     * signature.
     */
    public PurviewOperationException() {
        super();
    }

    public PurviewOperationException(String message) {
        super(message);
    }
}

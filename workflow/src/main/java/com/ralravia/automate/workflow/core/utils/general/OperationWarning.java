package com.ralravia.automate.workflow.core.utils.general;

/**
 * Exception signalling a warning raised by an operation.
 */
public class OperationWarning extends RuntimeException {

    /**
     * Unchecked, so it can be thrown from operation code without declaring it.
     */
    public OperationWarning(String message) {
        super(message);
    }
}

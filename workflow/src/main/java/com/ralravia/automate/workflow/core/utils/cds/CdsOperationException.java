/*
 * Unchecked exception for failed operations, thrown with or without a message.
 */
package com.ralravia.automate.workflow.core.utils.cds;

public class CdsOperationException extends RuntimeException {
    public CdsOperationException() {
    }

    public CdsOperationException(String message) {
        super(message);
    }
}

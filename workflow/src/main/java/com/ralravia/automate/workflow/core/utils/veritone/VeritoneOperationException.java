package com.ralravia.automate.workflow.core.utils.veritone;

/**
 * Exception class to represent any error handling Veritone operations.
 */
public class VeritoneOperationException extends RuntimeException {

    /**
     * Constructs an exception with no message.
     */
    public VeritoneOperationException() {
        // Used for failures that are not I/O, such as a job ending in a state other than complete.
        super();
    }

    /**
     * Constructs an exception with the given message.
     *
     * @param message The message describing the issue.
     */
    public VeritoneOperationException(final String message) {
        // Unchecked, so callers of the polling methods do not have to declare it.
        super(message);
    }
}

package com.ralravia.automate.utils.api.script;

import java.io.IOException;

/**
 * An IOException, so callers that already handle I/O failures also catch REST failures.
 */
public class
RestException extends IOException {
    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public RestException(String message) {
        super(message);
    }

    public RestException(Throwable t) {
        super(t);
    }

    /**
     * Prints the bare message without the class name. A cause-only instance prints the cause's
     * toString.
     */
    @Override
    public String toString() {
        return getMessage();
    }
}

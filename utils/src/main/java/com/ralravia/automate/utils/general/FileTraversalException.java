package com.ralravia.automate.utils.general;

import java.io.IOException;

/**
 * Exception thrown when file traversal encounters an error.
 */
public class FileTraversalException extends IOException {

    /**
     * Constructs a new FileTraversalException with the specified message.
     *
     * @param message the detail message
     */
    public FileTraversalException(String message) {
        // Subclassing IOException lets callers that already handle I/O failures catch traversal
        // errors too.
        super(message);
    }

}

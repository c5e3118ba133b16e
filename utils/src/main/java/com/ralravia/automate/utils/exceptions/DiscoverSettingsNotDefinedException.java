/*
 * IOException subtype that keeps its message in a private field.
 */
package com.ralravia.automate.utils.exceptions;

import java.io.IOException;

public class DiscoverSettingsNotDefinedException extends IOException {

    private String message;

    public DiscoverSettingsNotDefinedException(String message) {
        this.message = message;
    }

    /**
     * Overridden because the constructor never passes the message up to IOException.
     */
    public String getMessage() {
        return message;
    }
}

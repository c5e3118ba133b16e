/*
 * Checked exception whose getMessage returns its own field rather than the Throwable detail
 * message.
 */
package com.ralravia.automate.utils.exceptions;

public class MissingScriptsPermissionException extends Exception{

    private String message;

    public String getMessage() {
        return this.message;
    }
}

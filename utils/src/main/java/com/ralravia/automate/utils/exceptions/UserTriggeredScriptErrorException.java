/*
 * Unchecked exception built from a message, so callers need not declare it.
 */
package com.ralravia.automate.utils.exceptions;

public class UserTriggeredScriptErrorException extends RuntimeException {
    public UserTriggeredScriptErrorException(String message){
        super(message);
    }
}

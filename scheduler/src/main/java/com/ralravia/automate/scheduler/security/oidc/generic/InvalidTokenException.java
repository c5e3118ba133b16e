/*
 * Unchecked exception, a subclass of IllegalArgumentException, thrown when a token or user-info
 * map lacks a configured claim.
 */
package com.ralravia.automate.scheduler.security.oidc.generic;

public class InvalidTokenException extends IllegalArgumentException {

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(Throwable cause) {
        super(cause);
    }
}

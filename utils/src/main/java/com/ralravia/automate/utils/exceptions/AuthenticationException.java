package com.ralravia.automate.utils.exceptions;

/**
 * A failed sign-in, with the message to show the user; it is an authentication failure to the
 * Dropwizard authenticators too.
 */
public class AuthenticationException extends io.dropwizard.auth.AuthenticationException {

    public AuthenticationException(String message) {
        super(message);
    }

    /**
     * The message then comes from the cause's toString, as Throwable builds it, or is null for a
     * null cause.
     */
    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}

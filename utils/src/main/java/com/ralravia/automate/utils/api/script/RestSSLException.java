/*
 * A RestException subtype for SSL-related REST failures, which callers can catch apart from other
 * RestExceptions.
 */
package com.ralravia.automate.utils.api.script;

public class RestSSLException extends RestException{
    public RestSSLException(String message) {
        super(message);
    }

    public RestSSLException(Throwable t){
        super(t);
    }
}

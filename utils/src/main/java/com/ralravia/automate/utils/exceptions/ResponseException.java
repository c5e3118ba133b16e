package com.ralravia.automate.utils.exceptions;

import javax.ws.rs.core.Response;

/**
 * Carries a ready JAX-RS error response up to the resource method that returns it.
 */
public class ResponseException extends Exception {
    private final Response response;

    /**
     * A checked exception, so each method on the way up must declare or handle it.
     */
    public ResponseException(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}

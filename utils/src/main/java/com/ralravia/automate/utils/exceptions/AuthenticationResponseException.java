/*
 * Checked exception wrapping a JAX-RS Response that getResponse returns unchanged; it sets no
 * detail message.
 */
package com.ralravia.automate.utils.exceptions;

import javax.ws.rs.core.Response;

public class AuthenticationResponseException extends Exception{
    private Response r;

    public AuthenticationResponseException(Response r) {
        this.r = r;
    }

    public Response getResponse() {
        return r;
    }
}

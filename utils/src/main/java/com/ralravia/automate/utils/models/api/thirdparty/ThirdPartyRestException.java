package com.ralravia.automate.utils.models.api.thirdparty;

import java.io.IOException;

/**
 * Thrown when a third-party REST request fails: the message, the HTTP status (0 when there was no
 * response) and the response body (null when there was none).
 */
public class ThirdPartyRestException extends IOException {
    private final int status;
    private final String response;

    /**
     * For failures with no response at all; status stays 0 and the response body stays null.
     */
    public ThirdPartyRestException(String message) {
        this(message, 0, null);
    }

    /**
     * Keeps the HTTP status but no body, so getResponse returns null.
     */
    public ThirdPartyRestException(String message, int status) {
        this(message, status, null);
    }

    public ThirdPartyRestException(String message, int status, String response) {
        super(message);
        this.status = status;
        this.response = response;
    }

    public int getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }
}

package com.ralravia.automate.utils.ecc.responses;

/**
 * Error body returned by the ECC API.
 */
public class EccError {
    /**
     * Null until set, so callers have to allow for an error body with no message.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

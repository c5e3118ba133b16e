package com.ralravia.automate.utils.api.health;

import javax.ws.rs.core.Response;

/**
 * An application's health: a message and the HTTP status that reports it.
 */
public class HealthInfo {
    private final String message;
    private final Response.StatusType statusType;

    /**
     * Both values are stored as given, with no null check, and neither can change afterwards.
     */
    public HealthInfo(String message, Response.StatusType statusType) {
        this.message = message;
        this.statusType = statusType;
    }

    public String getMessage() {
        return message;
    }

    public Response.StatusType getStatusType() {
        return statusType;
    }
}

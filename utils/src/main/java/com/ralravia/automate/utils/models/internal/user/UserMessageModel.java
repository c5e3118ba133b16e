package com.ralravia.automate.utils.models.internal.user;

import java.io.Serializable;

/**
 * Error body of the user management service: the message to show the user.
 */
public class UserMessageModel implements Serializable {
    private String userMessage;

    /**
     * Null when the service sends no message; nothing here supplies a default text.
     */
    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}

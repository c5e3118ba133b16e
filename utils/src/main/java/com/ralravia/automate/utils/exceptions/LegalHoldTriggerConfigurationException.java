package com.ralravia.automate.utils.exceptions;

/**
 * A legal hold trigger that could not start its job: the message is for the log, the localized
 * message for the user.
 */
public class LegalHoldTriggerConfigurationException extends RuntimeException {
    private final String localizedMessage;

    public LegalHoldTriggerConfigurationException(String message, String localizedMessage) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    @Override
    public String getLocalizedMessage() {
        // Returns the text meant for the user, not getMessage; a null localized message gives null
        // here.
        return localizedMessage;
    }
}

/*
 * Checked exception extending IOException that carries only a message string.
 */
package com.ralravia.automate.utils.models.api.schedule;

import java.io.IOException;

public class WebhookSignatureException extends IOException{
    public WebhookSignatureException(final String message) {
        super(message);
    }
}

/*
 * The two notification rule kinds; setDefaults falls back to WEBHOOK.
 */
package com.ralravia.automate.utils.models.api.notificationrule;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RuleType {
    @JsonProperty EMAIL_SMTP,
    @JsonProperty WEBHOOK
}

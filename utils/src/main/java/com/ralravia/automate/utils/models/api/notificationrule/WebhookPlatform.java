/*
 * Chat platforms a webhook rule can target, serialized by constant name.
 */
package com.ralravia.automate.utils.models.api.notificationrule;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum WebhookPlatform {
    @JsonProperty SLACK,
    @JsonProperty MICROSOFT_TEAMS,
    @JsonProperty DISCORD
}

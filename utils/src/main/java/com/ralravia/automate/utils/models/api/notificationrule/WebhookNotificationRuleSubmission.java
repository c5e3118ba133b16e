/*
 * Submission form of a webhook rule: the shared submission fields plus the same URL and platform
 * properties that WebhookNotificationRule holds.
 */
package com.ralravia.automate.utils.models.api.notificationrule;

import io.swagger.v3.oas.annotations.media.Schema;

public class WebhookNotificationRuleSubmission extends NotificationRuleSubmission {
    @Schema(description = "Webhook URL", example = "https://notifications.local/webhook?id=12")
    private String url;

    @Schema(description = "Webhook Platform")
    private WebhookPlatform  webhookPlatform;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public WebhookPlatform getWebhookPlatform() {
        return webhookPlatform;
    }

    public void setWebhookPlatform(WebhookPlatform webhookPlatform) {
        this.webhookPlatform = webhookPlatform;
    }
}

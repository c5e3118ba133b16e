/*
 * Adds a target URL and a chat platform to the shared notification rule. toString labels it
 * "webhookRule <name> (x)", where x is FormattingUtils.getShortId applied to the id with 8. It
 * falls back to "(N/A)" if that call throws, so the label is still built.
 */
package com.ralravia.automate.utils.models.api.notificationrule;

import com.ralravia.automate.utils.general.FormattingUtils;

import io.swagger.v3.oas.annotations.media.Schema;

public class WebhookNotificationRule extends NotificationRule {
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

    @Override
    public String toString(){
        try{
            return "webhookRule "+getName()+" ("+FormattingUtils.getShortId(getId(),8)+")";
        } catch (Exception e){
            return "webhookRule "+getName()+" (N/A)";
        }
    }
}

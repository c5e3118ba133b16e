package com.ralravia.automate.utils.models.api.notificationrule;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Submission form of an email rule; fields match EmailNotificationRule apart from id, status and
 * the email counter.
 */
public class EmailNotificationRuleSubmission extends NotificationRuleSubmission {
    /**
     * Points to an SMTP service by id instead of holding server settings, as the deprecated rule
     * does.
     */
    @Schema(description = "SMTP Service ID", example = "11111111-1111-1111-1111-111111111111")
    private String smtpServiceId;
    /**
     * to and cc are single strings; nothing here splits or checks the addresses in them.
     */
    @Schema(description = "Email To", example = "jsmith@example.com")
    private String to;
    @Schema(description = "Email CC", example = "jsmith@example.com")
    private String cc;
    @Schema(description = "Is the Message in HTML Format?", example = "true")
    private Boolean htmlFormat;

    public String getSmtpServiceId() {
        return smtpServiceId;
    }

    public void setSmtpServiceId(String smtpServiceId) {
        this.smtpServiceId = smtpServiceId;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public Boolean getHtmlFormat() {
        return htmlFormat;
    }

    public void setHtmlFormat(Boolean htmlFormat) {
        this.htmlFormat = htmlFormat;
    }
}

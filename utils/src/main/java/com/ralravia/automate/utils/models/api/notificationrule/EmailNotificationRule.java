/*
 * Extends the shared notification rule with the settings for sending by SMTP email: which SMTP
 * service to use, the To and CC addresses, whether the body is HTML, and an SmtpEmailCounter
 * object. All of these are plain properties with getters and setters. toString builds a readable
 * label from the inherited name and id.
 */
package com.ralravia.automate.utils.models.api.notificationrule;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmailCounter;

import io.swagger.v3.oas.annotations.media.Schema;

public class EmailNotificationRule extends NotificationRule {
    @Schema(description = "SMTP Service ID", example = "11111111-1111-1111-1111-111111111111")
    private String smtpServiceId;

    @Schema(description = "Email To", example = "jsmith@example.com")
    private String to;

    @Schema(description = "Email CC", example = "jsmith@example.com")
    private String cc;

    @Schema(description = "Is the Message in HTML Format?", example = "true")
    private Boolean htmlFormat;

    /**
     * Unlike the other fields it has no Schema annotation, so it gets no description in the
     * generated API docs.
     */
    private SmtpEmailCounter emailCounter;

    /**
     * For a rule named "Notify submitters" this gives "emailNotificationRule Notify submitters
     * (x)", where x is what FormattingUtils.getShortId returns for the id with length 8. If that
     * call throws for any reason, the label ends in "(N/A)" instead, so the exception never
     * escapes toString. A null name prints as "null".
     */
    @Override
    public String toString(){
        try{
            return "emailNotificationRule "+getName()+" ("+FormattingUtils.getShortId(getId(),8)+")";
        } catch (Exception e){
            return "emailNotificationRule "+getName()+" (N/A)";
        }
    }

    public String getSmtpServiceId() {
        return smtpServiceId;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public Boolean getHtmlFormat() {
        return htmlFormat;
    }

    public SmtpEmailCounter getEmailCounter(){
        return emailCounter;
    }

    public void setSmtpServiceId(String smtpServiceId) {
        this.smtpServiceId = smtpServiceId;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setHtmlFormat(Boolean htmlFormat) {
        this.htmlFormat = htmlFormat;
    }

    public void setEmailCounter(SmtpEmailCounter emailCounter) {
        this.emailCounter = emailCounter;
    }
}

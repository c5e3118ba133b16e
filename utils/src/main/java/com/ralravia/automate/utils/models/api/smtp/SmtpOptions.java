/*
 * Base selection of emails by initiator id and SMTP service id, shared by export and action
 * requests. normalize reconciles the service id with the one its initiator uses.
 */
package com.ralravia.automate.utils.models.api.smtp;

import io.swagger.v3.oas.annotations.media.Schema;

public class SmtpOptions
{
    @Schema(description = "Initiator ID", example = "11111111-1111-1111-1111-111111111111")
    private String initiatorId;
    @Schema(description = "SMTP Service ID", example = "11111111-1111-1111-1111-111111111111")
    private String smtpServiceId; // Smtp server id

    // Aligns smtpServiceId with the given id; leaves it unset when only an initiatorId was given
    public void normalize(String initiatorSmtpServiceId){
        // Traces: with no service id and a blank initiator id, the given id is taken. With no
        // service id and initiator "h1", the service id stays null. A service id "a" given "b"
        // becomes "b", and given null it becomes null.
        if(this.smtpServiceId == null){
            if(this.initiatorId == null || this.initiatorId.trim().isEmpty()) {
                this.smtpServiceId = initiatorSmtpServiceId;
            }
        } else if(!this.smtpServiceId.equals(initiatorSmtpServiceId)) {
            this.smtpServiceId = initiatorSmtpServiceId;
        }
    }

    public String getInitiatorId() { return this.initiatorId; }

    public String getSmtpServiceId() {
        return this.smtpServiceId;
    }

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public void setSmtpServiceId(String smtpServiceId) {
        this.smtpServiceId = smtpServiceId;
    }
}

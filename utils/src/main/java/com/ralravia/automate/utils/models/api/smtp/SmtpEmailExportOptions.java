/*
 * Filter for exporting emails. It adds a time window in epoch milliseconds and a set of email
 * states to the initiator and SMTP service selection inherited from SmtpOptions. All fields are
 * plain nullable values.
 */
package com.ralravia.automate.utils.models.api.smtp;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

public class SmtpEmailExportOptions extends SmtpOptions
{
    @Schema(description = "Emails Sent After Date (Epoch)", example = "1641034800000")
    private Long afterDate;
    @Schema(description = "Emails Sent Before Date (Epoch)", example = "1641034800000")
    private Long beforeDate;
    @Schema(description = "Email Stats")
    private Set<EmailState> states;

    public Long getAfterDate() {
        return this.afterDate;
    }

    public Long getBeforeDate() {
        return this.beforeDate;
    }

    public Set<EmailState> getStates() { return this.states; }

    public void setAfterDate(Long afterDate) {
        this.afterDate = afterDate;
    }

    public void setBeforeDate(Long beforeDate) {
        this.beforeDate = beforeDate;
    }

    public void setStates(Set<EmailState> states) { this.states = states; }
}

/*
 * Models a custodian as a data source container with an email, a UPN and an acknowledgement time
 * stored as epoch milliseconds. That time can be set as a number through setAcknowledgeDate, or as
 * a date-time string through setAcknowledgedDateTime, which converts it with the inherited
 * parseDateTime. Both setters write the same field, so the later call wins.
 */
package com.ralravia.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

public class Custodian extends DataSourceContainer {
    @Schema(description = "Email", example = "jsmith@example.com")
    private String email;

    @Schema(description = "UPN", example = "jsmith@example.com")
    private String upn;

    @Schema(description = "Acknowledged Date (Epoch)", example = "1641034800000")
    private Long acknowledgeDate;

    public void setAcknowledgedDateTime(String acknowledgedDateTime) {
        this.acknowledgeDate = parseDateTime(acknowledgedDateTime);
    }

    @Override
    public String toString() {
        return email + " {" +
                "id='" + id + '\'' +
                ", displayName='" + displayName + '\'' +
                '}';
    }

    public String getEmail() {
        return email;
    }

    public String getUpn() {
        return upn;
    }

    public Long getAcknowledgeDate() {
        return acknowledgeDate;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUpn(String upn) {
        this.upn = upn;
    }

    public void setAcknowledgeDate(Long acknowledgeDate) {
        this.acknowledgeDate = acknowledgeDate;
    }
}

/*
 * Models an eDiscovery case with its external ID, its status, and who closed it and when. The
 * closer arrives as raw JSON and is turned into an identity set and a username by the inherited
 * parse helpers. The closed time can be given either as epoch milliseconds or as a date-time
 * string.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphIdentitySet;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCase extends EDiscoveryObject {

    @Schema(description = "External ID", example = "11111111-1111-1111-1111-111111111111")
    private String externalId;

    @Schema(description = "eDiscovery Case Status", example = "Active")
    private EDiscoveryCaseStatus status;

    @Schema(description = "Closed By", example = "{\n" +
            "        \"application\": null,\n" +
            "        \"user\": {\n" +
            "            \"id\": \"c25c3914-f9f7-43ee-9cba-a25377e0cec6\",\n" +
            "            \"displayName\": null,\n" +
            "            \"userPrincipalName\": \"c25c3914-f9f7-43ee-9cba-a25377e0cec6\"\n" +
            "        }\n" +
            "    }"
    )
    private MicrosoftGraphIdentitySet closedBy;
    /**
     * Has no setter of its own and is filled only as a by-product of setClosedBy.
     */
    private String closedByUsername;

    @Schema(description = "Closed Date (Epoch)", example = "1641034800000")
    private Long closedDate;

    // Region: Gets & Sets

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public EDiscoveryCaseStatus getStatus() {
        return status;
    }

    public void setStatus(EDiscoveryCaseStatus status) {
        this.status = status;
    }

    public MicrosoftGraphIdentitySet getClosedBy() {
        return closedBy;
    }

    /**
     * Takes the raw JsonNode so that the inherited parser handles the identity set's shape. The
     * username is derived from the parsed set, so the two assignments must stay in this order.
     * Calling this again replaces both values.
     */
    @JsonSetter
    public void setClosedBy(JsonNode jsonNode) {
        this.closedBy = parseUserIdentitySet(jsonNode);
        this.closedByUsername = parseUsername(this.closedBy);
    }

    public String getClosedByUsername() {
        return closedByUsername;
    }

    public Long getClosedDate() {
        return closedDate;
    }

    public void setClosedDate(Long closedDate) {
        this.closedDate = closedDate;
    }

    /**
     * Writes the same field as setClosedDate after converting the string with parseDateTime, so
     * whichever setter runs last decides the value.
     */
    public void setClosedDatetime(String closedDatetime) {
        this.closedDate = parseDateTime(closedDatetime);
    }
}

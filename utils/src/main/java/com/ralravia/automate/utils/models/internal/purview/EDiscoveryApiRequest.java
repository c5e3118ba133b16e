/*
 * Carries the case, review set and custodian IDs that identify the target of an eDiscovery API
 * request. Each ID is a plain string and null until set, with no checks on its format or on which
 * combination is present.
 */
package com.ralravia.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryApiRequest {


    @Schema(description = "eDiscovery API Request Case ID")
    private String caseId;

    @Schema(description = "eDiscovery API Request Review Set ID")
    private String reviewSetId;

    @Schema(description = "eDiscovery API Request Custodian ID")
    private String custodianId;

    // Region: Gets & Sets

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getReviewSetId() {
        return reviewSetId;
    }

    public void setReviewSetId(String reviewSetId) {
        this.reviewSetId = reviewSetId;
    }

    public String getCustodianId() {
        return custodianId;
    }

    public void setCustodianId(String custodianId) {
        this.custodianId = custodianId;
    }
}

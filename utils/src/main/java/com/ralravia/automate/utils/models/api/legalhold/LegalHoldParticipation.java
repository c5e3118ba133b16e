/*
 * Holds one user's membership in a legal hold: the hold and user IDs, whether the user is an
 * administrator or a custodian, the custodian's progress state, and the epoch timestamps for when
 * the hold was issued and released. The role-based constructor gives custodians a starting state.
 * The clone method gives a field-by-field copy that can be changed without touching the original.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

public class LegalHoldParticipation implements Cloneable {
    @Schema(description = "Legal Hold ID", example = "11111111-1111-1111-1111-111111111111")
    private String legalHoldId;
    @Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
    @Schema(description = "User Role")
    private LegalHoldRole role;
    @Schema(description = "Custodian State")
    private CustodianState custodianState;
    @Schema(description = "Hold Issued Date (Epoch)", example = "1641034800000")
    private Long holdIssuedDate;
    @Schema(description = "Hold Released Date (Epoch)", example = "1641034800001")
    private Long holdReleasedDate;

    public LegalHoldParticipation() { }

    /**
     * Only the CUSTODIAN role gets a starting DRAFT state; an ADMINISTRATOR or null role leaves
     * custodianState null until the setter is called.
     */
    public LegalHoldParticipation(String legalHoldId, String userId, LegalHoldRole role) {
        this.legalHoldId = legalHoldId;
        this.userId = userId;
        this.role = role;
        if (LegalHoldRole.CUSTODIAN == role) {
            this.custodianState = CustodianState.DRAFT;
        }
    }

    /**
     * The copy is shallow, but every field is a String, an enum or a Long, and none of these can
     * be changed in place, so the copy and the original stay independent. The catch branch cannot
     * run, because the class implements Cloneable.
     */
    @Override
    public LegalHoldParticipation clone() {
        try {
            return (LegalHoldParticipation) super.clone();
        } catch(CloneNotSupportedException e) {
            return null;
        }
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public LegalHoldRole getRole() {
        return role;
    }

    public void setRole(LegalHoldRole role) {
        this.role = role;
    }

    public CustodianState getCustodianState() {
        return custodianState;
    }

    public void setCustodianState(CustodianState custodianState) {
        this.custodianState = custodianState;
    }

    public Long getHoldIssuedDate() {
        return holdIssuedDate;
    }

    public void setHoldIssuedDate(Long holdIssuedDate) {
        this.holdIssuedDate = holdIssuedDate;
    }

    public Long getHoldReleasedDate() {
        return holdReleasedDate;
    }

    public void setHoldReleasedDate(Long holdReleasedDate) {
        this.holdReleasedDate = holdReleasedDate;
    }
}

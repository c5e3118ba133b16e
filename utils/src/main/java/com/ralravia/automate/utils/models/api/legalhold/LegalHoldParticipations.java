/*
 * Wraps a list of legal hold participations so the list can be passed or returned as one object.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class LegalHoldParticipations {
    @Schema(description = "Legal Hold Participations")
    private List<LegalHoldParticipation> participations;

    public LegalHoldParticipations() { }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getParticipations.
     */
    public LegalHoldParticipations(List<LegalHoldParticipation> participations) {
        this.participations = participations;
    }

    public List<LegalHoldParticipation> getParticipations() {
        return participations;
    }

    public void setParticipations(List<LegalHoldParticipation> participations) {
        this.participations = participations;
    }
}

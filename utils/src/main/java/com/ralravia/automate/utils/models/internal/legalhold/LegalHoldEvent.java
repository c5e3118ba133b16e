/*
 * Enumerates the legal hold lifecycle events: a hold being created, activated and released, and
 * custodians being issued a hold or a release.
 */
package com.ralravia.automate.utils.models.internal.legalhold;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum LegalHoldEvent {
    @JsonProperty LEGAL_HOLD_CREATED,
    @JsonProperty LEGAL_HOLD_ACTIVATED,
    @JsonProperty LEGAL_HOLD_RELEASED,
    @JsonProperty CUSTODIANS_ISSUED_HOLD,
    @JsonProperty CUSTODIANS_ISSUED_RELEASE
}

/*
 * Extends the OIDC submission payload with the Microsoft OAuth version to use, exposed through
 * plain accessors.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;

import io.swagger.v3.oas.annotations.media.Schema;

public class MicrosoftUserServiceSubmission extends OidcUserServiceSubmission {
    /**
     * Has no initializer, so it is null until set; this class applies no default version.
     */
    @Schema(description = "OAuth Version", example = "V1")
    private MicrosoftOAuthVersion oAuthVersion;

    public MicrosoftOAuthVersion getoAuthVersion() {
        return oAuthVersion;
    }

    public void setoAuthVersion(MicrosoftOAuthVersion oAuthVersion) {
        this.oAuthVersion = oAuthVersion;
    }
}

package com.ralravia.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Sign-in request of an internal component (a server or proxy): its name, a random nonce and the
 * code worked out from the shared API secret and the nonce.
 */
public class SystemApiKeyAuthenticationSubmission implements Serializable {
    /**
     * Names the component, not a person, e.g. "Engine Server".
     */
    @Schema(description = "Username", example = "Engine Server")
    private String username;
    @Schema(description = "Nonce")
    private String nonce;
    /**
     * No example is documented, since the value differs with each nonce sent alongside it.
     */
    @Schema(description = "Code")
    private String code;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

package com.ralravia.automate.utils.models.api.apikey;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * API key together with its secret, as stored and as returned once when the key is made.
 */
public class ApiKeyWithSecret extends ApiKey implements Serializable, Cloneable {
    @Schema(description = "API Key Secret")
    private String secret;

    @Override
    public ApiKeyWithSecret clone() {
        return (ApiKeyWithSecret) super.clone();
    }

    /**
     * Copy for limited views: only id, name and copied permissions; the secret stays null.
     */
    @Override
    public ApiKeyWithSecret cloneLimited() {
        // A new object is built rather than a clone, so the secret and every other field left out
        // are never carried over.
        ApiKeyWithSecret limited = new ApiKeyWithSecret();
        limited.setId(getId());
        limited.setName(getName());
        limited.setUserPermissions(cloneUserPermissions());
        return limited;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}

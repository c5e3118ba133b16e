package com.ralravia.automate.utils.models.api.apikey;

import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

import java.io.Serializable;

/**
 * Short-lived API key, kept in memory only. It is valid for validityDuration milliseconds from
 * createdDate (UTC milliseconds).
 */
public class EphemeralApiKeyWithSecret implements Serializable {
    private String id;
    private String name;
    private String secret;
    private Identifier user;
    private String userId;
    private long createdDate;
    private long validityDuration;

    /**
     * @return true until validityDuration milliseconds have passed since createdDate
     */
    public boolean isValid() {
        // The end is exclusive: created at 1000 with a duration of 500, the key is valid up to
        // 1499 and not at 1500. A zero duration makes it invalid from createdDate on, and a
        // duration near Long.MAX_VALUE overflows the sum and makes it invalid.
        return System.currentTimeMillis() < createdDate + validityDuration;
    }

    /**
     * @return the "keyId:secret" token that the bearer authenticator accepts for this key
     */
    public String getBearerToken() {
        // A null id or secret appears as the text "null" in the token.
        return id + ":" + secret;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Identifier getUser() {
        return user;
    }

    public void setUser(Identifier user) {
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getValidityDuration() {
        return validityDuration;
    }

    public void setValidityDuration(long validityDuration) {
        this.validityDuration = validityDuration;
    }
}

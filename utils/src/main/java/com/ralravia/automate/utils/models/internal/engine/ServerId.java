package com.ralravia.automate.utils.models.internal.engine;

import java.io.Serializable;

/**
 * Identity a server gives the scheduler: its id, a random nonce and the key worked out from the
 * shared secret and the nonce, which proves the server knows the secret.
 */
public class ServerId implements Serializable {
    private String id;
    private String nonce;
    /**
     * Stored as given; this class neither derives the key nor checks it against the nonce or the
     * id.
     */
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

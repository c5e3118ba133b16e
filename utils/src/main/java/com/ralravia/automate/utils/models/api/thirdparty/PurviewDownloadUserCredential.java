/*
 * Nested credential held by a Purview credential. cloneNonSensitive returns a fresh instance
 * carrying only what copyNonSensitiveProperties transfers.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public class PurviewDownloadUserCredential extends UserCredential {

    public PurviewDownloadUserCredential() {}

    @Override
    public UserCredential cloneNonSensitive() {
        PurviewDownloadUserCredential clone = new PurviewDownloadUserCredential();
        clone.copyNonSensitiveProperties(this);
        return clone;
    }
}

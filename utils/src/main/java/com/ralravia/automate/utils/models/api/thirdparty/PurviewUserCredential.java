/*
 * Purview credential that can own a nested PurviewDownloadUserCredential. Cloning, non-sensitive
 * cloning and sign-out each handle the nested credential along with this one.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

/**
 * Model for storing a Purview Service User Credential
 */
public class PurviewUserCredential extends ThirdPartyUserCredential {

    /**
     * Null when no download credential is attached; each method here checks for that before using
     * it.
     */
    private PurviewDownloadUserCredential downloadUserCredential;

    /**
     * Initialize the credential
     */
    public PurviewUserCredential() { }

    @Override
    public PurviewUserCredential clone() {
        // After the base clone, the nested credential on the copy is replaced with a clone of this
        // one's, so the copy does not hold this object's nested instance.
        PurviewUserCredential clone = (PurviewUserCredential) super.clone();

        if (this.downloadUserCredential != null) {
            clone.setDownloadUserCredential((PurviewDownloadUserCredential) this.downloadUserCredential.clone());
        }

        return clone;
    }

    @Override
    public ThirdPartyUserCredential cloneNonSensitive() {
        PurviewUserCredential clone = new PurviewUserCredential();
        clone.copyNonSensitiveProperties(this);

        if (this.downloadUserCredential != null) {
            // Builds a fresh nested credential holding only non-sensitive properties instead of
            // reusing the original.
            PurviewDownloadUserCredential cloneDownloadUserCredential = new PurviewDownloadUserCredential();
            cloneDownloadUserCredential.copyNonSensitiveProperties(this.downloadUserCredential);
            clone.setDownloadUserCredential(cloneDownloadUserCredential);
        }

        return clone;
    }

    @Override
    public void signOut() {
        if (this.downloadUserCredential != null) {
            // The nested credential is signed out first, and only when one is present; this
            // credential is signed out after it.
            this.downloadUserCredential.signOut();
        }

        super.signOut();
    }

    /**
     * Retrieve the Purview Download user credential
     * @return the PurviewDownloadUserCredential
     */
    public PurviewDownloadUserCredential getDownloadUserCredential() {
        return downloadUserCredential;
    }

    /**
     * Update the Purview download user credential
     * @param downloadUserCredential A PurviewDownloadUserCredential
     */
    public void setDownloadUserCredential(PurviewDownloadUserCredential downloadUserCredential) {
        this.downloadUserCredential = downloadUserCredential;
    }
}

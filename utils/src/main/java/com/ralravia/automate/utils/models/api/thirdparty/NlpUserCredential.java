package com.ralravia.automate.utils.models.api.thirdparty;

/**
 * Model for storing an NLP Service User Credential
 */
public class NlpUserCredential extends ThirdPartyUserCredential {

    /**
     * Initialize the credential
     */
    public NlpUserCredential() { }

    /**
     * Initialize the credential with a vendor assigned API token
     * @param token the credentials API token
     */
    public NlpUserCredential(String token) {
        // The token is stored through the inherited setter.
        setToken(token);
    }
}

package com.ralravia.automate.utils.models.api.thirdparty;

/**
 * Model for storing a Semantic Service User Credential
 */
public class SemanticUserCredential extends ThirdPartyUserCredential {

    /**
     * Initialize the credential
     */
    public SemanticUserCredential() {}
}

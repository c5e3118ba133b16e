package com.ralravia.automate.utils.models.api.thirdparty;

/**
 * Model for storing a Relativity Service User Credential
 */
public class RelativityUserCredential extends ThirdPartyUserCredential {

    /**
     * Initialize the credential
     */
    public RelativityUserCredential() { }
}

/*
 * Describes one kind of third-party service by returning fixed values: the features that gate
 * viewing and adding its jobs, the workflow parameter type and its default placeholder name, the
 * printable type name, and VaultUserCredential as the credential type it creates. It accepts only
 * the OIDC authorization-code method, and the OIDC method type it reports is used for that flow.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;
import com.ralravia.automate.utils.workflow.ParameterType;

import java.util.Collections;
import java.util.List;

public class VaultService extends ThirdPartyService{

    @Override
    public ApplicationFeatures getViewFeature() {
        return ApplicationFeatures.VIEW_VAULT_JOBS;
    }

    @Override
    public ApplicationFeatures getAddFeature() {
        return ApplicationFeatures.ADD_VAULT_JOB;
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new VaultUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{vault_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.VAULT_SERVICE;
    }

    @Override
    public AuthMethodType getOidcAuthMethodType(){
        return AuthMethodType.OIDC_GOOGLE;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        // singletonList is immutable, so callers cannot add methods to the list returned.
        return Collections.singletonList(ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE);
    }

    @Override
    public String getPrintableServiceType() {
        return "Google Vault";
    }
}

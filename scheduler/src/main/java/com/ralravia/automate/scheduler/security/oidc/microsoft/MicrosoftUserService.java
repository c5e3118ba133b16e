/*
 * Holds the settings of a Microsoft OIDC user service: OAuth version, environment name, tenant,
 * eDiscovery manager and refresh token. It also decides whether another user service covers the
 * same scope. The environment name is resolved through AzureEnvironmentUtils to find the authority
 * and Graph endpoints. cloneLimited builds a reduced copy that carries the shared base fields and
 * the OAuth version only.
 */
package com.ralravia.automate.scheduler.security.oidc.microsoft;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.scheduler.utils.AzureEnv;
import com.ralravia.automate.scheduler.utils.AzureEnvironmentUtils;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;

public class MicrosoftUserService extends OidcUserService {

    private MicrosoftOAuthVersion oAuthVersion;
    private String environment;
    private String tenant;
    private String eDiscoveryManager;
    private String refreshToken;

    @JsonIgnore
    @Override
    public AuthMethodType getAuthMethodType() {
        return AuthMethodType.OIDC_MICROSOFT;
    }

    @Override
    public void update(UserService userServiceUpdate) {
        super.update(userServiceUpdate);
    }

    @JsonIgnore
    @Override
    public boolean isSameScope(UserService userService) {
        // The base class is checked first, so every scope rule it applies still holds before the
        // Microsoft-specific comparisons run.
        if (!super.isSameScope(userService))
            return false;

        else if (!(userService instanceof MicrosoftUserService))
            return false;

        MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;

        // Environments must match exactly, and null only matches null. For example, a null
        // environment against "Azure" fails, and null against null passes on to the tenant check.
        if (environment == null && microsoftUserService.getEnvironment() != null)
            return false;
        else if (environment != null && !environment.equals(microsoftUserService.getEnvironment()))
            return false;

        // A null tenant matches any tenant
        if (tenant != null && !tenant.equals(microsoftUserService.getTenant()))
            return false;

        return true;
    }

    @JsonIgnore
    public String getAuthorityUrl() {
        // Each call resolves the environment name again, so a changed environment takes effect on
        // the next call without any cached value.
        AzureEnv azureEnv = AzureEnvironmentUtils.resolveEnvironmentFromName(getEnvironment());
        String authorityUrl = azureEnv.getAuthorityUrl();
        // The trailing slash is added only when it is missing. An authority of ".../common"
        // becomes ".../common/", while ".../common/" is returned unchanged, so callers can append
        // paths directly.
        return authorityUrl.endsWith("/")
                ? authorityUrl
                : authorityUrl + "/";
    }

    @JsonIgnore
    public String getGraphUrl() {
        AzureEnv azureEnv = AzureEnvironmentUtils.resolveEnvironmentFromName(getEnvironment());
        return azureEnv.getGraphUrl();
    }

    public MicrosoftOAuthVersion getoAuthVersion() {
        return oAuthVersion;
    }

    public void setoAuthVersion(MicrosoftOAuthVersion oAuthVersion) {
        this.oAuthVersion = oAuthVersion;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getEDiscoveryManager() {
        return eDiscoveryManager;
    }

    public void setEDiscoveryManager(String eDiscoveryManager) {
        this.eDiscoveryManager = eDiscoveryManager;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * The limited copy leaves out environment, tenant, eDiscovery manager and refresh token.
     * Callers that need those values must use the full object.
     */
    @Override
    public MicrosoftUserService cloneLimited() {
        MicrosoftUserService limited = new MicrosoftUserService();
        limited.id = id;
        limited.name = name;
        limited.description = description;
        limited.enabled = enabled;
        limited.setUserPermissions(cloneUserPermissions());
        if (status != null)
            limited.setStatus(status.cloneLimited());
        limited.userServiceType = userServiceType;
        limited.enableAuthentication = enableAuthentication;
        limited.setoAuthVersion(oAuthVersion);
        return limited;
    }

}

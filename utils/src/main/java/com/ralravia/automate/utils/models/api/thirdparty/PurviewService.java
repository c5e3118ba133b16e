/*
 * Configures a Purview service entry that signs in only through the OIDC authorization code flow,
 * using the OIDC_MICROSOFT method type. Beyond the base settings it carries one flag,
 * usePurviewDownload. updateUserCredentialSensitiveFields merges that flag in, so changing it
 * marks the stored credential stale. Viewing and adding are gated by the VIEW_PURVIEW_JOBS and
 * ADD_PURVIEW_JOB features. New entries start with a PurviewUserCredential.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

/**
 * Model for storing a Purview Service configuration
 */
public class PurviewService extends ThirdPartyService {

    /**
     * Nullable: a null flag in an incoming update leaves the stored flag unchanged.
     */
    @Schema(description = "Use Purview Download", example = "True")
    private Boolean usePurviewDownload;

    public PurviewService() {}

    @Override
    public ApplicationFeatures getViewFeature() {
        return ApplicationFeatures.VIEW_PURVIEW_JOBS;
    }

    @Override
    public ApplicationFeatures getAddFeature() {
        return ApplicationFeatures.ADD_PURVIEW_JOB;
    }

    @Override
    public boolean updateUserCredentialSensitiveFields(ThirdPartyService thirdPartyService) {
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields(thirdPartyService);
        // Callers must pass a PurviewService; other subtypes fail the cast.
        PurviewService purviewService = (PurviewService) thirdPartyService;

        if (purviewService.getUsePurviewDownload() != null) {
            // The credential counts as stale when the incoming flag differs from the stored one,
            // including when the stored flag is still null. Example: stored null and incoming
            // FALSE give true.
            userCredentialStale = userCredentialStale || !purviewService.getUsePurviewDownload().equals(this.usePurviewDownload);
            this.setUsePurviewDownload(purviewService.getUsePurviewDownload());
        }

        return userCredentialStale;
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new PurviewUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{purview_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.PURVIEW_SERVICE;
    }

    @Override
    public AuthMethodType getOidcAuthMethodType() {
        return AuthMethodType.OIDC_MICROSOFT;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        // OIDC authorization code is the only method offered, in an immutable one-element list.
        return Collections.singletonList(ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE);
    }

    @Override
    public ThirdPartyService cloneLimited() {
        // Starts from a fresh instance, so only what applyLimitedSettingsFrom copies reaches the
        // result; the flag is not copied here.
        PurviewService limited = new PurviewService();
        limited.applyLimitedSettingsFrom(this);
        return limited;
    }

    @Override
    public String getPrintableServiceType() {
        return "Microsoft Purview";
    }

    /**
     * Retrieve the use Purview download flag
     * @return The usePurviewDownload state
     */
    public Boolean getUsePurviewDownload() {
        return usePurviewDownload;
    }

    /**
     * Update the use Purview Download flag
     * @param usePurviewDownload True to use the download agent; False otherwise
     */
    public void setUsePurviewDownload(Boolean usePurviewDownload) {
        this.usePurviewDownload = usePurviewDownload;
    }
}

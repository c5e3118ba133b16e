package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.api.relativity.EndpointType;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Model for storing a Relativity Service configuration
 */
public class RelativityService extends ThirdPartyService {

    /**
     * normalize() reduces this field to a bare host, so a full URL entered here is accepted.
     */
    @Schema(description = "Host Name", example = "service.relativity.com")
    private String hostname;
    @Schema(description = "Service Endpoint", example = "/relativitywebapi")
    private String serviceEndpoint;
    @Schema(description = "Endpoint Type")
    private EndpointType endpointType;
    @Schema(description = "Import Threads Count", example = "1")
    private Integer importThreads;
    @Schema(description = "Import Thread Timeout Seconds", example = "3600")
    private Integer importThreadTimeout;
    @Schema(description = "Import Thread Retries", example = "3")
    private Integer importThreadRetries;
    @Schema(description = "Metadata Thread Count", example = "8")
    private Integer metadataThreads;
    @Schema(description = "Patch Invalid Entries", example = "False")
    private Boolean patchInvalidEntries;
    @Schema(description = "Relativity REST Version", example = "REST_V1")
    private RelativityRestVersion relativityRestVersion;
    @Schema(description = "Use Custom Client Version", example = "True")
    private Boolean useCustomClientVersion;
    @Schema(description = "Custom Client Version", example = "Latest")
    private String customClientVersion;

    public RelativityService() {}

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new RelativityUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{relativity_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.RELATIVITY_SERVICE;
    }

    @Override
    public AuthMethodType getOidcAuthMethodType() {
        return AuthMethodType.OIDC_RELATIVITY;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Arrays.asList(
                ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE,
                ThirdPartyAuthenticationMethod.USERNAME_PASSWORD
        );
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);

        // Required on create; on edit it is checked only when sent. Blank text counts as missing.
        if (!edit || this.hostname != null) {
            this.hostname = FormattingUtils.getNonEmptyTrimmedText(this.hostname);
            if (this.hostname == null) {
                throw new ResponseException(
                        ExceptionUtils.toResponse(
                                getUiTranslationKey("HostNameMissing"),
                                Response.Status.BAD_REQUEST
                        )
                );
            }
        }

        // Same rule as hostname: required on create, checked on edit only when sent.
        if (!edit || this.serviceEndpoint != null) {
            this.serviceEndpoint = FormattingUtils.getNonEmptyTrimmedText(this.serviceEndpoint);
            if (this.serviceEndpoint == null) {
                throw new ResponseException(
                        ExceptionUtils.toResponse(
                                getUiTranslationKey("ServiceEndpointMissing"),
                                Response.Status.BAD_REQUEST
                        )
                );
            }
        }

        // A custom client version is required only when useCustomClientVersion is explicitly true.
        // Null or false skips the check.
        if (Boolean.TRUE.equals(this.useCustomClientVersion) && (!edit || this.customClientVersion != null)) {
            this.customClientVersion = FormattingUtils.getNonEmptyTrimmedText(this.customClientVersion);
            if (this.customClientVersion == null) {
                throw new ResponseException(
                        ExceptionUtils.toResponse(
                                getUiTranslationKey("CustomClientVersionMissing"),
                                Response.Status.BAD_REQUEST
                        )
                );
            }
        }

        // The thread count must be at least 1.
        if ((!edit || this.importThreads != null) && (this.importThreads == null || this.importThreads <= 0)) {
            throw new ResponseException(
                    ExceptionUtils.toResponse(
                            getUiTranslationKey("InvalidImportThreads"),
                            Response.Status.BAD_REQUEST
                    )
            );
        }
        // The timeout must be at least 1 second.
        if ((!edit || this.importThreadTimeout != null) && (this.importThreadTimeout == null || this.importThreadTimeout <= 0)) {
            throw new ResponseException(
                    ExceptionUtils.toResponse(
                            getUiTranslationKey("InvalidImportThreadTimeout"),
                            Response.Status.BAD_REQUEST
                    )
            );
        }
        // Unlike the other counts, zero retries is allowed; only negative values are rejected.
        if ((!edit || this.importThreadRetries != null) && (this.importThreadRetries == null || this.importThreadRetries < 0)) {
            throw new ResponseException(
                    ExceptionUtils.toResponse(
                            getUiTranslationKey("InvalidImportThreadRetries"),
                            Response.Status.BAD_REQUEST
                    )
            );
        }
        // The metadata thread count must be at least 1.
        if ((!edit || this.metadataThreads != null) && (this.metadataThreads == null || this.metadataThreads <= 0)) {
            throw new ResponseException(
                    ExceptionUtils.toResponse(
                            getUiTranslationKey("InvalidMetadataThreads"),
                            Response.Status.BAD_REQUEST
                    )
            );
        }
    }

    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);

        RelativityService relativityService = (RelativityService) thirdPartyService;

        // Null means "leave unchanged", so a field cannot be cleared back to null through update.
        if (relativityService.getEndpointType() != null) {
            this.setEndpointType(relativityService.getEndpointType());
        }
        if (relativityService.getRelativityRestVersion() != null) {
            this.setRelativityRestVersion(relativityService.getRelativityRestVersion());
        }
        if (relativityService.getImportThreads() != null) {
            this.setImportThreads(relativityService.getImportThreads());
        }
        if (relativityService.getImportThreadTimeout() != null) {
            this.setImportThreadTimeout(relativityService.getImportThreadTimeout());
        }
        if (relativityService.getImportThreadRetries() != null) {
            this.setImportThreadRetries(relativityService.getImportThreadRetries());
        }
        if (relativityService.getMetadataThreads() != null) {
            this.setMetadataThreads(relativityService.getMetadataThreads());
        }
        if (relativityService.getPatchInvalidEntries() != null) {
            this.setPatchInvalidEntries(relativityService.getPatchInvalidEntries());
        }
        if (relativityService.getUseCustomClientVersion() != null) {
            this.setUseCustomClientVersion(relativityService.getUseCustomClientVersion());
        }
        if (relativityService.getCustomClientVersion() != null) {
            this.setCustomClientVersion(relativityService.getCustomClientVersion());
        }
    }

    @Override
    public boolean updateUserCredentialSensitiveFields(ThirdPartyService thirdPartyService) {
        // Hostname and service endpoint are treated as sensitive: changing either marks the stored
        // credential as stale.
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields(thirdPartyService);
        RelativityService relativityService = (RelativityService) thirdPartyService;

        if (relativityService.getHostname() != null) {
            // The comparison is on raw text, so a value that differs only in case or whitespace
            // still counts as a change.
            userCredentialStale = userCredentialStale || !relativityService.getHostname().equals(this.hostname);
            this.setHostname(relativityService.getHostname());
        }
        if (relativityService.getServiceEndpoint() != null) {
            userCredentialStale = userCredentialStale || !relativityService.getServiceEndpoint().equals(this.serviceEndpoint);
            this.setServiceEndpoint(relativityService.getServiceEndpoint());
        }

        return userCredentialStale;
    }

    @Override
    public ThirdPartyService cloneLimited() {
        RelativityService limited = new RelativityService();
        limited.applyLimitedSettingsFrom(this);
        return limited;
    }

    /**
     * Retrieve the hostname
     * @return a hostname for the service
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Update the Host name
     * @param hostname a host name for the service
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Retrieve the service endpoint
     * @return the service endpoint string
     */
    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    /**
     * Update the service endpoint
     * @param serviceEndpoint the service endpoint string
     */
    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    /**
     * Retrieve an Endpoint Type
     * @return an EndpointType
     */
    public EndpointType getEndpointType() {
        return endpointType;
    }

    /**
     * Update the EndpointType
     * @param endpointType an EndpointType
     */
    public void setEndpointType(EndpointType endpointType) {
        this.endpointType = endpointType;
    }

    /**
     * Retrieve the number of import threads
     * @return the number of import threads
     */
    public Integer getImportThreads() {
        return importThreads;
    }

    /**
     * Update the Number of Import threads
     * @param importThreads the number of import threads
     */
    public void setImportThreads(Integer importThreads) {
        this.importThreads = importThreads;
    }

    /**
     * Retrieve the Import thread timeout
     * @return the timeout for each import thread
     */
    public Integer getImportThreadTimeout() {
        return importThreadTimeout;
    }

    /**
     * Update the Import thread timeout
     * @param importThreadTimeout the timeout for each import thread
     */
    public void setImportThreadTimeout(Integer importThreadTimeout) {
        this.importThreadTimeout = importThreadTimeout;
    }

    /**
     * Retrieve the number of import thread retries
     * @return the number of thread retries
     */
    public Integer getImportThreadRetries() {
        return importThreadRetries;
    }

    /**
     * Update the Import thread retries
     * @param importThreadRetries the number of import thread retries
     */
    public void setImportThreadRetries(Integer importThreadRetries) {
        this.importThreadRetries = importThreadRetries;
    }

    /**
     * Retrieve the number of metadata threads
     * @return the number of metadata threads
     */
    public Integer getMetadataThreads() {
        return metadataThreads;
    }

    /**
     * Update the number of metadata threads
     * @param metadataThreads the number of metadata threads
     */
    public void setMetadataThreads(Integer metadataThreads) {
        this.metadataThreads = metadataThreads;
    }

    /**
     * Retrieve the Patch Invalid Entries flag
     * @return True or False
     */
    public Boolean getPatchInvalidEntries() {
        return patchInvalidEntries;
    }

    /**
     * Update the Patch Invalid Entries flag
     * @param patchInvalidEntries True to patch invalid entries; False otherwise
     */
    public void setPatchInvalidEntries(Boolean patchInvalidEntries) {
        this.patchInvalidEntries = patchInvalidEntries;
    }

    /**
     * Retrieve a Relativity Rest Version
     * @return a RelativityRestVersion
     */
    public RelativityRestVersion getRelativityRestVersion() {
        return relativityRestVersion;
    }

    /**
     * Update the Relativity Rest Version
     * @param relativityRestVersion a RelativityRestVersion
     */
    public void setRelativityRestVersion(RelativityRestVersion relativityRestVersion) {
        this.relativityRestVersion = relativityRestVersion;
    }

    /**
     * Retrieve the UseCustomClientVersion flag
     * @return A boolean
     */
    public Boolean getUseCustomClientVersion() {
        return useCustomClientVersion;
    }

    /**
     * Update the Use Custom Client Version flag
     * @param useCustomClientVersion True to use the custom client version; False otherwise
     */
    public void setUseCustomClientVersion(Boolean useCustomClientVersion) {
        this.useCustomClientVersion = useCustomClientVersion;
    }

    /**
     * Retrieve the Custom Client Version
     * @return a string representing a custom client version
     */
    public String getCustomClientVersion() {
        return customClientVersion;
    }

    /**
     * Update the Custom Client version
     * @param customClientVersion a string representing a custom client version
     */
    public void setCustomClientVersion(String customClientVersion) {
        this.customClientVersion = customClientVersion;
    }

    @Override
    public void normalize() {
        // The hostname is trimmed and reduced to its host part. If parsing fails, the trimmed text
        // is kept.
        if (this.hostname != null) {
            this.hostname = this.hostname.trim();
            try {
                this.hostname = FormattingUtils.getHostnameFromUrl(this.hostname);
            } catch (URISyntaxException ignored) {}
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Relativity";
    }
}

/*
 * Describes a platform application addressed by hostname and authenticated only by API key,
 * issuing a DiscoverUserCredential by default. The hostname is trimmed and validated in isValid
 * and converted in normalize through FormattingUtils.getHostnameFromUrl. It is merged from an
 * edited copy by updateUserCredentialSensitiveFields, which also reports whether the stored
 * credential must be treated as stale. cloneLimited builds a fresh instance filled only through
 * applyLimitedSettingsFrom.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

public class DiscoverService extends ThirdPartyService {
    @Schema(description = "Host name", example = "discover.example")
    public String hostname;

    public DiscoverService() {
    }

    public DiscoverService(final String hostname) {
        this.hostname = hostname;
    }

    @Override
    public boolean isPlatformApplication() {
        return true;
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new DiscoverUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{discover_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.DISCOVER_SERVICE;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Collections.singletonList(ThirdPartyAuthenticationMethod.API_KEY);
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);
        // The hostname is required when creating, but on edit it is only validated if a new one
        // was sent.
        if (!edit || hostname != null) {
            hostname = FormattingUtils.getNonEmptyTrimmedText(hostname);
            if (hostname == null)
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("HostnameMissing"), Response.Status.BAD_REQUEST));
        }
    }

    @Override
    public boolean updateUserCredentialSensitiveFields(final ThirdPartyService thirdPartyService) {
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields(thirdPartyService);
        final DiscoverService discoverService = (DiscoverService) thirdPartyService;

        if (discoverService.getHostname() != null) {
            // The comparison runs before setHostname, otherwise it would always see equal values.
            // For example, changing host a.example to b.example marks the credential stale even
            // when the superclass reported it fresh.
            userCredentialStale = userCredentialStale || !discoverService.getHostname().equals(hostname);
            setHostname(discoverService.getHostname());
        }

        return userCredentialStale;
    }

    @Override
    public ThirdPartyService cloneLimited() {
        // The hostname is not set here, so the clone holds only what applyLimitedSettingsFrom
        // copies.
        final DiscoverService limited = new DiscoverService();
        limited.applyLimitedSettingsFrom(this);
        return limited;
    }

    @Override
    public void normalize() {
        if (hostname != null) {
            hostname = hostname.trim();
            // The trimmed text is replaced by the result of FormattingUtils.getHostnameFromUrl,
            // and on a URISyntaxException it stays trimmed but unconverted.
            try {
                hostname = FormattingUtils.getHostnameFromUrl(hostname);
            } catch (URISyntaxException ignored) {
            }
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Nuix Discover";
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}

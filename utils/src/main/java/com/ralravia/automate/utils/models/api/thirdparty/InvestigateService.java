/*
 * Describes a platform-side investigation service reached only through OIDC client credentials,
 * with a public URL and an optional separate service URL. update copies whichever URL is supplied,
 * isValid requires the public URL on create, and normalize turns each into a full URL ending in
 * /INVESTIGATE. getServiceUrlOrUrl then picks the address to use, preferring a non-blank service
 * URL.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

public class InvestigateService extends ThirdPartyService {

    @Schema(description = "URL", example = "https://neo.example:8999/INVESTIGATE")
    private String url;
    @Schema(description = "Service URL", example = "http://127.0.0.1:8999/INVESTIGATE")
    private String serviceUrl;

    @Override
    public boolean isPlatformApplication() {
        return true;
    }

    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);

        InvestigateService investigateService = (InvestigateService) thirdPartyService;

        if (investigateService.getUrl() != null) {
            setUrl(investigateService.getUrl());
        }

        if (investigateService.getServiceUrl() != null) {
            setServiceUrl(investigateService.getServiceUrl());
        }
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);

        // The URL is mandatory on create; on edit only a supplied value is checked, and blank text
        // throws UrlMissing with status 400.
        if (!edit || url != null) {
            url = FormattingUtils.getNonEmptyTrimmedText(url);
            if (url == null) {
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("UrlMissing"), Response.Status.BAD_REQUEST));
            }
        }
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new JwtTokenUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{investigate_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return null;
    }

    @Override
    public AuthMethodType getOidcAuthMethodType() {
        return AuthMethodType.OIDC;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Collections.singletonList(ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS);
    }

    @Override
    public void normalize() {
        if (url != null) {
            url = url.trim();
            try {
                // The suffix is appended to whatever getUrlFromHostname returns; on
                // URISyntaxException the trimmed input is kept without the suffix.
                url = FormattingUtils.getUrlFromHostname(url) + "/INVESTIGATE";
            } catch (URISyntaxException e) {}
        }

        if (serviceUrl != null) {
            serviceUrl = serviceUrl.trim();
            // An empty service URL stays empty rather than gaining the suffix, which lets
            // getServiceUrlOrUrl fall back to url.
            if (!serviceUrl.isEmpty()) {
                try {
                    serviceUrl = FormattingUtils.getUrlFromHostname(serviceUrl) + "/INVESTIGATE";
                } catch (URISyntaxException e) {}
            }
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Nuix Investigate Service";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getServiceUrlOrUrl() {
        // Example: serviceUrl null or "  " returns url; any non-blank serviceUrl is returned as
        // stored.
        return serviceUrl != null && !serviceUrl.trim().isEmpty() ? serviceUrl : url;
    }
}

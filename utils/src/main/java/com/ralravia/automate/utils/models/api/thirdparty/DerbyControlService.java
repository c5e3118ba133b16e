/*
 * Describes a remote service reached through a single URL and authenticated only by OIDC client
 * credentials, issuing a JwtTokenUserCredential by default. The url moves through three hooks:
 * update copies it from an incoming edit when present, isValid trims it and demands it on
 * creation, and normalize trims it and passes it through FormattingUtils.getUrlFromHostname. The
 * remaining overrides return fixed values for parameters, display and authentication.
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

public class DerbyControlService extends ThirdPartyService {
    @Schema(description = "URL", example = "http://127.0.0.1:8999/DERBY-CONTROL")
    private String url;

    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);
        // The cast assumes the caller passes an instance of this same subclass, and a null url in
        // the incoming object means keep the current one.
        final DerbyControlService derbyControlService = (DerbyControlService) thirdPartyService;

        if (derbyControlService.getUrl() != null) {
            setUrl(derbyControlService.getUrl());
        }
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);
        // On creation the url is mandatory, but on edit it is only checked when supplied, so a
        // partial update that omits it passes.
        if (!edit || url != null) {
            url = FormattingUtils.getNonEmptyTrimmedText(url);
            if (url == null)
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("UrlMissing"), Response.Status.BAD_REQUEST));
        }
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new JwtTokenUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{derby_control_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.DERBY_CONTROL_SERVICE;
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

            // If conversion throws, the trimmed text is kept as it is.
            try {
                url = FormattingUtils.getUrlFromHostname(url);
            } catch (URISyntaxException ignored) {}
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Derby Control Service";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

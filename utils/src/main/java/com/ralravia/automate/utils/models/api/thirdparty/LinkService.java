/*
 * Stores the address of an external service that uses no authentication: only NONE and the SERVICE
 * scope are allowed, a DummyUserCredential is the default, and neither a parameter name nor a
 * parameter type is provided. isValid and update handle the single URL field, and normalize
 * expands it to a full URL.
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

public class LinkService extends ThirdPartyService {

    @Schema(description = "External Service URL", example = "https://external.com:8080")
    private String url;

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);

        // On create the URL must be non-blank; on edit a null URL means keep the stored one and is
        // not checked.
        if (!edit || url != null) {
            url = FormattingUtils.getNonEmptyTrimmedText(url);
            if (url == null) {
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("UrlMissing"), Response.Status.BAD_REQUEST));
            }
        }
    }

    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);

        // The cast requires a LinkService; only a non-null URL overwrites the current one.
        LinkService linkService = (LinkService) thirdPartyService;

        if (linkService.getUrl() != null) {
            setUrl(linkService.getUrl());
        }
    }

    @Override
    public void normalize() {

        if (url != null) {
            // If getUrlFromHostname throws URISyntaxException, the trimmed text is kept as the
            // URL.
            url = url.trim();
            try {
                url = FormattingUtils.getUrlFromHostname(url);
            } catch (URISyntaxException e) {}
        }
    }
    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new DummyUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return null;
    }

    @Override
    public ParameterType getParameterType() {
        return null;
    }

    @Override
    public List<ThirdPartyAuthenticationScope> getAllowedAuthenticationScopes() {
        return Collections.singletonList(ThirdPartyAuthenticationScope.SERVICE);
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Collections.singletonList(ThirdPartyAuthenticationMethod.NONE);
    }

    @Override
    public String getPrintableServiceType() {
        return "Link Service";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

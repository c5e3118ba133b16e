/*
 * Describes a service reached by URL and authenticated only by username and password, issuing an
 * EccUserCredential by default. update copies a non-null url from an edited instance, and isValid
 * trims it and requires it when creating. normalize trims it and runs it through
 * FormattingUtils.getUrlFromHostname, keeping the trimmed text if that throws. The other overrides
 * return fixed parameter, display and authentication values.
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

public class EccService extends ThirdPartyService {
    /**
     * Public as well as exposed by accessors, so code may set it directly without going through
     * setUrl.
     */
    @Schema(description = "Host name", example = "https://ecc.local:8081/")
    public String url;

    public EccService() {
    }

    public EccService(final String url) {
        this.url = url;
    }

    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);
        // Assumes the argument is an EccService, and a null url there leaves the current value
        // unchanged.
        final EccService eccService = (EccService) thirdPartyService;

        if (eccService.getUrl() != null) {
            setUrl(eccService.getUrl());
        }
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);
        // An edit that omits the url skips the check, while creation without a non-blank url is
        // rejected with BAD_REQUEST.
        if (!edit || url != null) {
            url = FormattingUtils.getNonEmptyTrimmedText(url);
            if (url == null)
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("UrlMissing"), Response.Status.BAD_REQUEST));
        }
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new EccUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{ecc_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.ECC_SERVICE;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Collections.singletonList(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
    }

    @Override
    public void normalize() {
        if (url != null) {
            url = url.trim();

            try {
                url = FormattingUtils.getUrlFromHostname(url);
            } catch (URISyntaxException ignored) {}
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Nuix ECC Service";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

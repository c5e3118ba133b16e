/*
 * Configures a Semantic service entry that has a single URL and no authentication. NONE is the
 * only allowed method, and new entries start with a DummyUserCredential. isValid requires the URL
 * on create, and update copies a non-null incoming URL. normalize converts the URL with
 * getUrlFromHostname and, while the method is NONE, blanks any credential fields.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * Model for storing a Semantic Service configuration
 */
public class SemanticService extends ThirdPartyService {

    @Schema(description = "URL", example = "http://semantic.example:8080")
    private String url;

    public SemanticService() {}

    /**
     * Initialize the Service with a hostname
     * @param hostname The service hostname
     */
    public SemanticService(String hostname) {
        // Stores the text unchanged; it is converted to a URL only when normalize runs.
        this.url = hostname;
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new DummyUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{semantic_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.SEMANTIC_SERVICE;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        // A one-element list from Arrays.asList, so its size is fixed.
        return Arrays.asList(
                ThirdPartyAuthenticationMethod.NONE
        );
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);

        // Required on create, but on edit checked only when supplied; a null helper result is
        // rejected with UrlMissing and HTTP 400.
        if (!edit || this.url != null) {
            this.url = FormattingUtils.getNonEmptyTrimmedText(this.url);
            if (this.url == null) {
                throw new ResponseException(
                        ExceptionUtils.toResponse(
                                getUiTranslationKey("UrlMissing"),
                                Response.Status.BAD_REQUEST
                        )
                );
            }
        }
    }

    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);

        // Callers must pass a SemanticService; other subtypes fail the cast.
        SemanticService semanticService = (SemanticService) thirdPartyService;

        // A null incoming URL keeps the stored one. The URL is merged here in update, not in the
        // credential-staleness hook.
        if (semanticService.getUrl() != null) {
            this.setUrl(semanticService.getUrl());
        }
    }

    @Override
    public ThirdPartyService cloneLimited() {
        SemanticService limited = new SemanticService();
        limited.applyLimitedSettingsFrom(this);
        return limited;
    }

    @Override
    public void normalize() {
        if (this.url != null) {
            this.url = this.url.trim();
            try {
                // A parse failure leaves the trimmed text in place.
                this.url = FormattingUtils.getUrlFromHostname(this.url);
            } catch (URISyntaxException ignored) {}
        }

        ThirdPartyUserCredential userCredential = getUserCredential();
        // When the method is NONE, the token, password and username are set to empty strings,
        // whatever they held. A null method or a null credential skips this step.
        if (getAuthenticationMethod() != null &&
                getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.NONE) &&
                userCredential != null
        ) {
            userCredential.setToken("");
            userCredential.setPassword("");
            userCredential.setUsername("");
        }

    }

    @Override
    public String getPrintableServiceType() {
        return "Semantic";
    }

    /**
     * Retrieve the service URL
     * @return the service url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Update the service URL
     */
    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Holds the settings of an NLP service entry: a base URL plus optional feeds API and job control
 * URLs. The settings are checked by isValid and normalized by normalize, and
 * updateUserCredentialSensitiveFields merges them in from an incoming copy. isValid requires url
 * when an entry is created. The merge copies each non-null URL and reports whether any of them
 * changed, so the caller can treat the stored credential as stale. normalize folds any supplied
 * hostname into url. The getEffective methods fill a blank feeds or job control URL from url's
 * host, using a fixed port or path.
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

public class NlpService extends ThirdPartyService {

    /**
     * Used only as input: normalize moves any value here into url and then sets this field back to
     * null, so the value is not kept after normalization.
     */
    private String hostname;
    @Schema(description = "URL", example = "https://nlp.example")
    private String url;
    @Schema(description = "Feeds API URL", example = "https://nlp.example:14410")
    private String feedsApiUrl;
    @Schema(description = "Job Control URL", example = "https://nlp.example/api/jobs/graphql")
    private String jobControlUrl;

    public NlpService() {}

    @Override
    public boolean isPlatformApplication() {
        return true;
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new NlpUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{nlp_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.NLP_SERVICE;
    }

    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        // Only API key authentication is offered; Collections.singletonList returns an immutable
        // list with one element.
        return Collections.singletonList(ThirdPartyAuthenticationMethod.API_KEY);
    }

    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);

        // When an entry is created (edit false), the URL is required. On edit it is checked only
        // when the request carries one, so a null url on edit keeps the stored value.
        if (!edit || this.url != null) {
            // Replaces url with the helper's result; a null result is rejected below with the
            // UrlMissing key and HTTP 400.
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
    public boolean updateUserCredentialSensitiveFields(ThirdPartyService thirdPartyService) {
        // Starts from the base class result and ORs in each changed URL. Once the flag is true,
        // short-circuiting skips the later equals calls, but the setters still run. Example: an
        // incoming url equal to the stored one and a different feedsApiUrl give true. A null
        // incoming field leaves the stored value as it is and does not count as a change.
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields(thirdPartyService);
        // Callers must pass an NlpService; any other subtype throws ClassCastException here.
        NlpService nlpService = (NlpService) thirdPartyService;

        if (nlpService.getUrl() != null) {
            userCredentialStale = userCredentialStale || !nlpService.getUrl().equals(this.url);
            this.setUrl(nlpService.getUrl());
        }
        if (nlpService.getFeedsApiUrl() != null) {
            userCredentialStale = userCredentialStale || !nlpService.getFeedsApiUrl().equals(this.feedsApiUrl);
            this.setFeedsApiUrl(nlpService.getFeedsApiUrl());
        }
        if (nlpService.getJobControlUrl() != null) {
            userCredentialStale = userCredentialStale || !nlpService.getJobControlUrl().equals(this.jobControlUrl);
            this.setJobControlUrl(nlpService.getJobControlUrl());
        }

        return userCredentialStale;
    }

    @Override
    public void normalize() {

        // A supplied hostname overrides url and is then cleared, so the steps below normalize it
        // as the URL.
        if (this.hostname != null) {
            this.url = this.hostname;
            this.hostname = null;
        }

        if (this.url != null) {
            this.url = this.url.trim();
            // If the helper throws URISyntaxException, the trimmed text is kept as it is.
            try {
                this.url = FormattingUtils.getUrlFromHostname(this.url);
            } catch (URISyntaxException ignored) {}
        }

        if (this.feedsApiUrl != null) {
            this.feedsApiUrl = this.feedsApiUrl.trim();
            // An empty value stays empty, and getEffectiveFeedsApiUrl then derives the feeds URL
            // from url.
            if (!this.feedsApiUrl.isEmpty()) {

                try {
                    // The port is appended to whatever the helper returns; on a parse failure the
                    // trimmed text is kept without the port.
                    this.feedsApiUrl = FormattingUtils.getUrlFromHostname(this.feedsApiUrl) + ":14410";
                } catch (URISyntaxException ignored) {}
            }
        }

        if (this.jobControlUrl != null) {
            this.jobControlUrl = this.jobControlUrl.trim();
            if (!this.jobControlUrl.isEmpty()) {

                try {
                    // The fixed GraphQL path is appended to the helper's result; on a parse
                    // failure the trimmed text is kept without the path.
                    this.jobControlUrl = FormattingUtils.getUrlFromHostname(this.jobControlUrl) + "/api/jobs/graphql";
                } catch (URISyntaxException ignored) {}
            }
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Nuix NLP";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFeedsApiUrl() {
        return this.feedsApiUrl;
    }

    public String getEffectiveFeedsApiUrl() {
        if (this.feedsApiUrl != null && this.feedsApiUrl.length() > 0) {
            return this.feedsApiUrl;
        }
        try {
            return "https://" + FormattingUtils.getHostnameFromUrl(this.url) + ":14410";
        } catch (URISyntaxException e) {
            return this.url;
        }
    }

    /**
     * Uses the same fallback as getEffectiveFeedsApiUrl, but appends the /api/jobs/graphql path
     * instead of the port; a parse failure returns url unchanged.
     */
    public String getEffectiveJobControlUrl() {
        if (this.jobControlUrl != null && this.jobControlUrl.length() > 0) {
            return this.jobControlUrl;
        }
        try {
            return "https://" + FormattingUtils.getHostnameFromUrl(this.url) + "/api/jobs/graphql";
        } catch (URISyntaxException e) {
            return this.url;
        }
    }

    public void setFeedsApiUrl(String feedsApiUrl) {
        this.feedsApiUrl = feedsApiUrl;
    }

    @Deprecated
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getJobControlUrl() {
        return jobControlUrl;
    }

    public void setJobControlUrl(String jobControlUrl) {
        this.jobControlUrl = jobControlUrl;
    }
}

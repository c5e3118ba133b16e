/*
 * Holds the connection and tuning settings for a generative-AI endpoint as one kind of
 * ThirdPartyService, and supplies its credential type, allowed authentication methods and
 * parameter type to the base class. Edits arrive as another GenAiService: update copies its
 * non-null tuning fields, while updateUserCredentialSensitiveFields copies the URL and custom
 * parameters and reports whether a URL change makes stored credentials stale. normalize tidies the
 * URL, blanks credentials when no authentication is used, drops empty custom parameters and fills
 * defaults for the thread count, retries, timeout, context-window settings and model-override
 * flag.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.api.genai.GenAiProtocol;
import com.ralravia.automate.utils.workflow.ParameterType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.Response;

public class GenAiService extends ThirdPartyService {
    @Schema(description = "URL", example = "https://api.openai.com")
    private String url;
    @Schema(description = "Model", example = "gpt-3.5-turbo")
    private String model;
    @Schema(description = "Enable Model Override", example = "true")
    private Boolean enableModelOverride;
    @Schema(description = "Use System Role", example = "true")
    private Boolean enableSystemRole;
    @Schema(description = "Detect Context Window", example = "true")
    private Boolean detectContextWindow;
    @Schema(description = "Context Window", example = "128000")
    private Integer contextWindow;
    /**
     * Extra name/value pairs, replaced as a whole map by updateUserCredentialSensitiveFields
     * rather than merged, and reduced by normalize to a key-sorted map of entries with non-empty
     * values.
     */
    @Schema(description = "Custom Parameters")
    public Map<String, String> customParameters;
    @Schema(description = "Protocol")
    private GenAiProtocol protocol;
    @Schema(description = "Multi-threading", example = "1")
    private Integer multiThreading;
    @Schema(description = "Timeout (s)", example = "60")
    private Integer timeoutS;
    @Schema(description = "Max retries", example = "3")
    private Integer maxRetries;
    
    public GenAiService() {}
    
    /**
     * The hostname is stored as given and only becomes a full URL when normalize runs.
     */
    public GenAiService(String hostname) {
        url = hostname;
    }

    @Override
    public ThirdPartyUserCredential initializeDefaultUserCredential() {
        return new GenAiUserCredential();
    }

    @Override
    public String getDefaultParameterName() {
        return "{gen_ai_service_id}";
    }

    @Override
    public ParameterType getParameterType() {
        return ParameterType.GEN_AI_SERVICE;
    }

    /**
     * NONE is accepted alongside the four credential-bearing methods that
     * getAuthenticationRequired treats as needing credentials.
     */
    @Override
    public List<ThirdPartyAuthenticationMethod> getAllowedAuthenticationMethods() {
        return Arrays.asList(ThirdPartyAuthenticationMethod.API_KEY, ThirdPartyAuthenticationMethod.BEARER_TOKEN,
                ThirdPartyAuthenticationMethod.CUSTOM_HEADER, ThirdPartyAuthenticationMethod.USERNAME_PASSWORD,
                ThirdPartyAuthenticationMethod.NONE);
    }

    /**
     * Validates if GenAI Service values are valid
     *
     * @throws ResponseException in case of invalid values
     * @param edit true if this detail is the base of an edit, false otherwise
     */
    @Override
    public void isValid(boolean edit) throws ResponseException {
        super.isValid(edit);
        // On create the URL is mandatory; on edit it is checked only when supplied, since a null
        // URL there means keep the stored one. Example: an edit with url null passes, while url "
        // " throws UrlMissing with status 400 once trimming yields null.
        if (!edit || url != null) {
            // The trimmed value replaces the field, so a valid URL is stored without surrounding
            // spaces.
            url = FormattingUtils.getNonEmptyTrimmedText(url);
            if (url == null) {
                throw new ResponseException(ExceptionUtils.toResponse(getUiTranslationKey("UrlMissing"), Response.Status.BAD_REQUEST));
            }
        }
    }

    @Override
    public void update(ThirdPartyService thirdPartyService) {
        super.update(thirdPartyService);

        // The cast requires a GenAiService; any other subtype fails with ClassCastException. Only
        // non-null fields are copied, so a partial edit leaves the rest untouched; url and
        // customParameters are handled in updateUserCredentialSensitiveFields instead.
        GenAiService genAiService = (GenAiService) thirdPartyService;

        if (genAiService.getModel() != null) {
            setModel(genAiService.getModel());
        }

        if (genAiService.getEnableModelOverride() != null) {
            setEnableModelOverride(genAiService.getEnableModelOverride());
        }

        if (genAiService.getEnableSystemRole() != null) {
            setEnableSystemRole(genAiService.getEnableSystemRole());
        }

        if (genAiService.getDetectContextWindow() != null) {
            setDetectContextWindow(genAiService.getDetectContextWindow());
        }

        if (genAiService.getContextWindow() != null) {
            setContextWindow(genAiService.getContextWindow());
        }

        if (genAiService.getProtocol() != null) {
            setProtocol(genAiService.getProtocol());
        }
        if (genAiService.getMultiThreading() != null) {
            setMultiThreading(genAiService.getMultiThreading());
        }

        if (genAiService.getTimeoutS() != null) {
            setTimeoutS(genAiService.getTimeoutS());
        }

        if (genAiService.getMaxRetries() != null) {
            setMaxRetries(genAiService.getMaxRetries());
        }
    }

    /**
     * Updates sensitive fields of the user credentials based on the provided third-party service.
     *
     * <p>This method first invokes the parent implementation to determine if any user credentials are stale.
     *
     * @param thirdPartyService the third-party service object containing updated credential information.
     * @return {@code true} if the user credentials are stale or any significant credential changes were detected
     */
    @Override
    public boolean updateUserCredentialSensitiveFields(ThirdPartyService thirdPartyService) {
        // The base result is only ever widened here: a URL change can mark credentials stale, but
        // nothing clears staleness the parent detected.
        boolean userCredentialStale = super.updateUserCredentialSensitiveFields(thirdPartyService);

        GenAiService genAiService = (GenAiService) thirdPartyService;

        // Custom parameters are replaced as a whole map and do not affect the stale flag.
        if (genAiService.getCustomParameters() != null) {
            setCustomParameters(genAiService.getCustomParameters());
        }

        if (genAiService.getUrl() != null) {
            userCredentialStale = userCredentialStale || !genAiService.getUrl().equals(url);
            setUrl(genAiService.getUrl());
        }

        return userCredentialStale;
    }

    @Override
    public ThirdPartyService cloneLimited() {
        // applyLimitedSettingsFrom supplies the base settings, then only the override and
        // system-role flags, thread count, retries, timeout, protocol and a copy of the custom
        // parameters are carried over; url, model and the context-window settings are not set
        // here.
        GenAiService limited = new GenAiService();
        limited.applyLimitedSettingsFrom(this);
        if (enableModelOverride != null) {
            limited.setEnableModelOverride(enableModelOverride);
        }
        if (enableSystemRole != null) {
            limited.setEnableSystemRole(enableSystemRole);
        }
        // A fresh HashMap is always built, empty when there are no custom parameters, so the
        // limited copy never shares this instance's map.
        Map<String, String> customParametersCopy = new HashMap<>();
        if (customParameters != null) {
            customParametersCopy.putAll(customParameters);
        }
        if (multiThreading != null) {
            limited.setMultiThreading(multiThreading);
        }
        if (maxRetries != null) {
            limited.setMaxRetries(maxRetries);
        }
        if (timeoutS != null) {
            limited.setTimeoutS(timeoutS);
        }
        if (protocol != null) {
            limited.setProtocol(protocol);
        }
        limited.setCustomParameters(customParametersCopy);
        return limited;
    }

    @Override
    public void normalize() {
        // Trimming comes before getUrlFromHostname; if that throws URISyntaxException the trimmed
        // text is kept as the URL.
        if (url != null) {
            url = url.trim();
            try {
                url = FormattingUtils.getUrlFromHostname(url);
            } catch (URISyntaxException e) {}

        }

        ThirdPartyUserCredential userCredential = getUserCredential();

        // With no authentication, token, password and username are set to empty strings so no
        // earlier credential values remain.
        if (getAuthenticationMethod() != null && getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.NONE)
                && userCredential != null) {
            userCredential.setToken("");
            userCredential.setPassword("");
            userCredential.setUsername("");
        }


        if (customParameters != null) {
            // The TreeMap sorts keys, and entries with empty values are dropped. Example: {b=x,
            // a=} becomes {b=x}; a null map becomes an empty TreeMap.
            Map<String, String> normalizedProperties = new TreeMap<String, String>();
            for (Map.Entry<String, String> entry : customParameters.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    normalizedProperties.put(entry.getKey(), entry.getValue());
                }
            }
            customParameters = normalizedProperties;
        } else {
            customParameters = new TreeMap<String, String>();
        }

        // Defaults: a thread count that is null or below 1 becomes 1, retries 3, timeout 60
        // seconds, detection on, context window 1000 and model override off; explicit values such
        // as a retry count of 0 are kept.
        if (multiThreading == null || multiThreading < 1) {
            multiThreading = 1;
        }

        if (maxRetries == null) {
            maxRetries = 3;
        }

        if (timeoutS == null) {
            timeoutS = 60;
        }

        if (detectContextWindow == null) {
            detectContextWindow = true;
        }

        if (contextWindow == null) {
            contextWindow = 1000;
        }

        if (enableModelOverride == null) {
            enableModelOverride = false;
        }
    }

    @Override
    public String getPrintableServiceType() {
        return "Gen AI";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Boolean getEnableModelOverride() {
        return enableModelOverride;
    }

    public void setEnableModelOverride(Boolean enableModelOverride) {
        this.enableModelOverride = enableModelOverride;
    }

    public Boolean getEnableSystemRole() {
        return enableSystemRole;
    }

    public void setEnableSystemRole(Boolean enableSystemRole) {
        this.enableSystemRole = enableSystemRole;
    }

    public Boolean getDetectContextWindow() {
        return detectContextWindow;
    }

    public void setDetectContextWindow(Boolean detectContextWindow) {
        this.detectContextWindow = detectContextWindow;
    }

    public Integer getContextWindow() {
        return contextWindow;
    }

    public void setContextWindow(Integer contextWindow) {
        this.contextWindow = contextWindow;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    public void setCustomParameters(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    /**
     * True for API key, bearer token, username/password and custom header; NONE gives false. The
     * authentication method must be non-null, since equals is called on it.
     */
    public boolean getAuthenticationRequired() {
        return getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.API_KEY)
                || getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.BEARER_TOKEN)
                || getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD)
                || getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.CUSTOM_HEADER);
    }

    public GenAiProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(GenAiProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public GenAiService clone() {
        // The custom-parameter map is copied into a new HashMap so changes to the clone's map do
        // not reach this instance; protocol gets the same reference.
        GenAiService clone = (GenAiService) super.clone();

        if (customParameters != null) {
            Map<String, String> customParametersCopy = new HashMap<>(customParameters);
            clone.setCustomParameters(customParametersCopy);
        }
        clone.protocol = protocol;

        return clone;
    }

    public Integer getMultiThreading() {
        return multiThreading;
    }

    public void setMultiThreading(Integer multiThreading) {
        this.multiThreading = multiThreading;
    }

    public Integer getTimeoutS() {
        return timeoutS;
    }

    public void setTimeoutS(Integer timeoutS) {
        this.timeoutS = timeoutS;
    }

    public Integer getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(Integer maxRetries) {
        this.maxRetries = maxRetries;
    }
}

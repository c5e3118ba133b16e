/*
 * Holds the base URL and bearer token shared by the REST clients derived from it, and passes the
 * log channel, optional fingerprint set and name on to RestClient. The fields are protected so
 * that subclasses can fill them directly from configuration, or read them when building URLs and
 * headers.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base class for REST clients with a base URL and a bearer token.
 */
public abstract class ApplicationRestClient extends RestClient {
    
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ApplicationRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Both stay null until a setter or a subclass assigns them; nothing here checks or normalizes
     * them.
     */
    protected String baseUrl;
    protected String bearerToken;

    public ApplicationRestClient(LogChannel logChannel, Set<String> fingerprints, String name) {
        super(logChannel, fingerprints, name);
    }
    
    public ApplicationRestClient(LogChannel logChannel, String name) {
        super(logChannel, name);
    }
    
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Set the bearer token to be used for authorizing REST calls.
     *
     * @param bearerToken bearer token
     */
    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    /**
     * Adds no headers, so a subclass that does not override this sends no Authorization header;
     * each call returns a fresh map.
     */
    @Override
    protected Map<String, String> getHeaders(Verb verb, String url, Object body) {
        return new LinkedHashMap<String, String>();
    }
}

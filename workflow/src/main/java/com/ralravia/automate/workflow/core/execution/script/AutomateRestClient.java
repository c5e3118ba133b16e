package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

public abstract class AutomateRestClient extends ApplicationRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AutomateRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public AutomateRestClient (LogChannel logChannel, Set<String> fingerprints, String name) {
        super(logChannel, fingerprints, name);
    }
    
    public AutomateRestClient (LogChannel logChannel, String name) {
        super(logChannel, name);
    }

    protected String getCallUrl(String endpoint) throws IOException {
        if (baseUrl == null) {
            LOGGER.error("Automate URL is null");
            throw new IOException("Automate API URL is not defined. Call automateRest.setBaseUrl(String s) before calling this method.");
        } else if (baseUrl.endsWith("/")) {
            // Trims one trailing slash from the stored base URL itself, so the change persists for
            // later calls.
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        // Both base URL and token are required; the URL is checked first, so a missing URL is
        // reported before a missing token.
        if (bearerToken == null) {
            LOGGER.error("Discover token is null");
            throw new IOException("Automate API bearer token is not defined. Call automateRest.setBearerToken(String s) before calling this method.");
        }

        String callUrl;
        // Only a single leading slash is handled; an endpoint beginning with "//" keeps the extra
        // slash.
        if (endpoint.startsWith("/")) {
            callUrl = baseUrl + endpoint;
        } else {
            callUrl = baseUrl + "/" + endpoint;
        }

        return callUrl;
    }

    @Override
    protected Map<String, String> getHeaders(Verb verb, String url, Object body) {
        Map<String, String> headers = new HashMap<String, String>();

        // Always sends the bearer token; getCallUrl has already rejected a null token before this
        // is called.
        headers.put("Authorization", "Bearer " + bearerToken);

        return headers;
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @throws IOException something went wrong
     */
    public Response getResponse(String endpoint) throws IOException {
        String callUrl = getCallUrl(endpoint);
        // Returns the raw response rather than the wrapped script response used by the other
        // verbs.
        return this.getResponse(callUrl,getHeaders(Verb.GET,callUrl,""));
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @throws IOException something went wrong
     */
    public com.ralravia.automate.utils.api.script.Response get(String endpoint) throws IOException {
        String callUrl = getCallUrl(endpoint);
        return callApi(Verb.GET, callUrl, "", getHeaders(Verb.GET, callUrl, ""));
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @throws IOException something went wrong
     */
    public com.ralravia.automate.utils.api.script.Response delete(String endpoint) throws IOException {
        String callUrl = getCallUrl(endpoint);
        return callApi(Verb.DELETE, callUrl, "", getHeaders(Verb.DELETE, callUrl, ""));
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @param data data that should be sent in the body (either object or json string)
     * @throws IOException something went wrong
     */
    public com.ralravia.automate.utils.api.script.Response post(String endpoint, Object data) throws IOException {
        String callUrl = getCallUrl(endpoint);
        // The body is prepared once and the same object is used for both the headers and the call.
        Object body = prepareBody(data);
        return callApi(Verb.POST, callUrl, body, getHeaders(Verb.POST, callUrl, body));
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @param data data that should be sent in the body (either object or json string)
     * @throws IOException something went wrong
     */
    public com.ralravia.automate.utils.api.script.Response put(String endpoint, Object data) throws IOException {
        String callUrl = getCallUrl(endpoint);
        Object body = prepareBody(data);
        return callApi(Verb.PUT, callUrl, body, getHeaders(Verb.PUT, callUrl, body));
    }
}

package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.DummyLogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic REST client.
 */
public abstract class GenericRestClient extends ApplicationRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenericRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Basic-auth credentials, used only when no bearer token is set.
     */
    protected String username;
    protected String password;
    private Map<String, String> customHeaders;

    public GenericRestClient(String name) {
        super(new DummyLogChannel(), name);
    }

    /**
     * Set username and password to be used for basic authorization.
     * @param username username
     * @param password password
     */
    public void setBasicAuth(String username, String password) throws ParameterException {
        this.username = username;
        this.password = password;
    }

    /**
     * Set or update custom REST header
     * @param name name
     * @param value value
     */
    public void setHeader(String name, String value) {
        // Created lazily so a client without custom headers sends none.
        if (customHeaders == null) {
            customHeaders = new HashMap<String, String>();
        }
        customHeaders.put(name, value);
    }

    /**
     * Unlike the Automate client, neither a base URL nor a token is required here.
     */
    private String getCallUrl(String endpoint) throws IOException {
        // Without a base URL the endpoint is used as the full URL
        if (baseUrl == null) {
            return endpoint;
        }

        // Trims one trailing slash from the stored base URL, persisting for later calls.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        String callUrl = baseUrl;
        // A null or empty endpoint returns the base URL alone.
        if (endpoint != null && !endpoint.isEmpty()) {
            if (endpoint.startsWith("/")) {
                callUrl += endpoint;
            } else {
                callUrl += "/" + endpoint;
            }
        }

        return callUrl;
    }

    @Override
    protected Map<String, String> getHeaders(Verb verb, String url, Object body) {
        Map<String, String> headers = new HashMap<String, String>();

        // A bearer token takes precedence over basic auth; if both are null no Authorization
        // header is added.
        if (bearerToken != null) {
            headers.put("Authorization", "Bearer " + bearerToken);
        } else if (username != null) {
            // A null password is encoded as the text "null" by the string concatenation.
            String basicAuthCredentials = Base64.getEncoder().encodeToString((this.username + ":" + this.password).getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + basicAuthCredentials);
        }

        if (customHeaders != null) {
            // Added last, so a custom header named Authorization replaces the generated one.
            headers.putAll(customHeaders);
        }

        return headers;
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @throws IOException something went wrong
     */
    public Response get(String endpoint) throws IOException {
        String callUrl = getCallUrl(endpoint);
        // Headers are supplied by the overridden getHeaders rather than passed here.
        return callApi(Verb.GET, callUrl, "");
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @throws IOException something went wrong
     */
    public Response delete(String endpoint) throws IOException {
        String callUrl = getCallUrl(endpoint);
        return callApi(Verb.DELETE, callUrl, "");
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @param data data that should be sent in the body (either object or json string)
     * @throws IOException something went wrong
     */
    public Response post(String endpoint, Object data) throws IOException {
        String callUrl = getCallUrl(endpoint);
        Object body = prepareBody(data);
        return callApi(Verb.POST, callUrl, body);
    }

    /**
     * @param endpoint        endpoint to call relative to the base URL that was set with setBaseUrl(String baseUrl)
     * @param data data that should be sent in the body (either object or json string)
     * @throws IOException something went wrong
     */
    public Response put(String endpoint, Object data) throws IOException {
        String callUrl = getCallUrl(endpoint);
        Object body = prepareBody(data);
        return callApi(Verb.PUT, callUrl, body);
    }
}

/*
 * Sends GraphQL queries and mutations as a single POST to the configured base URL. call checks
 * that the URL and token are set and authorizes with the same token in two headers. It then takes
 * the operation name from the query text and serializes operationName, query and variables into a
 * JSON body with the inherited gson. The base URL is used as it is, with no endpoint appended.
 */
package com.ralravia.automate.workflow.core.execution.script;

import com.ralravia.automate.utils.api.script.Response;
import com.ralravia.automate.utils.exceptions.DiscoverSettingsNotDefinedException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.callapi.Verb;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DiscoverRestClient extends ApplicationRestClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DiscoverRestClient.class);
    private final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public DiscoverRestClient (LogChannel logChannel, String name) {
        super(logChannel, name);
    }

    /**
     * The URL is checked before the token, so when both are missing the error names the URL.
     */
    protected String getCallUrl() throws IOException {
        if (baseUrl == null) {
            LOGGER.error("Discover URL is null");
            throw new DiscoverSettingsNotDefinedException("Discover API URL is not defined. Call discoverRest.setBaseUrl(String s) before calling this method.");
        } else if (bearerToken == null) {
            LOGGER.error("Discover token is null");
            throw new DiscoverSettingsNotDefinedException("Discover API bearer token is not defined. Call discoverRest.setBearerToken(String s) before calling this method.");
        } else {
            return baseUrl;
        }
    }

    /**
     * @param query GraphQL query/mutation
     * @throws IOException something went wrong
     */
    public Response call(String query) throws IOException {
        // Passes null variables, which are still put into the body map.
        return call(query, null);
    }

    /**
     * @param query GraphQL query/mutation
     * @param variables variables for GraphQL query/mutation
     * @throws IOException something went wrong
     */
    public Response call(String query, Map<String, Object> variables) throws IOException {
        String callUrl = getCallUrl();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + bearerToken);
        // The same token is sent both in a Bearer Authorization header and in an ApiKey header.
        headers.put("ApiKey", bearerToken);

        Map<String, Object> callBody = new HashMap<String, Object>();
        // The pattern is searched for rather than anchored, and it needs a named operation. "
        // mutation AddTag($id: ID!) {...}" gives operationName AddTag, while "{ me { id } }" has
        // no match and is rejected.
        Pattern parameterPattern = Pattern.compile("\\s*(query|mutation)\\s*(\\w+)");
        Matcher matcher = parameterPattern.matcher(query);
        if (matcher.find()) {
            callBody.put("operationName", matcher.group(2));
            callBody.put("query", query);
            callBody.put("variables", variables);

            return callApi(Verb.POST, callUrl, gson.toJson(callBody), headers);
        } else {
            throw new IOException("Body must start with query or mutation");
        }
    }
}

/*
 * Wraps a REST client for an NLP feeds service. The constructor first resolves URLs, an API token
 * and certificate fingerprints from job parameters and builds the client with a new log channel
 * tied to the job ID. It then tests the connection, so every instance has already made one
 * successful call. Each public method requests an access token, sends one request against the
 * feeds URL and logs the status and message fields of the response map. initializeNlpServiceClient
 * must run before any other method, because they all use nlpRestClient.
 */
package com.ralravia.automate.workflow.core.utils.nlp;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

import org.joda.time.DateTime;

public class NlpUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NlpUtils.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Built once by initializeNlpServiceClient and used by every request method.
     */
    private NlpRestClient nlpRestClient;

    private Operation operation;
    private ExecutionContext executionContext;

    /**
     * Throws ParameterException when a required parameter cannot be evaluated and IOException when
     * the connection test fails, so no instance exists without one successful service call.
     */
    public NlpUtils(ExecutionContext executionContext, Operation operation) throws GeneralSecurityException, ParameterException, IOException {

        this.executionContext = executionContext;
        this.operation = operation;

        initializeNlpServiceClient();
        testConnection();
    }

    protected void initializeNlpServiceClient() throws ParameterException, GeneralSecurityException {

        // The three URLs are trimmed; the protected token is passed on exactly as evaluated.
        String apiUrl = executionContext.evalParametersIfSet("{wfn_nlp_url}", operation).trim();

        String feedsUrl = executionContext.evalParametersIfSet("{wfn_nlp_feeds_url}", operation).trim();

        String jobsUrl = executionContext.evalParametersIfSet("{wfn_nlp_jobs_url}", operation).trim();

        String nlpCredential = executionContext.evalProtectedParameter("{wfn_nlp_api_token_protected}");

        // The JSON parameter is parsed as a Set and copied into a fresh HashSet that is handed to
        // the client.
        Set<String> whitelistedCertFingerprints = new HashSet<>();
        whitelistedCertFingerprints.addAll(executionContext.evalJsonParameter("{wfn_nlp_whitelisted_cert_fingerprints}", Set.class, operation));

        // The log channel gets a random ID, the job ID, the API client component and the current
        // time in milliseconds.
        LogChannel logChannel = new LogChannel(UidUtils.getRandom(),
                executionContext.evalParameters("{job_id}", operation),
                null,
                SchedulerComponent.API_CLIENT,
                DateTime.now().getMillis());

        nlpRestClient = new NlpRestClient(UidUtils.getRandom(),
                apiUrl,
                feedsUrl, 
                jobsUrl,
                nlpCredential,
                whitelistedCertFingerprints,
                logChannel);
    }

    /**
     * Returns the graph ID from the nested response map and throws IOException when the service
     * reports ERROR or when the ID cannot be read.
     */
    public String createMemgraphPersistance(String name, String hostname, int port, String username, String password, String playbookName) throws IOException {
        String url = null;

        LOGGER.info("Creating NLP Memgraph persistance to " + hostname + " on port " + port + " with playbook " + playbookName);

        // A token is requested before each call in this class, not once per instance.
        nlpRestClient.retrieveAccessToken();

        // Username and password are sent only when the username is non-blank; ssl is always FALSE
        // and enabled is always true in this query.
        url = nlpRestClient.getFeedsApiUrl() + "/persist/createMG?" +
                "name=" + FormattingUtils.encodeForUrl(name) +
                "&ssl=FALSE" + 
                "&hostname=" + FormattingUtils.encodeForUrl(hostname) + 
                "&dbPortNumber=" + port +
                "&playbookName=" + FormattingUtils.encodeForUrl(playbookName) +
                ((!(username == null || username.trim().isEmpty())) ? 
                        // credentials are optional
                        "&dbUsername=" + FormattingUtils.encodeForUrl(username) +
                        "&dbPassword=" + FormattingUtils.encodeForUrl(password) : "") +
                "&enabled=true";

        // When a username is given, the second URL passed to callApi is a copy with the encoded
        // password replaced by REDACTED, while the request itself uses url.
        String logUrl;
        if (username == null) {
            logUrl = url;
        } else {
            logUrl = url.replace(FormattingUtils.encodeForUrl(password), "REDACTED");
        }
        Map<?, ?> response = nlpRestClient.callApi(url, logUrl, "POST", null, new GenericType<Map>(){});

        LOGGER.info("NLP API response status: " + response.get("status") + ", message: " + response.get("message"));

        // If status is ERROR but the error field is absent, toString throws and the empty catch
        // swallows it, leaving the generic message from the first assignment. A missing response
        // map is also swallowed here and left to the ID parse below.
        String error = null;
        try {
            String status = ((Map)response.get("response")).get("status").toString();
            if ( status.equals("ERROR")) {
                error = "API error, see log for details";
                error = ((Map)response.get("response")).get("error").toString();
            }
        } catch (Exception e) {}

        if (error != null) {
            throw new IOException("Cannot create Memgraph persistence, " + error);
        }

        try {
            // For example {response: {id: 42}} returns "42"; a missing id logs the whole response
            // as JSON and throws with the top-level message.
            String graphId = ((Map)response.get("response")).get("id").toString();
            return graphId;
        } catch (Exception e) {
            LOGGER.error("Cannot parse Graph ID from API response " + SerializationUtils.toJson(response));
            throw new IOException(response.get("message").toString());
        }

    }

    public void deleteMemgraphPersistance() throws IOException {
        String url = null;

        LOGGER.info("Deleting NLP Memgraph persistence");

        nlpRestClient.retrieveAccessToken();

        url = nlpRestClient.getFeedsApiUrl() + "/persist/deleteMG";

        // The same URL serves as request and log URL because it carries no credentials.
        Map<?, ?> response = nlpRestClient.callApi(url, url, "POST", null, new GenericType<Map>(){});

        LOGGER.info("NLP API response status: " + response.get("status") + ", message: " + response.get("message"));

    }

    public void deletePlaybook(String playbookName) throws IOException {
        String url = null;

        LOGGER.info("Deleting NLP Memgraph playbook " + playbookName);

        nlpRestClient.retrieveAccessToken();

        url = nlpRestClient.getFeedsApiUrl() + "/playbook/deletePlaybook?" +
                "name=" + FormattingUtils.encodeForUrl(playbookName);

        // Uses the callApi overload that sends no request body.
        Map<?, ?> response = nlpRestClient.callApi(url, url, "DELETE", new GenericType<Map>(){});

        LOGGER.info("NLP API response status: " + response.get("status") + ", message: " + response.get("message"));

    }

    public void createPlaybook(String playbookName, String playbookContents) throws IOException {
        String url = null;

        // The logged size is the character count of the contents.
        LOGGER.info("Creating NLP Memgraph playbook " + playbookName + " with " + playbookContents.length() + " bytes");

        nlpRestClient.retrieveAccessToken();

        url = nlpRestClient.getFeedsApiUrl() + "/playbook/createPlaybook?" +
                "name=" + FormattingUtils.encodeForUrl(playbookName);

        // The playbook text is sent as the POST body.
        Map<?, ?> response = nlpRestClient.callApi(url, url, "POST", playbookContents, new GenericType<Map>(){});

        LOGGER.info("NLP API response status: " + response.get("status") + ", message: " + response.get("message"));

    }

    public void testConnection() throws IOException {
        String url = null;

        LOGGER.info("Testing NLP API connection");

        nlpRestClient.retrieveAccessToken();

        url = nlpRestClient.getFeedsApiUrl() + "/info/retrieve";
        
        try {
            Map<?, ?> response = nlpRestClient.callApi(url, url, "POST", null, new GenericType<Map>(){});
            LOGGER.info("NLP API response status: " + response.get("status") + ", message: " + response.get("message"));
        } catch (IOException e) {
            // Any IOException from the call is rethrown with a message naming the feeds URL.
            throw new IOException("Cannot query NLP API " + url);
        }
    }
}

/*
 * Wraps a JAX-RS client for a semantic service at a fixed base URL. The constructor builds the
 * client through the factory, optionally restricted to certificate fingerprints. getModels calls
 * the service's /ping endpoint through callApi and returns the sorted top-level keys of the JSON
 * reply, and test turns them into a display message. callApi handles every request: it sends a GET
 * or DELETE, optionally appends a trace to a log file, accepts only 200, 201 or 202, and reports
 * failures as IOException, or as RestSSLException for certificate handshake failures. The instance
 * owns its client, so close must be called when it is no longer needed.
 */
package com.ralravia.automate.workflow.core.utils.semantic;

import com.ralravia.automate.utils.api.script.RestSSLException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Semantic service client
 *
 */
public class SemanticClient implements Closeable {
    protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SemanticClient.class);
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    private String apiUrl;
    /**
     * True only when at least one fingerprint was supplied. callApi reads it to decide whether a
     * handshake failure is reported at once or probed again first.
     */
    private boolean usingCustomFingerprint;
    private String clientName;
    private Client client;

	/** Initialise a client with the default name and no certificate fingerprints */
    public SemanticClient(String url) throws GeneralSecurityException {
        this(null, url, null);
    }

	/** Initialise a client that accepts the given certificate fingerprints */
    public SemanticClient(String clientName, String url, Set<String> fingerprints) throws GeneralSecurityException {
        apiUrl = url;
        // A null or blank name becomes "SemanticClient". The name also labels the probe client,
        // for example "SemanticClient-dummyFingerprint".
        if (clientName == null || clientName.trim().isEmpty()) {
            clientName = "SemanticClient";
        }
        this.clientName = clientName;
        this.client = WsRsRestClientFactory.getClientWithWhitelistValidation(this.clientName, fingerprints, false);
        // A null or empty set leaves the flag false.
        if  (fingerprints != null && fingerprints.size() >= 1) {
            usingCustomFingerprint = true;
        }
    }

    public Set<String> getModels() throws IOException {
        TreeSet<String> models = new TreeSet<>();
        // With a String entity type, callApi returns the raw body unparsed, so the JSON is parsed
        // here instead.
        String modelsResponse = callApi(this.apiUrl + "/ping", "GET", new GenericType<String>() {});
        try {
            LOGGER.info("Test Semantic service response body: " + modelsResponse);
            // The reply must be a JSON object whose values are objects. If any value is not a map,
            // the cast fails; if any value is null, get throws. Either way, the catch below
            // rejects the whole reply as invalid. IOExceptions from callApi are thrown before this
            // try and are not rewrapped.
            Map<String, Object> modelsStatus = (Map<String, Object>) SerializationUtils.fromJson(modelsResponse, Map.class);
            for (String modelName : modelsStatus.keySet()) {
                models.add(modelName);
                Map<String, Object> modelDetails = (Map<String, Object>) modelsStatus.get(modelName);
                modelDetails.get("status");
            }
        } catch (Exception e) {
            LOGGER.error("Cannot get Semantic service models", e);
            // A null body gets the generic "cannot read" message. Otherwise the trimmed body is
            // embedded in the error text.
            if (modelsResponse == null) {
                throw new IOException(this.iu.getString("SemanticSearch.Error.CannotReadResponse"));
            }
            throw new IOException(this.iu.getFormattedString("SemanticSearch.Error.InvalidResponse", modelsResponse.trim()));
        }
        return models;
    }

    public String test() throws IOException {
        Set<String> models = getModels();
        // A reply of {} parses to an empty set and is reported as having no models.
        if (models.isEmpty()) {
            throw new IOException(this.iu.getString("SemanticSearch.Error.NoModels"));
        }
        // The models come from a TreeSet, so {"b":{...},"a":{...}} is listed as "a, b".
        return this.iu.getFormattedString("SemanticSearch.Models", String.join(", ", models));
    }

    /**
     * Only GET and DELETE are sent. Any other method raises NotImplementedException, which the
     * generic catch below turns into an IOException.
     */
    public <ResponseType, RequestType> ResponseType callApi(String url, String method, GenericType<ResponseType> entityType) throws IOException {
        LOGGER.info(method + " " + url);
        Response response = null;
        try {
            WebTarget webTarget = this.client.target(url);
            Invocation.Builder invocationBuilder = webTarget.request("application/json");
            // The property is read on every call, so tracing can be switched on or off without
            // rebuilding the client.
            String logFileName = System.getProperty("automate.semantic.log");
            File logFile = null;
            if (logFileName != null) {
                logFile = new File(logFileName);
            }
            if (logFile != null) {
                try {
                    // Each write appends (the final true). Every call starts with a separator line
                    // stamped with the current UTC time, followed by the method and URL.
                    FileUtils.writeStringToFile(logFile, "\n------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n", StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, method + " " + url + "\n", StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
                } catch (Exception e) {
                    LOGGER.warn("Cannot write Semantic log", e);
                }
            }
            switch (method) {
                case "GET":
                    response = invocationBuilder.get();
                    break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API without body");
            }
            // The body is read once, as text, before the status is checked, so the same string
            // serves the error message, the trace and the parsing.
            String stringResponse = response.readEntity(String.class);
            if (logFile != null) {
                try {
                    FileUtils.writeStringToFile(logFile, "Response HTTP/" + response.getStatus() + "\n", StandardCharsets.UTF_8, true);
                } catch (Exception e) {
                    LOGGER.warn("Cannot write Semantic log", e);
                }
            }
            // Any other status is a failure. For example, a 204 or a 302 raises an error here even
            // though neither is an HTTP error.
            if (response.getStatus() != 200 && response.getStatus() != 201 && response.getStatus() != 202) {
                LOGGER.error(method + ": " + this.apiUrl);
                LOGGER.error(this.apiUrl + " responded with HTTP/" + response.getStatus() + " " + stringResponse);
                if (logFile != null) {
                    try {
                        FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
                        FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
                    } catch (Exception e) {
                        LOGGER.warn("Cannot write Semantic log", e);
                    }
                }
                // Produces a message such as "HTTP/404\nnot found". This IOException is not a
                // ProcessingException, so the generic catch logs it and rethrows a new IOException
                // with the same message.
                throw new IOException(("HTTP/" + response.getStatus() + "\n" + stringResponse).trim());
            }
            ResponseType responseData;
            // String requests get the body as is. Other types are parsed into the raw type only,
            // so GenericType<Map<String, Object>> yields a plain Map.
            if (entityType.getType().equals(String.class)) {
                responseData = (ResponseType) stringResponse;
            } else {
                responseData = (ResponseType) SerializationUtils.fromJson(stringResponse, entityType.getRawType());
            }
            if (logFile != null) {
                try {
                    FileUtils.writeStringToFile(logFile, stringResponse, StandardCharsets.UTF_8, true);
                    FileUtils.writeStringToFile(logFile, "\n", StandardCharsets.UTF_8, true);
                } catch (Exception e) {
                    LOGGER.warn("Cannot write Semantic log", e);
                }
            }
            return responseData;
        } catch (ProcessingException e) {
            // A handshake failure surfaces as the cause of a ProcessingException. Other processing
            // errors fall through and are rethrown unchanged at the end of this block.
            if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException) {
                // When fingerprints were configured, the handshake error is reported directly.
                if (usingCustomFingerprint) {
                    throw new RestSSLException(e.getCause().getMessage());
                }

                // Retry with an invalid fingerprint so a handshake failure is reported as a RestSSLException
                Set<String> dummyFingerprints = new HashSet<>();
                // The probe whitelist holds a single fingerprint that no server presents, and the
                // factory is called with true rather than false. The probe always sends a GET,
                // whatever the original method was.
                dummyFingerprints.add("dummy-invalid-fingerprint");
                try {
                    Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(this.clientName + "-dummyFingerprint", dummyFingerprints, true);
                    WebTarget dummyWebTarget = dummyClient.target(url);
                    String dummyMediaType = "application/json";
                    Invocation.Builder dummyInvocationBuilder = dummyWebTarget.request(dummyMediaType);
                    Response dummyResponse = dummyInvocationBuilder.get();
                    LOGGER.info("Got response code " + dummyResponse.getStatus());
                } catch (Exception ex) {
                    // If the probe also fails the handshake, its cause becomes a RestSSLException.
                    // Any other probe failure rethrows the original exception, and a successful
                    // probe falls through to the rethrow below.
                    if (ex.getCause() != null && ex.getCause() instanceof SSLHandshakeException) {
                        throw new RestSSLException(ex.getCause().getMessage());
                    }
                    throw e;
                }
            }
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query Semantic API", e);
            throw new IOException(e.getMessage());
        } finally {
            // Runs on every exit path, including errors, so the response is closed once a request
            // was sent.
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The null check lets close run even on an instance whose client was never set.
        if (this.client != null) {
            this.client.close();
        }
    }
}

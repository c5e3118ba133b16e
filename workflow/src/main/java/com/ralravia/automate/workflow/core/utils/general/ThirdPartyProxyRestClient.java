package com.ralravia.automate.workflow.core.utils.general;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Base class for REST clients that proxy third party API requests through the scheduler.
 */
public abstract class ThirdPartyProxyRestClient implements AutoCloseable
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThirdPartyProxyRestClient.class);
    protected static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private boolean proxyResponse;
    private boolean reattemptEnabled;
    private int maxAttempts;
    private int delayFactorSeconds;
    private Operation operation;

    protected final String schedulerUrl;
    protected final String proxyUrl;
    protected final String bearerToken;

    private final String clientName;
    private final Client client;
    private final Gson gson;
    protected final ObjectMapper objectMapper;
    private final boolean usingCustomFingerprint;
    private Path logFilePath;

    /**
     * Constructs client to make REST API calls.
     *
     * @param thirdPartyServiceId           ID of end API service.
     * @param schedulerUrl                  URL of scheduler.
     * @param bearerToken                   Generated bearer token for authenticating with scheduler.
     * @param whitelistedCertFingerprints   Whitelisted server certificate fingerprints.
     * @throws GeneralSecurityException if unable to load certificate/key store.
     */
    public ThirdPartyProxyRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException
    {
        // The client name includes the service ID, so each service gets its own client from the
        // factory.
        clientName = getClass().getSimpleName() + "-" + thirdPartyServiceId;
        client = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName, whitelistedCertFingerprints, true);
        client.register(ObjectMapperProvider.class);
        proxyResponse = false;
        reattemptEnabled = true;
        // When the scheduler connection property is true, retries are longer: 7 attempts with a
        // 30-second starting delay, instead of 3 attempts with 10 seconds.
        if (verifySchedulerConnection())
        {
            this.maxAttempts = 7;
            this.delayFactorSeconds = 30;
        }
        else
        {
            this.maxAttempts = 3;
            this.delayFactorSeconds = 10;
        }
        gson = new Gson();
        this.objectMapper = new ObjectMapperProvider().getContext(null);
        this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // A custom fingerprint counts as in use only when at least one entry is non-null and not
        // blank. Only when none is in use does an SSL handshake failure trigger the probe in
        // proxyApiRequest.
        this.usingCustomFingerprint = whitelistedCertFingerprints != null && whitelistedCertFingerprints.stream().anyMatch(cert -> cert != null && !cert.trim().isEmpty());
        if (schedulerUrl.endsWith("/"))
        {
            this.schedulerUrl = schedulerUrl.substring(0, schedulerUrl.length() - 1);
        }
        else
        {
            this.schedulerUrl = schedulerUrl;
        }
        String proxyEndpoint = "api/v1/scheduler/resources/thirdPartyService/" + thirdPartyServiceId + "/apiProxy";
        this.proxyUrl = this.schedulerUrl + "/" + proxyEndpoint;
        this.bearerToken = bearerToken;
        String logFileName = getLogFileName();
        if (logFileName != null)
        {
            this.logFilePath = Paths.get(logFileName);
        }
    }

    public boolean verifySchedulerConnection()
    {
        // Missing, blank or non-"true" values all count as not connected.
        String result = System.getProperty("workflow.scheduler.connected");
        if (result != null && !result.trim().equals(""))
        {
            return Boolean.parseBoolean(result);
        }
        return false;
    }

    public abstract String getLogFileName();

    public abstract String getServiceName();

    @Override
    public void close()
    {
        try
        {
            client.close();
        }
        catch(Exception e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Cannot close client", e);
            }
        }
        // This removes by clientName, under which the client was created, which also carries the
        // service ID.
        WsRsRestClientFactory.remove(clientName);
    }

    /**
     * Sets if API responses should be proxied through scheduler.
     *
     * @param proxyResponse        If responses should be proxied through scheduler.
     */
    public void setProxyResponse(boolean proxyResponse)
    {
        this.proxyResponse = proxyResponse;
    }

    /**
     * Sets if API requests that fail due to transient errors should be reattempted.
     *
     * @param reattemptEnabled        If failed API requests should be reattempted.
     */
    public void setReattemptEnabled(boolean reattemptEnabled)
    {
        this.reattemptEnabled = reattemptEnabled;
    }

    /**
     * Sets max retry attempts for API requests that fail due to transient errors.
     *
     * @param maxAttempts            Max retry attempts.
     */
    public void setMaxAttempts(int maxAttempts)
    {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Sets delay factor that determines initial and incrementing retry delays between attempts.
     *
     * @param delayFactorSeconds    First retry delay duration in seconds.
     */
    public void setDelayFactorSeconds(int delayFactorSeconds)
    {
        this.delayFactorSeconds = delayFactorSeconds;
    }

    /**
     * Set parent operation to receive warnings for failed and reattempted API requests.
     *
     * @param operation        Parent operation.
     */
    public void setOperation(Operation operation)
    {
        this.operation = operation;
    }

    /**
     * Performs HTTP POST to proxy API request through target scheduler.
     *
     * @param endpoint           URL path portion of resource.
     * @throws IOException if connection error or not expected HTTP response.
     */
    protected void proxyApiRequest(String endpoint, String method, int expectedStatus) throws IOException
    {
        proxyApiRequest(buildApiProxyRequest(endpoint, method, expectedStatus)).close();
    }

    /**
     * Performs HTTP POST to proxy API request through target scheduler.
     *
     * @param endpoint           URL path portion of resource.
     * @param body            JSON body.
     * @throws IOException if connection error or not expected HTTP response.
     */
    protected void proxyApiRequest(String endpoint, String method, int expectedStatus, Object body) throws IOException
    {
        proxyApiRequest(buildApiProxyRequest(endpoint, method, expectedStatus, body)).close();
    }

    protected <ResponseType> ResponseType proxyApiGetRequest(String endpoint, final GenericType<ResponseType> entityType) throws IOException
    {
        return proxyApiRequest(endpoint, "GET", HttpURLConnection.HTTP_OK, null, entityType);
    }

    protected <ResponseType> ResponseType proxyApiPagedGetRequest(String endpoint, final GenericType<ResponseType> entityType) throws IOException
    {
        ApiProxyRequest apiProxyRequest = buildApiProxyRequest(endpoint, "GET", HttpURLConnection.HTTP_OK);
        apiProxyRequest.setPageRequests(true);
        return proxyApiRequest(apiProxyRequest, entityType);
    }

    /**
     * Performs HTTP POST to proxy API request through target scheduler and parses JSON response.
     *
     * @param endpoint           URL path portion of resource.
     * @param method             HTTP request method.
     * @param body            JSON body.
     * @param entityType         Response body type.
     * @param <ResponseType>     Response body type.
     * @return parsed response body.
     * @throws IOException if connection error or not expected HTTP response.
     */
    protected <ResponseType> ResponseType proxyApiRequest(String endpoint, String method, Object body, final GenericType<ResponseType> entityType) throws IOException
    {
        ApiProxyRequest apiProxyRequest = buildApiProxyRequest(endpoint, method, body);
        return proxyApiRequest(apiProxyRequest, entityType);
    }

    /**
     * Performs HTTP POST to proxy API request through target scheduler and parses JSON response.
     *
     * @param endpoint           URL path portion of resource.
     * @param method             HTTP request method.
     * @param expectedStatus     Expected HTTP status code in response.
     * @param body            JSON body.
     * @param entityType         Response body type.
     * @param <ResponseType>     Response body type.
     * @return parsed response body.
     * @throws IOException if connection error or not expected HTTP response.
     */
    protected <ResponseType> ResponseType proxyApiRequest(String endpoint, String method, int expectedStatus, Object body, final GenericType<ResponseType> entityType) throws IOException
    {
        ApiProxyRequest apiProxyRequest = buildApiProxyRequest(endpoint, method, expectedStatus, body);
        return proxyApiRequest(apiProxyRequest, entityType);
    }

    /**
     * Performs HTTP POST to proxy API request through target scheduler and parses JSON response.
     *
     * @param apiProxyRequest    API proxy request object.
     * @param entityType         Response body type.
     * @param <ResponseType>     Response body type.
     * @return parsed response body.
     * @throws IOException if connection error or not expected HTTP response.
     */
    protected <ResponseType> ResponseType proxyApiRequest(ApiProxyRequest apiProxyRequest, final GenericType<ResponseType> entityType) throws IOException
    {
        try (Response response = proxyApiRequest(apiProxyRequest))
        {
            return response.readEntity(entityType);
        }
    }

    protected ApiProxyRequest buildApiProxyRequest(String endpoint, String method, Object body)
    {
        // An expected status of 0 means only HTTP 200 is accepted as success.
        return buildApiProxyRequest(endpoint, method, 0, body);
    }

    protected ApiProxyRequest buildApiProxyRequest(String endpoint, String method, int expectedStatus)
    {
        return buildApiProxyRequest(endpoint, method, expectedStatus, null);
    }

    protected ApiProxyRequest buildApiProxyRequest(String endpoint, String method, int expectedStatus, Object body)
    {
        ApiProxyRequest proxyRequest = new ApiProxyRequest(endpoint, method, expectedStatus);
        proxyRequest.setProxyResponse(proxyResponse);
        if (body != null)
        {
            // Collections are sent as they are. Any other body is converted to a Map by the
            // Jackson mapper, so null fields are dropped (NON_NULL).
            if (body instanceof Collection)
            {
                proxyRequest.setBody(body);
            }
            else
            {
                proxyRequest.setBody(objectMapper.convertValue(body, Map.class));
            }
        }
        return proxyRequest;
    }

    /**
     * Performs HTTP POST to proxy API request through target scheduler.
     *
     * @param body            Proxy API request object.
     * @return HTTP response.
     * @throws ThirdPartyRestException if not expected HTTP response.
     */
    protected Response proxyApiRequest(ApiProxyRequest body) throws ThirdPartyRestException
    {
        // The request body, including the proxied payload, is appended to the log file before the
        // first attempt; every response status is logged after it.
        String logEntry = "------- " + FormattingUtils.dateTimeToGMTString(DateTime.now(DateTimeZone.UTC)) + "\n" +
                "POST " + proxyUrl + "\n" + gson.toJson(body) + "\n";
        writeToLogFile(logEntry);
        int delaySeconds = this.delayFactorSeconds;
        int attempt = 1;
        String errorMessage = null;
        Response response;
        while (true)
        {
            try
            {
                Invocation.Builder builder = client.target(proxyUrl).request(MediaType.APPLICATION_JSON).header(HttpHeaders.AUTHORIZATION, "" + "Bearer " + bearerToken);
                response = builder.post(Entity.json(body));
            }
            catch(Exception e)
            {
                // On an SSL handshake failure without a custom fingerprint, a throwaway client
                // with a placeholder fingerprint makes a GET. When that probe fails, its cause
                // message is thrown in place of the original error; when it succeeds, the code
                // falls through to the normal retry check.
                if (((e.getCause() != null && e.getCause() instanceof SSLHandshakeException) || e.getMessage().contains("SSLHandshakeException")) && !usingCustomFingerprint)
                {
                    Set<String> dummyFingerprints = new HashSet<>();
                    dummyFingerprints.add("dummy-fingerprint");
                    try
                    {
                        Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(clientName + "-dummyFingerprint", dummyFingerprints, true);
                        Response dummyResponse = dummyClient.target(proxyUrl).request(MediaType.APPLICATION_JSON).get();
                        LOGGER.info("Got response code " + dummyResponse.getStatus());
                    }
                    catch(Exception ex)
                    {
                        if ((e.getCause() != null && e.getCause() instanceof SSLHandshakeException) || e.getMessage().contains("SSLHandshakeException"))
                        {
                            throw new ThirdPartyRestException(ex.getCause().getMessage());
                        }
                        throw e;
                    }
                }
                // Retries after exceptions come at once, without the sleep used for error
                // responses.
                if (reattemptEnabled && attempt < maxAttempts)
                {
                    LOGGER.error("Exception during request", e);
                    attempt++;
                    continue;
                }
                throw e;
            }
            writeToLogFile("Response HTTP/" + response.getStatus());
            // HTTP 200 is always accepted in addition to the expected status.
            if (response.getStatus() == HttpURLConnection.HTTP_OK || response.getStatus() == body.getExpectedStatus())
            {
                break;
            }
            response.bufferEntity();
            String responseString = response.readEntity(String.class);
            LOGGER.error(logEntry);
            LOGGER.error("Response HTTP/" + response.getStatus());
            LOGGER.error(getServiceName() + " Error: " + responseString);
            // Parsing assumes a TranslationResponseStatus body. If it parses to null, the request
            // is not retried and the exception carries the HTTP status code.
            TranslationResponseStatus responseStatus = SerializationUtils.fromJson(responseString, TranslationResponseStatus.class);
            String currentErrorMessage = parseErrorTranslationResponse(responseStatus);
            if (currentErrorMessage == null)
            {
                currentErrorMessage = "HTTP/" + response.getStatus() + " " + responseString;
            }
            LOGGER.error(getServiceName() + " Decoded Error: " + currentErrorMessage);
            writeToLogFile(currentErrorMessage);
            if (errorMessage == null)
            {
                // Keep the first error message.
                errorMessage = currentErrorMessage;
            }
            // Only 5xx codes are retried, at most maxAttempts in total. The exception carries the
            // latest message, while the warnings carry the first one.
            if (!reattemptEnabled || attempt >= maxAttempts || responseStatus == null || !isResponseReattemptable(responseStatus))
            {
                throw new ThirdPartyRestException(currentErrorMessage, responseStatus != null ? responseStatus.getCode() : response.getStatus());
            }
            // The transient warning is raised once, on the first failure, and cleared with the
            // same first message after a later success.
            if (operation != null && attempt == 1)
            {
                synchronized (this)
                {
                    // Warning for transient error during request.
                    operation.addTransientWarning(errorMessage, false);
                }
            }
            attempt++;
            try
            {
                Thread.sleep(delaySeconds * 1000L);
            }
            catch (InterruptedException e)
            {
                LOGGER.error(e);
                Thread.currentThread().interrupt();
            }
            // The delay doubles each retry and is capped at 90 seconds, e.g. with 30 seconds: 30,
            // 60, 90, 90.
            delaySeconds = Math.min(delaySeconds * 2, 90);
        }
        if (operation != null && errorMessage != null)
        {
            synchronized (this)
            {
                // Warning for resolved transient error/resumed request.
                operation.addTransientWarning(errorMessage, true);
            }
        }
        return response;
    }

    /**
     * Decides if request should be reattempted due to error response.
     *
     * @param errorResponse Error response.
     * @return true if request should be reattempted.
     */
    protected boolean isResponseReattemptable(TranslationResponseStatus errorResponse)
    {
        return errorResponse.getCode() >= 500 && errorResponse.getCode() < 600;
    }

    protected String parseErrorTranslationResponse(TranslationResponseStatus errorResponse)
    {
        if (errorResponse != null && errorResponse.getValues() != null)
        {
            // Prefers error.message from the JSON the end service returned, with ": ." tidied to
            // "."; otherwise falls back to the "exception" value; otherwise returns null.
            String endServiceResponse = errorResponse.getValues().get("response");
            if (endServiceResponse != null)
            {
                try
                {
                    Map<String, Object> endServiceResponseMap = SerializationUtils.fromJson(endServiceResponse, Map.class);
                    Object endServiceResponseError = endServiceResponseMap.get("error");
                    if (endServiceResponseError instanceof Map)
                    {
                        Object endServiceResponseMessage = ((Map<String, Object>)endServiceResponseError).get("message");
                        if (endServiceResponseMessage != null)
                        {
                            return endServiceResponseMessage.toString().replace(": .", ".").trim();
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.warn("Cannot parse " + getServiceName() + " error message", e);
                }
            }
            if (errorResponse.getValues().containsKey("exception"))
            {
                return errorResponse.getValues().get("exception");
            }
        }
        return null;
    }

    /**
     * Writes entry to log file.
     *
     * @param entry Log entry.
     */
    protected synchronized void writeToLogFile(String entry)
    {
        // Logging to a file only happens when the subclass supplied a file name. Write errors are
        // logged and never thrown.
        if (logFilePath != null)
        {
            try
            {
                FileUtils.writeStringToFile(logFilePath.toFile(), "\n" + entry, StandardCharsets.UTF_8, true);
            }
            catch (IOException e)
            {
                LOGGER.error("Error writing to " + getServiceName() + " log", e);
            }
        }
    }

    protected String getClassName()
    {
        return getClass().getSimpleName();
    }
}

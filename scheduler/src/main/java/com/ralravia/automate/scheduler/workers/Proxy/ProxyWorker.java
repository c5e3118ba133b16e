/*
 * Relays HTTP traffic from this process to a remote scheduler at the configured base URL, and
 * keeps a bearer token for its own API calls. The constructor starts a daemon timer that calls run
 * on each ping interval. run starts pingServer on a separate thread, guarded by a one-permit
 * semaphore; pingServer logs in with an API-secret code, reads the remote version, then fetches
 * features and, on the tick that logged in, the upload hash setting. Any failed step clears
 * authToken, so the next tick logs in again. Incoming requests go through the servlet-style
 * callApi, which refuses to forward while authToken is null or the versions differ; dataset
 * uploads are authorised per user and then handed to the tus upload service.
 */
package com.ralravia.automate.scheduler.workers.Proxy;

import com.ralravia.automate.dropwizard.utils.resources.VersionResources;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.tus.TusFileUploadService;
import com.ralravia.automate.scheduler.tus.upload.UploadId;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.scheduler.tus.upload.scheduler.ProxyStorageService;
import com.ralravia.automate.scheduler.utils.proxy.ProxyConfiguration;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.SystemApiKeyAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserSession;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.NotImplementedException;

public class ProxyWorker {
    /**
     * Matches a hyphenated hex id grouped 8-4-4-4-12 characters. It is embedded in the tus upload
     * URI so that any such id in the dataset position matches.
     */
    public static final String datasetIdRegex =
            "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(
            ProxyWorker.class);
    private final SchedulerApplication schedulerApplication;
    private ProxyConfiguration proxyConfiguration;
    private final TusFileUploadService tusFileUploadService;
    private Client client;
    /**
     * Has one permit, so at most one ping cycle runs at a time. Timer ticks that arrive while the
     * permit is held are skipped with a warning, not queued.
     */
    private Semaphore pingSemaphore;
    /**
     * Null until a ping logs in, and reset to null by any failed login, version or feature step.
     * While it is null, forwarded requests get an error response and internal calls are sent
     * without an Authorization header.
     */
    private String authToken;
    private ProxyStorageService proxyStorageService;
    /**
     * The remote version, read right after login. The forwarding callApi compares it with the
     * local version before every request.
     */
    private String automateVersion;
    /**
     * Only these headers are copied from an incoming request to the forwarded one, looked up by
     * name on the servlet request. Any other incoming header is not forwarded.
     */
    private final List<String> passThroughHeaderNames = Arrays.asList(
            "Cookie",
            "Authorization",
            "If-None-Match",
            "Tus-Resumable",
            "Upload-Offset",
            "Upload-Metadata",
            "Upload-Checksum",
            "Upload-Length",
            "Upload-Expires",
            "Upload-Defer-Length",
            "Upload-Concat",
            "Upload-Location",
            "Hash-Algorithm",
            "Content-Type",
            "X-Forwarded-Authorization",
            "X-Forwarded-Client-IP",
            "X-Forwarded-Server-IP",
            "X-Forwarded-Server-Name",
            "X-Forwarded-Server-Role");

    public ProxyWorker(SchedulerApplication schedulerApplication) throws GeneralSecurityException {
        this.schedulerApplication = schedulerApplication;
        proxyConfiguration = schedulerApplication.getConfiguration().getProxy();
        // The client name gets a random suffix, and server certificates are checked against the
        // configured whitelisted fingerprints.
        client = DropwizardRestClientFactory.getClientWithWhitelistValidation("Proxy-r" +
                        UidUtils.getRandom(), proxyConfiguration.getWhitelistedCertFingerprints(),
                schedulerApplication, schedulerApplication.getConfiguration());

        proxyStorageService = new ProxyStorageService(schedulerApplication);
        // Uploads are stored through proxyStorageService. Only URIs under the scheduler dataset
        // upload path whose id matches datasetIdRegex are served, and idle uploads expire after
        // the configured period.
        tusFileUploadService = new TusFileUploadService(schedulerApplication)
                .withUploadStorageDao(proxyStorageService)
                .withUploadURI("/api/v1/scheduler" + "/resources/dataset/" + datasetIdRegex + "/upload")
                .withThreadLocalCache(true)
                .withUploadExpirationPeriod(schedulerApplication.getConfiguration().getExpireIdleUploadAfter());
        // The semaphore is created before the timer is scheduled, because the first tick runs with
        // zero delay and needs it in run.
        pingSemaphore = new Semaphore(1);
        // The timer thread is a daemon, so it does not keep the JVM alive. The first ping starts
        // as soon as the worker is built, while authToken is still null.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ProxyWorker.this.run();
            }
        }, 0, schedulerApplication.getConfiguration().getProxyPingInterval());
    }

    private void pingServer() {
        // Set only on the tick that logged in. This limits the hash setting fetch and the feature
        // and hash logging to once per login instead of once per tick.
        boolean authenticated = false;
        // A login is attempted only while no token is held, so a working token is reused across
        // ticks.
        if (authToken == null) {
            SystemApiKeyAuthenticationSubmission systemApiKeyAuthenticationSubmission =
                    new SystemApiKeyAuthenticationSubmission();
            systemApiKeyAuthenticationSubmission.setUsername("Proxy");
            // The nonce is a fresh random secret, and the code is derived from it by the bearer
            // authenticator; the remote side receives both in the submission.
            systemApiKeyAuthenticationSubmission.setNonce(SecurityUtils.getSecureRandomSecret());
            String code = schedulerApplication.getBearerAuthenticator()
                    .getTokenFromApiSecret(systemApiKeyAuthenticationSubmission.getNonce());
            systemApiKeyAuthenticationSubmission.setCode(code);
            try {
                // authToken is null at this point, so this call goes out without an Authorization
                // header.
                UserSession userSession =
                        callApi("/v1/users/internalCode",
                                "POST", systemApiKeyAuthenticationSubmission,
                                new GenericType<UserSession>() {
                                });
                authToken = userSession.getToken();
                authenticated = true;
                LOGGER.info("Successfully authenticated to Scheduler as " + userSession.getName());
            } catch (ServerException e) {
                LOGGER.error("Cannot authenticate to server", e);
                authToken = null;
            }
            // The version is read only after a successful login. If that fails, the token is
            // dropped, so forwarding stays disabled and the next tick logs in again.
            if (authToken != null) {
                try {
                    automateVersion = callApi("/v1/version/automate",
                            "GET", new GenericType<String>() {});
                    LOGGER.info("Proxy version: " + VersionResources.getVersion() +
                            "; Automate version: " + automateVersion);
                } catch (ServerException e) {
                    LOGGER.error("Cannot get automate version", e);
                    authToken = null;
                }
            }
        }
        // Runs on every tick that has a token, including ticks that reuse an old one; a failure
        // here clears the token and forces a new login.
        if (authToken != null) {
            try {
                Set<ApplicationFeatures> features = callApi("/v1/users/features",
                        "GET", new GenericType<Set<ApplicationFeatures>>() {
                        });
                StringBuilder featureString = new StringBuilder();
                // Builds a comma-separated list: features A then B give "A, B".
                for (ApplicationFeatures feature : features) {
                    if (featureString.length() > 0) {
                        featureString.append(", ");
                    }
                    featureString.append(feature);
                }
                if (authenticated) {
                    // Writes the remote hash algorithm setting into the application configuration;
                    // the value logged next is read back from there.
                    getHashesSettings();
                    LOGGER.info("Features: " + featureString);
                    LOGGER.info("Hash Algorithms: " +
                            schedulerApplication.getConfiguration().getUploadHashAlgorithms());
                }
            } catch (ServerException e) {
                LOGGER.error("Cannot get user features", e);
                authToken = null;
            }
        }
    }

    /**
     * Called by the timer on each interval. When the previous ping still holds the permit, it only
     * logs a warning and returns.
     */
    public void run() {
        boolean lockAvailable = pingSemaphore.tryAcquire();
        if (lockAvailable) {
            Thread pingServerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Throwable is caught so that any error, not only ServerException, is
                        // logged on this thread.
                        pingServer();
                    } catch (Throwable t) {
                        LOGGER.error("ping error", t);
                    }
                }
            });
            pingServerThread.setDaemon(true);
            pingServerThread.setName("Proxy Worker - ping");
            pingServerThread.start();
            try {
                // Waits up to the engine timeout. If the thread is still alive, its stack is
                // logged, it is interrupted, and then it gets up to the server timeout more.
                pingServerThread.join(schedulerApplication.getConfiguration().getEngineTimeout());
                if (pingServerThread.isAlive()) {
                    LOGGER.error("Ping did not complete");
                    LOGGER.warn("Stack trace:");
                    for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
                        LOGGER.warn("\t" + stackTraceElement.toString());
                    }
                    LOGGER.warn("Interrupting");
                    pingServerThread.interrupt();
                    pingServerThread.join(schedulerApplication.getConfiguration().getServerTimeout());
                    if (pingServerThread.isAlive()) {
                        LOGGER.error("Ping thread did not interrupt");
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during either wait is logged and control falls through, so the
                // permit below is still released.
                LOGGER.error("Cannot wait for ping thread to complete", e);
            }
            // Released after the waits whether or not the ping thread has finished, so the next
            // tick can start a new ping.
            pingSemaphore.release();
        } else {
            LOGGER.warn("Ping lock not available");
        }
    }

    public Response callApi(HttpServletRequest request, String body, MultivaluedMap<String, String> form, UriInfo uriInfo) {
        // Forwards with redirects followed.
        return callApi(request, body, form, uriInfo, true);
    }

    /**
     * Forwards an incoming servlet request to the same URI on the scheduler and returns the
     * scheduler's response as is. Only the listed headers plus X-Forwarded-Base-Uri are sent.
     */
    public Response callApi(HttpServletRequest request, String body, MultivaluedMap<String, String> form, UriInfo uriInfo, boolean followRedirects) {
        // With no token, nothing is sent; the caller gets HTTP 500 with the translation key
        // schedulerNotAccessible.
        if (authToken == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("schedulerNotAccessible")).build();
        }
        String proxyVersion = VersionResources.getVersion();
        // Any difference between the local and remote versions, including an unread remote
        // version, returns HTTP 500 with both values for translation.
        if (!proxyVersion.equals(automateVersion)) {
            Map<String, String> values = new HashMap<String, String>();
            values.put("proxyVersion", proxyVersion);
            values.put("automateVersion", automateVersion);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("incompatibleSchedulerVersion", values))
                    .build();
        }
        // The incoming request URI is appended to the base URL unchanged, plus the query string if
        // present. For example, base B, URI /api/v1/x and query a=1 give B/api/v1/x?a=1.
        String url = proxyConfiguration.getBaseUrl() + request.getRequestURI();
        if (request.getQueryString() != null) {
            url += ("?" + request.getQueryString());
        }
        WebTarget webTarget = client.target(url);
        final String contentType = request.getContentType();
        Invocation.Builder invocationBuilder;
        // A null or text/plain content type sends no accepted response type. Any other content
        // type is also passed as the accepted response type.
        if (contentType == null || MediaType.TEXT_PLAIN.equals(contentType)) {
            invocationBuilder = webTarget.request();
        } else {
            invocationBuilder = webTarget.request(contentType);
        }
        for (String headerName : passThroughHeaderNames) {
            String value = request.getHeader(headerName);
            if (value != null) {
                invocationBuilder.header(headerName, value);
            }
        }
        // Every "/api/" in the caller's base URI is removed: a base ending in /app/api/ becomes
        // one ending in /app.
        invocationBuilder.header("X-Forwarded-Base-Uri", uriInfo.getBaseUri().toString().replace("/api/", ""));
        // This Jersey property set to false makes a 3xx response from the scheduler reach the
        // caller instead of being followed.
        invocationBuilder.property("jersey.config.client.followRedirects", followRedirects);
        Response response;
        // GET, HEAD and DELETE send no body and PUT sends the body as JSON. POST chooses its
        // entity by content type, and any other method is sent with the body as JSON.
        switch (request.getMethod()) {
            case "GET":
                response = invocationBuilder.get();
                break;
            case "HEAD":
                response = invocationBuilder.head();
                break;
            case "DELETE":
                response = invocationBuilder.delete();
                break;
            case "PUT":
                response = invocationBuilder.put(Entity.json(body));
                break;
            case "POST":
                if (MediaType.APPLICATION_FORM_URLENCODED.equals(contentType)) {
                    // Form posts accept any response type, and the form map is sent instead of the
                    // raw body.
                    invocationBuilder = invocationBuilder.accept("*");
                    response = invocationBuilder.post(Entity.form(form));
                } else if (MediaType.TEXT_PLAIN.equals(contentType)) {
                    response = invocationBuilder.post(Entity.text(body));
                } else {
                    response = invocationBuilder.post(Entity.json(body));
                }
                break;
            default:
                response = invocationBuilder.method(request.getMethod(), Entity.json(body));
                break;
        }
        // 304 responses, such as If-None-Match hits, are not logged.
        if (response.getStatus() != 304) {
            LOGGER.info("Response HTTP/" + response.getStatus());
        }
        return response;
    }

    /**
     * Returns null when the call fails; the error is only logged. The id's string form is posted
     * as the JSON body, and the returned string is parsed as JSON into UploadInfo.
     */
    public UploadInfo getUploadInfo(UploadId id) {
        UploadInfo uploadInfo = null;
        try {
            String uploadInfoSerialization = callApi("/v1/scheduler" + "/resources/dataset/proxy/uploadInfoFromId",
                    "POST", id.toString(),
                    new GenericType<String>() {
                    });
            uploadInfo = SerializationUtils.fromJson(uploadInfoSerialization, UploadInfo.class);
        } catch (ServerException e) {
            LOGGER.error("Cannot get upload info", e);
        }
        return uploadInfo;
    }

    /**
     * A failure is only logged, and the configured hash algorithms keep their previous value.
     */
    private void getHashesSettings() {
        try {
            String hashSettings = callApi("/v1/scheduler" + "/resources/dataset/proxy/setting/uploadHashAlgorithms", "GET",
                    new GenericType<String>() {
                    });
            schedulerApplication.getConfiguration().setUploadHashAlgorithms(hashSettings);
        } catch (ServerException e) {
            LOGGER.error("Cannot get hashes info", e);
        }
    }

    public void updateUploadInfo(UploadInfo uploadInfo) {
        // The digests are cleared on a clone, so the caller's UploadInfo keeps its digests while
        // the copy is sent without them.
        UploadInfo copyUploadInfo = uploadInfo.clone();
        copyUploadInfo.setDigests(null);
        try {
            // The response body is ignored, and failures are only logged, so the caller cannot
            // tell whether the update was stored.
            callApi("/v1/scheduler" + "/resources/dataset/proxy/uploadInfo",
                    "PUT", copyUploadInfo,
                    new GenericType<String>() {
                    });
        } catch (ServerException e) {
            LOGGER.error("Cannot get upload info", e);
        }
    }

    public <ResponseType, RequestType> ResponseType callApi(String location, String method,
                                                            RequestType requestData, GenericType<ResponseType> entityType)
            throws ServerException {
        // The empty TreeMap adds no extra headers.
        Map<String, String> additionalHeaders = new TreeMap<String, String>();
        return callApi(location, method, requestData, additionalHeaders, entityType);
    }

    /**
     * Supports only POST and PUT. Any other method throws NotImplementedException, which the
     * generic catch below turns into a cannotQueryModel ServerException.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location, String method,
                                                            RequestType requestData,
                                                            Map<String, String> additionalHeaders, GenericType<ResponseType> entityType)
            throws ServerException {
        try {
            // The location is appended to the base URL plus "/api": "/v1/version/automate" becomes
            // B/api/v1/version/automate.
            WebTarget webTarget = client.target(proxyConfiguration.getBaseUrl() + "/api" + location);
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
            if (authToken != null) {
                invocationBuilder = invocationBuilder.header("Authorization", "Bearer " + authToken);
            }
            // Extra headers are added after Authorization, so an Authorization entry in the map is
            // also set on the request.
            for (String additionalHeader : additionalHeaders.keySet()) {
                invocationBuilder = invocationBuilder.header(additionalHeader, additionalHeaders.get(additionalHeader));
            }
            Response response;
            switch (method) {
                case "POST":
                    response = invocationBuilder.post(Entity.json(requestData));
                    break;
                case "PUT":
                    response = invocationBuilder.put(Entity.json(requestData));
                    break;
                default:
                    throw new NotImplementedException("Method " + method + " not implemented in server API with body");
            }
            // Any status outside 2xx is an error here. bufferEntity lets the body be read twice,
            // first as ResponseStatus and then, if that fails, as plain text.
            if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                response.bufferEntity();
                ResponseStatus responseStatus = new ResponseStatus();
                try {
                    responseStatus = response.
                            readEntity(ResponseStatus.class);
                    // The body counts as a ResponseStatus only with a non-null message and a
                    // non-zero code. Otherwise the raw text becomes the message, with code 500.
                    if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
                        throw new IOException("Response is not ResponseStatusModel");
                    }
                    responseStatus.setRedirectUrl(null);
                } catch (Exception e) {
                    responseStatus.setMessage(response.readEntity(String.class));
                    responseStatus.setCode(500);
                }
                LOGGER.error(" /api" + location + " responded with HTTP/" + response.getStatus() +
                        " " + responseStatus.getTitle() + " " + responseStatus.getMessage());
                throw new ServerException(responseStatus);
            }
            ResponseType responseData = response.readEntity(entityType);
            return responseData;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query proxy, " + e.getMessage());
            // Connection errors, an unsupported method and unreadable bodies all become
            // cannotQueryModel, with model "proxy" and the exception message.
            throw new ServerException(new TranslationResponseStatus("cannotQueryModel", new HashMap<String, String>() {
                {
                    put("model", "proxy");
                    put("exception", e.getLocalizedMessage());
                }
            }));
        }
    }

    /**
     * The body-less variant supports only GET and DELETE, and authenticates with the same bearer
     * token as the body variant.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location,
                                                            String method, GenericType<ResponseType> entityType) throws ServerException {
        try {
            WebTarget webTarget = client.target(
                    proxyConfiguration.getBaseUrl() + "/api" + location);
            Invocation.Builder invocationBuilder = webTarget.
                    request(MediaType.APPLICATION_JSON);
            if (authToken != null) {
                invocationBuilder = invocationBuilder.header("Authorization",
                        "Bearer " + authToken);
            }
            Response response;
            switch (method) {
                case "GET":
                    response = invocationBuilder.get();
                    break;
                case "DELETE":
                    response = invocationBuilder.delete();
                    break;
                default:
                    throw new NotImplementedException("Method " + method +
                            " not implemented in server API without body");
            }
            // A 401 maps to couldNotAuthenticateToEngineServer without reading the body. Any
            // status other than exactly 200, including 204 and other 2xx codes, is then handled as
            // an error, unlike the body variant.
            if (response.getStatus() == HttpServletResponse.SC_UNAUTHORIZED) {
                throw new ServerException(new TranslationResponseStatus("couldNotAuthenticateToEngineServer"));
            } else if (response.getStatus() != HttpServletResponse.SC_OK) {
                response.bufferEntity();
                ResponseStatus responseStatus = new ResponseStatus();
                try {
                    responseStatus = response.
                            readEntity(ResponseStatus.class);
                    if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
                        throw new IOException("Response is not ResponseStatusModel");
                    }
                    responseStatus.setRedirectUrl(null);
                } catch (Exception e) {
                    responseStatus.setMessage(response.readEntity(String.class));
                    responseStatus.setCode(500);
                }
                LOGGER.error("proxy /api" + location + " responded with HTTP/" + response.getStatus() +
                        " " + responseStatus.getTitle() + " " + responseStatus.getMessage());
                throw new ServerException(responseStatus);
            }
            ResponseType responseData = response.readEntity(entityType);
            return responseData;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            // Same wrapping as the body variant: a ServerException passes through and everything
            // else becomes cannotQueryModel for model proxy.
            LOGGER.error("Cannot query proxy , " + e.getMessage());
            throw new ServerException(new TranslationResponseStatus("cannotQueryModel", new HashMap<String, String>() {
                {
                    put("model", "proxy");
                    put("exception", e.getLocalizedMessage());
                }
            }));
        }
    }

    /**
     * The scheduler decides per dataset and caller whether the upload may proceed. A refusal sends
     * an empty 401 and flushes it; otherwise the tus service handles the upload as that username.
     */
    public void processDataSetRequest(String datasetId, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String username = getUsernameAllowedDataset(datasetId, request);
        if (username == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.flushBuffer();
        } else {
            tusFileUploadService.process(request, response, username);
        }
    }

    /**
     * The scheduler's 200 body is returned as the username, and any other status gives null. The
     * worker's own token is never sent here, only the caller's header, and only while the worker
     * holds a token.
     */
    public String getUsernameAllowedDataset(String datasetId, HttpServletRequest request) {
        WebTarget webTarget = client.target(
                proxyConfiguration.getBaseUrl() + "/api/v1/scheduler" +
                        "/resources/dataset/proxy/dataset/" + datasetId);
        Invocation.Builder invocationBuilder = webTarget.
                request(MediaType.APPLICATION_JSON);
        if (authToken != null) {
            // Forward the caller's own credentials so the scheduler checks access for that user
            invocationBuilder = invocationBuilder.header("Authorization",
                    request.getHeader("Authorization"));
        }
        Response authResponse = invocationBuilder.
                get();
        if (authResponse.getStatus() == HttpServletResponse.SC_OK) {
            return authResponse.readEntity(String.class);
        } else {
            // Closing the unread error response releases its connection.
            authResponse.close();
            return null;
        }
    }

    /**
     * Null while the worker is not logged in to the scheduler.
     */
    public String getAuthToken() {
        return authToken;
    }

    public ProxyStorageService getProxyStorageService() {
        return proxyStorageService;
    }
}

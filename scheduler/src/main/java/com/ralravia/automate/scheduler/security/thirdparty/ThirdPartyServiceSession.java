/*
 * Base for sessions that call a third-party REST service for one scheduler user, holding the
 * service definition, the user's credential, an HTTP client and a status with its log. A session
 * starts closed; initialize checks the licence and sign-in, then opens it through the subclass's
 * startSession, and validateRequest reopens it lazily before each request and refreshes expired
 * OIDC tokens. callApiResponse sends every request through prepareRequest, logs it to a log
 * channel, retries failures with backoff, turns error statuses into exceptions and hands back a
 * detached copy of the response that readResponseEntity can parse. calculateStatus and
 * updateExpiryWarning turn licence, sign-in and token-expiry state into status messages.
 * Subclasses supply licensing, session start and stop, testing and cloning, and can override the
 * optional features that otherwise throw UnsupportedOperationException.
 */
package com.ralravia.automate.scheduler.security.thirdparty;

import au.com.bytecode.opencsv.CSVWriter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.api.script.RestSSLException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.StatusLogger;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.licence.exceptions.LicenseException;
import com.ralravia.automate.utils.logging.ApiClientsLogChannels;
import com.ralravia.automate.utils.logging.CircularBufferLog;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ActionRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ImportedObjectsParseResult;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyServiceDefinition;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyUserCredential;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.message.internal.OutboundJaxrsResponse;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * T1 is the concrete service type and T2 the credential type; setService and setUserCredential
 * cast to them without a check, so a mismatched object fails only where a subclass uses it as T1
 * or T2.
 */
public abstract class ThirdPartyServiceSession<T1 extends ThirdPartyService, T2 extends ThirdPartyUserCredential> implements AutoCloseable, Cloneable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThirdPartyServiceSession.class);

    protected static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    protected static final Pattern httpsPattern = Pattern.compile("(?i)^https?://");
    protected final SchedulerApplication schedulerApplication;
    protected final String userId;

    /**
     * Not final: it is set after the private constructor runs and can be swapped through
     * setService, so the anonymous logger always reads the current value.
     */
    protected T1 service;

    protected T2 userCredential;
    protected Client client;
    /**
     * True until startSession succeeds in initialize; close sets it back, and validateRequest
     * reopens the session while it is set.
     */
    protected boolean closed;
    protected String version;

    /**
     * Holds the last licence failure from calculateStatus or validateRequest and is cleared by
     * their next successful licence check.
     */
    private LicenseException licenseException;

    protected boolean reattemptEnabled;
    /**
     * Counts every attempt, the first included, so the default of 3 allows at most two retries.
     */
    protected int maxAttempts;
    /**
     * In seconds, because callApiResponse sleeps for this value times 1000 milliseconds and
     * doubles it after each retried response.
     */
    protected int initialDelayBetweenAttempts;
    /**
     * In milliseconds, because updateExpiryWarning compares it with the gap between the token
     * expiry and now in epoch milliseconds; zero or less turns the near-expiry warning off.
     */
    protected long expireWarningThreshold;

    protected final Status status;
    protected final StatusLogger logger;
    protected final CircularBufferLog log;

    /**
     * Cleared by close; clearExpiredCache removes only the stale entries.
     */
    protected final CachedObjectMap<Object> cachedObjects;

    private final Gson gson;
    private final transient LogHandler logHandler;

    /**
     * The channel that callApiResponse writes requests and responses to; it is null after
     * construction and initialize does not assign it.
     */
    protected LogChannel logChannel;

    /**
     * Shared setup for both public constructors: the session starts closed, with retries off,
     * three attempts and a 10 second first delay.
     */
    private ThirdPartyServiceSession(String userId, SchedulerApplication schedulerApplication, String serviceId) {
        this.schedulerApplication = schedulerApplication;
        this.userId = userId;

        this.client = null;
        this.closed = true;

        this.reattemptEnabled = false;
        this.maxAttempts = 3;
        this.initialDelayBetweenAttempts = 10;

        this.status = new Status();
        this.log = new CircularBufferLog();
        this.cachedObjects = new CachedObjectMap<>();
        // Whenever the status log changes, the cached third-party service resource entry for this
        // service is reset, so the service must already be set before anything is logged.
        this.logger = new StatusLogger(userId, status, log) {
            @Override
            public void onLogUpdated() {
                schedulerApplication.getThirdPartyServiceResource().resetCache(ThirdPartyServiceSession.this.service.getId());
            }
        };

        this.gson = new Gson();
        this.logHandler = LogHandler.getInstance();
        this.logChannel = null;
    }

    public ThirdPartyServiceSession(String userId, T1 service, T2 userCredential, SchedulerApplication schedulerApplication) {
        this(userId, schedulerApplication, service.getId());

        this.service = service;
        this.userCredential = userCredential;
    }

    /**
     * Copies a session by cloning its service and credential and keeping its version, expiry
     * threshold and licence failure; the client, open state, retry settings and log channel return
     * to constructor defaults, so the copy must be initialized again.
     */
    public ThirdPartyServiceSession(ThirdPartyServiceSession<T1, T2> session) {
        this(session.getUserId(), session.schedulerApplication, session.getService().getId());

        this.service = (T1) session.getService().clone();
        this.userCredential = (T2) session.getUserCredential().clone();
        this.version = session.version;

        this.expireWarningThreshold = session.getExpireWarningThreshold();
        this.licenseException = session.getLicenseException();
    }

    /**
     * Returns null here; subclasses that change the service while running can return the new
     * definition.
     */
    public ThirdPartyService getUpdatedThirdPartyService() {
        return null;
    }

    public abstract void assertInstanceLicensed() throws LicenseException;

    protected abstract String testService(Map<String, Object> configuration) throws Exception;

    protected abstract void startSession(LogChannel logChannel, Set<String> whitelistedCertFingerprints) throws Exception;

    protected abstract void closeSession();

    @Override
    public abstract ThirdPartyServiceSession<T1, T2> clone();

    /**
     * The optional operations below throw an exception naming the concrete class unless a subclass
     * overrides them.
     */
    public Object proxy(ApiProxyRequest apiProxyRequest) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " proxy not supported");
    }

    public Map<String, String> handleAction(ActionRequest<String> actionRequest) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " handling actions not supported");
    }

    public void exportAsCsv(CSVWriter csvWriter, String optionsJson) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " CSV export not supported");
    }

    public Object getObjects(String serviceObjectType, Map<String, Object> parameters) throws IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " objects not supported");
    }

    public ImportedObjectsParseResult<?> parseImportedObjects(String serviceObjectType, List<String[]> objectRows) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " parsing imported objects not supported");
    }

    public List<ThirdPartyServiceDefinition> getServicesDefinition(String bearerToken) {
        return null;
    }

    /**
     * Returns true here, so validateRequest lets OIDC sessions without an override go ahead even
     * when the token is missing or expired.
     */
    public boolean refreshToken() throws IOException {
        return true;
    }

    /**
     * Drops "ServiceClient" from the class name, so a class named ExampleServiceClient yields
     * "logApiExample"; the key selects both the log channel and the user's troubleshoot setting in
     * initialize.
     */
    public String getLogKey() {
        return "logApi" + getClass().getSimpleName().replace("ServiceClient", "");
    }

    public Object getClient(){
        return this;
    }

    public void initialize() throws IOException {
        initialize(false);
    }

    /**
     * Synchronized so that concurrent callers cannot start the same session twice. An open session
     * is left as it is unless restart is true, in which case it is closed and started again. A
     * disabled or signed-out service returns without opening, leaving closed set.
     */
    public synchronized void initialize(boolean restart) throws IOException {
        try {
            this.assertInstanceLicensed();

            if (!closed) {
                if (restart) {
                    close();
                } else {
                    return;
                }
            }

            if (service.getEnabled() && getSignedIn()) {
                // The log channel and troubleshoot setting are keyed by the offline user's
                // printable name when one exists, otherwise by the raw user id.
                OfflineUser offlineUser = SchedulerApplication.getInstance().getSecurityResource().getOfflineUserFromId(userId);

                String username;
                if (offlineUser != null) {
                    username = offlineUser.getMainIdentifier().getPrintableName();
                } else {
                    username = userId;
                }

                LogChannel logChannel = ApiClientsLogChannels.getInstance().getLogChannel(getLogKey(), username);

                Boolean logEnabled = SchedulerApplication.getInstance().getUserSettingsResource().getUserCategorySetting(username, "troubleshoot", getLogKey(), Boolean.class);
                // A missing troubleshoot setting counts as false, so logging stays off until the
                // user turns it on.
                logChannel.setEnabled(logEnabled != null && logEnabled);

                Set<String> whitelistedCertFingerprints = this.getWhitelistedCertFingerprints();

                this.startSession(logChannel, whitelistedCertFingerprints);

                // Reached only if startSession did not throw; after a failed restart the session
                // stays closed.
                closed = false;
            }
        }
        catch (Exception e) {
            LOGGER.error("Error initializing client", e);
            logger.addError(iu.getFormattedString("ThirdPartySession.Error.CannotInitializeClient", ExceptionUtils.getExceptionPrintableMessage(e)));

            throw new IOException(iu.getFormattedString("ThirdPartySession.Error.CannotInitializeClient", ExceptionUtils.getExceptionPrintableMessage(e)));
        }
    }

    /**
     * Merges the service's fingerprints with those of its OIDC authentication service when the
     * service signs in through OIDC. The HashSet drops duplicates, and the result is empty, never
     * null, when neither source has any.
     */
    public Set<String> getWhitelistedCertFingerprints() {

        Set<String> whitelistedCertFingerprints = new HashSet<>();

        if(this.service.getWhitelistedCertFingerprints() != null){
            whitelistedCertFingerprints.addAll(this.service.getWhitelistedCertFingerprints());
        }

        if(this.service.usingOidcAuthenticationMethod() && this.service.getAuthenticationServiceId() != null){
            UserService userService = SchedulerApplication.getInstance().getUserServiceResource().getUserService(this.service.getAuthenticationServiceId());

            // Any other kind of user service adds no fingerprints.
            if(userService instanceof OidcUserService){
                OidcUserService oidcUserService = (OidcUserService) userService;

                if(oidcUserService.getWhitelistedCertFingerprints() != null){
                    whitelistedCertFingerprints.addAll(oidcUserService.getWhitelistedCertFingerprints());
                }

            }
        }

        return whitelistedCertFingerprints;
    }

    public void testService() throws Exception {
        testService(null);
    }

    /**
     * Opens the session and runs the same checks as a real request before calling the subclass's
     * test with the given values.
     */
    public String test(Map<String, Object> values) throws Exception {
        initialize();
        validateRequest();

        return testService(values);
    }

    /**
     * Clears cached objects and the status log before the subclass releases its resources. A
     * failure in closeSession is only logged, so the session is always marked closed.
     */
    @Override
    public void close() {
        cachedObjects.clear();
        logger.reset();

        try {
            this.closeSession();
        } catch (Exception e) {
            LOGGER.error("Error closing client", e);
        }

        closed = true;
    }

    /**
     * Prefixes the key with the simple class name, so key "Title" in class FooSession gives
     * "FooSession.Title".
     */
    public String getTranslationKey(String key) {
        return getClass().getSimpleName() + "." + key;
    }

    /**
     * Lower-cases the first letter of the simple class name and appends text, so "Title" in
     * FooSession gives "fooSessionTitle"; the class needs a non-empty simple name for the
     * substring to work.
     */
    public String getUiTranslationKey(String text) {
        String simpleName = getClass().getSimpleName();
        String camelCaseName = simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1);
        return camelCaseName + text;
    }

    /**
     * With no authentication method the credential's token and username are blanked and its
     * signed-in flag is recomputed from them.
     */
    public void calculateAuthStatus() {
        LOGGER.debug("Computing status, before: " + service.getAuthenticationMethod() + ", " + userCredential.getUsername());

        if (ThirdPartyAuthenticationMethod.NONE.equals(service.getAuthenticationMethod()) && userCredential != null) {
            userCredential.setToken("");
            userCredential.setUsername("");

            userCredential.updateSignedIn();
        }

        LOGGER.debug("Computing status, after: " + service.getAuthenticationMethod() + ", " + userCredential.getUsername());
    }

    public void calculateStatus() {
        calculateStatus(true);
    }

    /**
     * A disabled service, null or false, always ends with a cleared status whatever reset is.
     * Otherwise at most one sign-in message is added: info when not signed in, a warning when
     * stale, or the expiry check when neither applies.
     */
    public void calculateStatus(boolean reset) {
        if (reset) {
            status.reset();
        }

        if (!Boolean.TRUE.equals(service.getEnabled())) {
            status.reset();
            return;
        }
        
        try {
            assertInstanceLicensed();
            licenseException = null;

            if (getSignInRequired()) {
                if (!getSignedIn()) {
                    logger.addInfo(iu.getString("ThirdPartySession.Error.NotSignedIn"));
                } else if (getStale()) {
                    logger.addWarning(iu.getString("ThirdPartySession.Warning.Stale"));
                } else {
                    updateExpiryWarning();
                }
            }
        } catch (Exception e) {
            licenseException = new LicenseException(e);
            logger.addWarning(e.getMessage());
        }
    }

    protected void updateExpiryWarning() {
        // A credential with a non-blank refresh token gets no expiry warning.
        if (userCredential.getRefreshToken() != null && !userCredential.getRefreshToken().isBlank()) {
            return;
        }
        
        // skip warning if service is disabled
        if(!service.getEnabled()){
            return;
        }

        // Calculate if the token is about to expire and set warning if applicable
        Long tokenExpiryDate = userCredential.getTokenExpiryDate();
        if (tokenExpiryDate != null) {
            // The expired flag decides first, so the threshold is checked only for tokens not yet
            // marked expired.
            if (userCredential.getExpired()) {
                logger.addWarning(iu.getString("ThirdPartySession.Warning.Expired"));
            } else if (expireWarningThreshold > 0) {
                long timeTillExpire = tokenExpiryDate - DateTime.now(DateTimeZone.UTC).getMillis();
                if (timeTillExpire < expireWarningThreshold) {
                    // Hours are rounded up and never below 1: with 30 h 10 min left, ceil(30.17)
                    // is 31, which is over 24, so days are ceil(31/24) = 2; with 5 minutes left,
                    // or a negative gap, the warning says 1 hour.
                    int hoursTillExpire = Math.max(1, (int) Math.ceil(timeTillExpire / 1000.0 / 60 / 60));
                    if (hoursTillExpire > 24) {
                        int daysTillExpire = Math.max(1, (int) Math.ceil(hoursTillExpire / 24.0));
                        logger.addWarning(iu.getNumeralFormattedString("ThirdPartySession.Warning.TokenWillExpireWithinDays", daysTillExpire, daysTillExpire));
                    } else {
                        logger.addWarning(iu.getNumeralFormattedString("ThirdPartySession.Warning.TokenWillExpireWithinHours", hoursTillExpire, hoursTillExpire));
                    }
                }
            }
        }
    }

    /**
     * Checks the given status with proxyRequest false, so any status of 400 or above also throws.
     */
    protected <RequestType> Response callApiResponse(String url, String method, Entity<RequestType> body, Integer expectedStatus) throws IOException {
        return callApiResponse(url, method, body, expectedStatus, false);
    }

    /**
     * Passes no expected status, so only the 400-and-above check applies, and it is skipped when
     * proxyRequest is true.
     */
    protected <RequestType> Response callApiResponse(String url, String method, Entity<RequestType> body, boolean proxyRequest) throws IOException {
        return callApiResponse(url, method, body, null, proxyRequest);
    }

    protected <RequestType> Response callApiResponse(String url, String method, Entity<RequestType> body, Integer expectedStatus, boolean proxyRequest) throws IOException {
        // expectedStatus is passed on here. Callers of this overload get the
        // 400-and-above check, and the check for a specific status when one is given.
        return callApiResponse(url, method, body, expectedStatus, proxyRequest, false);
    }

    /**
     * With originalResponse true, the first response that arrives is returned raw, unread and
     * unchecked, with no retry, and the caller must close it. Otherwise the body is read, logged,
     * checked and copied into a new Response before the original is closed.
     */
    protected <RequestType> Response callApiResponse(String url, String method, Entity<RequestType> body, Integer expectedStatus, boolean proxyRequest, boolean originalResponse) throws IOException {
        logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent(method + " " + url));
        if (body != null) {
            // The body is logged as Gson's JSON form of the whole Entity wrapper.
            logHandler.addLogEvent(logChannel.getLogEvent(gson.toJson(body) + "\n"));
        } else {
            logHandler.addLogEvent(logChannel.getLogEvent(""));
        }

        boolean updated = false;
        Response response;
        String stringResponse;
        // Doubles after each retried response and stops at 90, so delays run 10, 20, 40, 80, 90
        // seconds with the default start.
        int delayFactorSeconds = initialDelayBetweenAttempts;

        int attempt = 1;
        try {
            while (true) {
                try {
                    // Built again on every attempt, so validateRequest runs each time and a
                    // refreshed token or reopened session is picked up.
                    Invocation.Builder builder = prepareRequest(url);

                    switch (method) {
                        case "GET":
                            response = builder.get();
                            break;
                        case "POST":
                            response = builder.post(body);
                            break;
                        case "PUT":
                            response = builder.put(body);
                            break;
                        case "PATCH":
                            response = builder.method("PATCH", body);
                            break;
                        case "DELETE":
                            response = builder.delete();
                            break;
                        default:
                            throw new IllegalArgumentException("HTTP Method: " + method + " not implemented for " + getClass().getSimpleName());
                    }
                } catch (Exception e) {
                    // On an SSL handshake failure without configured fingerprints, probe the URL with a dummy-fingerprint client
                    if ((e.getCause() != null && e.getCause() instanceof SSLHandshakeException || e.getMessage().contains("SSLHandshakeException")) && (this.service.getWhitelistedCertFingerprints() == null || this.service.getWhitelistedCertFingerprints().stream().allMatch(cert -> cert.trim().isEmpty()))) {
                        // The probe sends a GET through a client that checks certificates against
                        // a placeholder fingerprint. If the probe throws, a RestSSLException
                        // carrying the message of the probe exception's cause is raised. If the
                        // probe gets any response, only its status is logged, and the original
                        // exception falls through to the retry check below.
                        Set<String> dummyFingerprints = new HashSet<>();
                        dummyFingerprints.add("dummy-fingerprint");
                        try{
                            Client dummyClient = WsRsRestClientFactory.getClientWithWhitelistValidation(this.getClientName() + "-dummyFingerprint", dummyFingerprints, true);
                            Response dummyResponse = dummyClient.target(url).request(MediaType.APPLICATION_JSON).get();
                            LOGGER.info("Got response code " + dummyResponse.getStatus());
                        }catch (Exception ex){
                            if (e.getCause() != null && e.getCause() instanceof SSLHandshakeException || e.getMessage().contains("SSLHandshakeException")) {
                                throw new RestSSLException(ex.getCause().getMessage());
                            }else{
                                throw e;
                            }
                        }
                    }
                    
                    // Exceptions are retried at once, with no sleep, until attempt reaches
                    // maxAttempts.
                    if(!reattemptEnabled || attempt >= maxAttempts) {
                        throw e;
                    }
                    LOGGER.error("Exception during request", e);
                    logHandler.addLogEvent(logChannel.getLogEvent("Retrying ..."));
                    attempt++;

                    continue;
                }

                if (originalResponse) {
                    return response;
                }

                stringResponse = response.readEntity(String.class);
                stringResponse = stringResponse != null ? stringResponse.trim() : "";

                logHandler.addLogEvent(logChannel.getPreTimeStampedLogEvent("HTTP/" + response.getStatus()));
                logHandler.addLogEvent(logChannel.getLogEvent(stringResponse + "\n"));

                // Only a retryable status with retries on and attempts left goes round again; each
                // other case leaves the loop with the last response and its body.
                if (!reattemptResponse(response, stringResponse) || !reattemptEnabled || attempt >= maxAttempts) {
                    break;
                }

                logHandler.addLogEvent(logChannel.getLogEvent("Retrying ..."));
                attempt++;

                // The response is closed before the sleep because it is dropped once the next
                // attempt starts.
                response.close();
                try {
                    Thread.sleep(delayFactorSeconds * 1000L);
                } catch (InterruptedException e) {
                    LOGGER.error(e);
                    // The interrupt flag is restored and the loop goes on, so later sleeps in this
                    // call end at once.
                    Thread.currentThread().interrupt();
                }

                delayFactorSeconds = Math.min(delayFactorSeconds * 2, 90);
            }

            logHandler.addLogEvent(logChannel.getSeparator());

            // && binds tighter than ||: a status of 400 or more fails unless this is a proxy
            // request, and a non-zero expected status fails on any mismatch even for proxies. For
            // example, expecting 201 and getting 200 throws with the message "METHOD url HTTP/200
            // body".
            if ((response.getStatus() >= 400) && !proxyRequest || (expectedStatus != null) && (expectedStatus != 0) && (response.getStatus() != expectedStatus)) {
                String errorMessage = method + " " + url + " HTTP/" + response.getStatus() + " " + stringResponse;
                throw new ThirdPartyRestException(errorMessage, response.getStatus(), stringResponse);
            }

            // A successful call after an error or warning clears the stale flag and recomputes the
            // status, and the finally block then resets the cached service entries.
            if (status.getCode() == State.ERROR || status.getCode() == State.WARNING) {
                userCredential.setStale(false);
                calculateStatus();
                updated = true;
            }

            // Holds the already-read string body instead of a stream, so the original can be
            // closed and readResponseEntity can parse the copy later.
            Response proxyResponse = Response.status(response.getStatus())
                                            .location(response.getLocation())
                                            .type(response.getMediaType())
                                            .entity(stringResponse)
                                            .build();

            response.close();

            return proxyResponse;
        } catch (Exception e) {
            // Every failure in the loop or the checks, including ThirdPartyRestException, is added
            // to the status log before it is rethrown.
            logger.addError(iu.getFormattedString("ThirdPartySession.Error.Request", ExceptionUtils.getExceptionPrintableMessage(e)), false);

            updated = true;

            throw e;
        } finally {
            // Resets the cached entry for this credential's service and the cached service list so
            // that the changed status shows on the next read.
            if (updated) {
                ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICE, userCredential.getThirdPartyServiceId());
                ResponseCache.getInstance().resetKeyId(CacheKey.THIRD_PARTY_SERVICES);
            }
        }
    }

    /**
     * Synchronized like initialize, and validateRequest runs first so that the shared client is
     * open and the token is current before the bearer header is built.
     */
    protected synchronized Invocation.Builder prepareRequest(String url) throws IOException {
        validateRequest();

        return client.target(url)
                .request(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + userCredential.getToken());
    }

    protected void validateRequest() throws IOException {
        try {
            assertInstanceLicensed();
            licenseException = null;

            if (getSignInRequired() && !getSignedIn()) {
                throw new IllegalStateException(iu.getFormattedString("ThirdPartySession.Error.NotSignedIn"));
            }

            // A closed session opens itself here, so callers need not call initialize before a
            // request.
            if (closed) {
                initialize();
            }

            // For OIDC services, a missing or expired token triggers refreshToken, and a false
            // result stops the request as expired.
            if (service.usingOidcAuthenticationMethod() && (userCredential.getToken() == null || userCredential.getExpired())) {
                if (!refreshToken()) {
                    throw new IllegalStateException(iu.getFormattedString("ThirdPartySession.Warning.Expired"));
                }
            }
        } catch (LicenseException e) {
            licenseException = e;
            throw e;
        }
    }

    /**
     * Retries only 5xx statuses, so 503 is retried while 429 or 404 are not; subclasses can widen
     * this.
     */
    protected boolean reattemptResponse(Response response, String responseString) {
        return response.getStatus() >= 500 && response.getStatus() < 600;
    }

    /**
     * Extracts error.message from a JSON body such as {"error":{"message":"Bad value: ."}}, which
     * with status 400 gives "HTTP/400 Bad value.". A body that is not JSON, or has no such
     * message, keeps the raw text and only logs a warning.
     */
    protected String parseErrorResponse(Response response, String responseString) {
        String result = responseString;
        try {
            Map<String, Object> endServiceResponseMap = SerializationUtils.fromJson(responseString, Map.class);

            Object endServiceResponseError = endServiceResponseMap.get("error");
            if (endServiceResponseError instanceof Map) {
                Object endServiceResponseMessage = ((Map<String, Object>) endServiceResponseError).get("message");
                if (endServiceResponseMessage != null) {
                    result = endServiceResponseMessage.toString().replace(": .", ".").trim();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot parse " + service.getPrintableServiceType() + " error message", e);
        }

        return "HTTP/" + response.getStatus() + " " + result;
    }

    /**
     * Responses rebuilt by callApiResponse are outbound Jersey responses whose entity is a String,
     * so they are parsed with the given Jackson mapper, and a blank body gives null; other
     * responses are read through JAX-RS.
     */
    protected <ResponseType> ResponseType readResponseEntity(ObjectMapper objectMapper, Response response, GenericType<ResponseType> entityType) throws JsonProcessingException {
        if (response instanceof OutboundJaxrsResponse) {
            JavaType javaType = objectMapper.getTypeFactory().constructType(entityType.getType());

            String result = (String) response.getEntity();
            if (result == null || result.trim().isEmpty()) {
                return null;
            }

            return objectMapper.readValue(result, javaType);
        } else {
            return response.readEntity(entityType);
        }
    }

    public String getClientName(){
        return this.service.getPrintableServiceType() +" Client: " + this.getId();
    }

    public String getId() {
        return getId(service, userId);
    }

    /**
     * Sessions using OIDC client credentials share one id per service across users. Any other
     * method joins service id, user id and scope name with no separator, so service svc1, user u7
     * and a scope named X give "svc1u7X".
     */
    public static String getId(ThirdPartyService thirdPartyService, String userId){

        if(thirdPartyService.getAuthenticationMethod() == ThirdPartyAuthenticationMethod.OIDC_CLIENT_CREDENTIALS){
            return thirdPartyService.getId();
        }
        return thirdPartyService.getId() + userId + thirdPartyService.getAuthenticationScope().name();
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Goes through internalSetService so that subclasses can react when the service changes.
     */
    public void setService(ThirdPartyService service) {
        internalSetService((T1) service);
    }

    public void setUserCredential(ThirdPartyUserCredential userCredential) {
        this.userCredential = (T2) userCredential;
    }

    /**
     * Closes the session before the credential signs out, so a later request fails the sign-in
     * check instead of using the open client.
     */
    public void signOut() {
        close();
        userCredential.signOut();
    }

    public String getServiceId() {
        return service.getId();
    }

    /**
     * Connected means signed in, or not needing sign-in, with no error status; warnings still
     * count as connected.
     */
    public boolean getConnected() {
        return getSignedIn() && status.getCode() != State.ERROR;
    }

    /**
     * Services whose authentication method needs no sign-in always count as signed in.
     */
    public boolean getSignedIn() {
        return userCredential.getSignedIn() || !getSignInRequired();
    }

    public boolean getSignInRequired() {
        return service.getAuthenticationMethod().getSignInRequired();
    }

    public boolean getStale() {
        return userCredential.getStale();
    }

    public void setStale(boolean stale) {
        this.userCredential.setStale(stale);
    }

    public void clearExpiredCache() {
        this.cachedObjects.clearExpired();
    }

    public T1 getService() {
        return service;
    }

    protected void internalSetService(T1 service) {
        this.service = service;
    }

    public T2 getUserCredential() {
        return userCredential;
    }

    public Status getStatus() {
        return status;
    }

    public CircularBufferLog getLog() {
        return log;
    }

    public StatusLogger getLogger() {
        return logger;
    }

    public boolean getClosed() {
        return closed;
    }

    public long getExpireWarningThreshold() {
        return expireWarningThreshold;
    }

    public void setExpireWarningThreshold(long expireWarningThreshold) {
        this.expireWarningThreshold = expireWarningThreshold;
    }

    public LicenseException getLicenseException() {
        return licenseException;
    }
}

/*
 * Periodically registers this server with a remote scheduler. The constructor builds a REST client
 * that checks the scheduler's certificate against an optional whitelisted fingerprint, then
 * schedules this task on a daemon Timer with the configured bootstrap delay and ping interval.
 * Each run reads the last ping time from the config resource. When no ping time is recorded, or
 * the last ping is older than one interval, it logs in with a nonce-based code to get a bearer
 * token and POSTs a Server description to the resource pool's self-registration endpoint. The
 * callApi overloads add the token and the pool access-key headers and turn unsuccessful responses
 * into ServerException.
 */
package com.ralravia.automate.server.workers;

import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.exceptions.ServerException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.server.Server;
import com.ralravia.automate.utils.models.api.user.SystemApiKeyAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserSession;
import com.ralravia.automate.utils.security.SecurityUtils;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.commons.lang.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RegistrationWorker extends TimerTask implements Closeable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RegistrationWorker.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private ServerApplication serverApplication;
    private ServerConfiguration configuration;
    private Client client;
    /**
     * Bearer token from the most recent successful login, or null; when null, requests carry no
     * Authorization header. refreshAuthToken resets it before every registration attempt.
     */
    private String authToken;

    public RegistrationWorker(ServerApplication serverApplication) throws GeneralSecurityException {
        this.serverApplication = serverApplication;
        this.configuration = serverApplication.getConfiguration();

        Set<String> fingerprints = new HashSet<>();
        // The fingerprint is added only when configured, so without one the set passed to the
        // client factory is empty.
        if (configuration.getRegistrationSchedulerWhitelistedCertificateFingerprint() != null) {
            fingerprints.add(configuration.getRegistrationSchedulerWhitelistedCertificateFingerprint());
        }
        // A random id is appended to the client name, so each worker instance gets a distinct
        // name.
        client = DropwizardRestClientFactory.getClientWithWhitelistValidation("Server"+ UidUtils.getRandom(), fingerprints, serverApplication, serverApplication.getConfiguration());

        // A daemon Timer does not keep the JVM alive. Scheduling from the constructor starts pings
        // on its own once the bootstrap delay has passed, and later runs repeat with a fixed delay
        // of one ping interval.
        Timer timer = new Timer(true);
        timer.schedule(this, serverApplication.getConfiguration().getRegistrationBootstrapDelay(), serverApplication.getConfiguration().getRegistrationPingInterval());
    }

    @Override
    public synchronized void run() {
        try{
            DateTime lastPingDate = serverApplication.getConfigResource().getLastPingDateTime();
            // Age stays 0 when no ping is recorded, but the null check below still forces
            // registration in that case.
            long age = 0L;
            if (lastPingDate != null){
                age = DateTime.now(DateTimeZone.UTC).getMillis()-lastPingDate.getMillis();
            }
            // With a 60000 ms interval, a last ping 90000 ms ago gives age 90000 > 60000 and the
            // server registers; a last ping 30000 ms ago skips this run.
            if (lastPingDate == null || age > serverApplication.getConfiguration().getRegistrationPingInterval()){
                registerWithScheduler();
            }
        }catch (Exception e){
            LOGGER.error("Cannot handle registration", e);
        }
    }

    private void registerWithScheduler() {
        // Without a scheduler URL, registration is disabled and the run does nothing more.
        if (configuration.getAutoRegistrationSchedulerUrl() != null) {
            LOGGER.info("Attempting to register with Scheduler at " + configuration.getAutoRegistrationSchedulerUrl());
            Server server = new Server();
            server.setName(configuration.getAutoRegistrationServerName());
            server.setId(serverApplication.getInstanceId());
            server.setUrl(configuration.getAutoRegistrationServerUrl());

            try {
                // refreshAuthToken handles its own failure and leaves authToken null, so the
                // registration POST is still sent, just without an Authorization header.
                refreshAuthToken();
                // For pool id "p1" this posts to
                // <schedulerUrl>/api/v1/scheduler/resources/resourcePools/p1/selfRegistration. The
                // String response is discarded, and a failure is only logged.
                callApi("/v1/scheduler/resources/resourcePools/" + configuration.getAutoRegistrationSchedulerResourcePoolId() + "/selfRegistration", "POST", server, new GenericType<String>(){});
            }catch (ServerException e){
                LOGGER.error("Cannot register server", e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        LOGGER.warn("Hard closing Registration worker");

    }

    /**
     * Delegates to the header-taking overload with an empty header map.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData, GenericType<ResponseType> entityType) throws ServerException {
        Map<String,String> additionalHeaders = new TreeMap<>();
        return callApi(location, method, requestData, additionalHeaders, entityType);
    }

    /**
     * Sends a JSON body with POST or PUT. The configured roles become repeated query values, so
     * roles [a, b] produce ?roles=a&roles=b.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location, String method, RequestType requestData, Map<String,String> additionalHeaders, GenericType<ResponseType> entityType) throws ServerException {
        try {
            WebTarget webTarget = client.target(serverApplication.getConfiguration().getAutoRegistrationSchedulerUrl()+"/api"+location);

            webTarget = webTarget.queryParam("roles", configuration.getAutoRegistrationRoles().toArray());

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
            // During login the token has just been cleared, so the login request itself goes out
            // unauthenticated.
            if (authToken != null){
                invocationBuilder = invocationBuilder.header("Authorization", "Bearer "+authToken);
            }
            if (configuration.getAutoRegistrationSchedulerResourcePoolAccessKey() != null){
                invocationBuilder = invocationBuilder.header("X-Resource-Pool-Access-Key", configuration.getAutoRegistrationSchedulerResourcePoolAccessKey());
            }

            // Extra headers are added after the token and access-key headers.
            for (String additionalHeader: additionalHeaders.keySet()){
                invocationBuilder = invocationBuilder.header(additionalHeader, additionalHeaders.get(additionalHeader));
            }

            Response response;

            // Any method other than POST or PUT throws NotImplementedException, which the generic
            // catch below reports as a cannotQueryModel ServerException.
            switch (method) {
                case "POST":
                    response = invocationBuilder.post(Entity.json(requestData));
                    break;
                case "PUT":
                    response = invocationBuilder.put(Entity.json(requestData));
                    break;
                default:
                    throw new NotImplementedException("Method "+method+" not implemented in server API with body");
            }

            // Any 2xx status counts as success here, whereas the bodyless overload accepts only
            // exactly 200.
            if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                // Buffering lets the body be read a second time as plain text if parsing it as a
                // ResponseStatus fails.
                response.bufferEntity();
                ResponseStatus responseStatus = new ResponseStatus();
                try {
                    responseStatus = response.readEntity(ResponseStatus.class);
                    // A body that parses but has no message or a zero code is treated as foreign.
                    // The fallback then stores the raw text with code 500 whatever the real HTTP
                    // status was; an HTTP 404 with an HTML body, for example, becomes code 500
                    // with the HTML as its message.
                    if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
                        throw new IOException("Response is not ResponseStatusModel");
                    }
                    responseStatus.setRedirectUrl(null);
                } catch (Exception e) {
                    responseStatus.setMessage(response.readEntity(String.class));
                    responseStatus.setCode(500);
                }

                LOGGER.error(" /api" + location + " responded with HTTP/" + response.getStatus() + " " + responseStatus.getTitle() + " " + responseStatus.getMessage());

                throw new ServerException(responseStatus);
            }

            ResponseType responseData = response.readEntity(entityType);

            return responseData;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query Scheduler, " + e.getMessage());

            // The anonymous map subclass can capture e because a catch parameter is effectively
            // final. The error is reported under the "proxy" model with the exception's localized
            // message.
            throw new ServerException(new TranslationResponseStatus("cannotQueryModel", new HashMap<String, String>() {
                {
                    put("model", "proxy");
                    put("exception", e.getLocalizedMessage());
                }
            }));
        }
    }

    /**
     * Bodyless overload for GET and DELETE; unlike the body overload, it sends no roles query
     * parameter and no extra headers.
     */
    public <ResponseType, RequestType> ResponseType callApi(String location, String method, GenericType<ResponseType> entityType) throws ServerException {
        try {

            WebTarget webTarget = client.target(serverApplication.getConfiguration().getAutoRegistrationSchedulerUrl() + "/api" + location);

            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);

            if (authToken != null){
                invocationBuilder = invocationBuilder.header("Authorization", "Bearer "+authToken);
            }

            if (configuration.getAutoRegistrationSchedulerResourcePoolAccessKey() != null){
                invocationBuilder = invocationBuilder.header("X-Resource-Pool-Access-Key", configuration.getAutoRegistrationSchedulerResourcePoolAccessKey());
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
                    throw new NotImplementedException("Method "+method+" not implemented in server API without body");
            }

            // A 401 is mapped to a dedicated translation key before any attempt to parse the body.
            if (response.getStatus() == 401) {
                throw new ServerException(new TranslationResponseStatus("couldNotAuthenticateToEngineServer"));
            }

            // Any status other than exactly 200, including other 2xx codes such as 204, is treated
            // as an error.
            if (response.getStatus() != 200) {
                response.bufferEntity();
                ResponseStatus responseStatus = new ResponseStatus();
                try {
                    responseStatus = response.readEntity(ResponseStatus.class);
                    if (responseStatus.getMessage() == null || responseStatus.getCode() == 0) {
                        throw new IOException("Response is not ResponseStatusModel");
                    }
                    responseStatus.setRedirectUrl(null);
                } catch (Exception e) {
                    responseStatus.setMessage(response.readEntity(String.class));
                    responseStatus.setCode(500);
                }

                LOGGER.error("proxy /api" + location + " responded with HTTP/" + response.getStatus() + " " + responseStatus.getTitle() + " " + responseStatus.getMessage());

                throw new ServerException(responseStatus);
            }

            ResponseType responseData = response.readEntity(entityType);

            return responseData;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Cannot query Scheduler , " + e.getMessage());

            throw new ServerException(new TranslationResponseStatus("cannotQueryModel", new HashMap<String, String>() {
                {
                    put("model", "proxy");
                    put("exception", e.getLocalizedMessage());
                }
            }));
        }
    }

    /**
     * The token is cleared first, so the login request goes out without a stale token and a failed
     * login leaves none behind. A fresh random nonce is combined with the API secret to derive the
     * one-time code.
     */
    private void refreshAuthToken(){
        authToken = null;

        SystemApiKeyAuthenticationSubmission systemApiKeyAuthenticationSubmission = new SystemApiKeyAuthenticationSubmission();
        systemApiKeyAuthenticationSubmission.setUsername("Engine Server");
        systemApiKeyAuthenticationSubmission.setNonce(SecurityUtils.getSecureRandomSecret());
        String code = SecurityUtils.getTokenFromApiSecret(serverApplication.getConfiguration().getApiSecret(), systemApiKeyAuthenticationSubmission.getNonce());

        systemApiKeyAuthenticationSubmission.setCode(code);

        try{
            // The login goes through the body overload, so it also carries the roles query
            // parameter and the pool access-key header.
            UserSession userSession = callApi("/v1/users/internalCode", "POST",systemApiKeyAuthenticationSubmission, new GenericType<UserSession>(){});
            authToken = userSession.getToken();
            LOGGER.info("Successfully authenticated to Scheduler as "+userSession.getName());
        }catch (ServerException e){
            LOGGER.error("Cannot authenticate to Scheduler", e);
            authToken = null;

        }

    }

}

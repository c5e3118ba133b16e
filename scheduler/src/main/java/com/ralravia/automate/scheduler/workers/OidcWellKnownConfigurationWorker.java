/*
 * Keeps an OIDC user service's well-known configuration and its JSON Web Key provider current. A
 * daemon Timer calls run every 60000 ms, and run fetches on a separate daemon thread, waiting up
 * to a minute before interrupting it; setOidcUserService instead swaps the model and fetches at
 * once on the caller's thread. A fetch reads the configuration through a whitelist-validated REST
 * client, downloads the keys named by its jwks_uri, builds the provider, and passes this worker to
 * the service's OidcUserServiceClient. Once the timer has started, the client, configuration map
 * and provider are updated under this object's monitor. Failures become error text on the model's
 * status.
 */
package com.ralravia.automate.scheduler.workers;

import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class OidcWellKnownConfigurationWorker extends TimerTask implements Closeable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcWellKnownConfigurationWorker.class);
    private static final InternationalizationUtils iu =
            InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;         //!< link to the controller to query for data
    /**
     * One permit: a tick that finds a ping cycle still running is skipped instead of queued.
     */
    private final Semaphore pingServerSemaphore;                     //!< Semaphore to control concurrent requests
    /**
     * A daemon timer, so it does not keep the JVM alive; it is cancelled in close.
     */
    private final Timer timer;
    private OidcUserService model;                                   //!< model to test
    private Client client;                                           //!< SSL verification client/connector
    /**
     * Null until the first successful key load, and set back to null if jwks_uri cannot form a
     * URL.
     */
    private JwkProvider jwkProvider;
    private Map<String, Object> wellKnownConfiguration;              //!< Well Known configuration (keys and urls)

    public OidcWellKnownConfigurationWorker(SchedulerApplication schedulerApplication, OidcUserService model) {
        this.schedulerApplication = schedulerApplication;
        this.model = model;
        // Starts as an empty, non-null map. After this, the update check in
        // pingWellKnownConfiguration replaces it only with a non-null map, so the field stays
        // non-null.
        this.wellKnownConfiguration = new HashMap<>();

        pingServerSemaphore = new Semaphore(1);
        // The client name uses the model id, so the model must be assigned first. The semaphore is
        // created before scheduling because a delay of 0 lets run start at once.
        initializeClient();

        timer = new Timer(true);
        // The first run happens immediately, then one runs every 60000 ms.
        timer.schedule(this, 0, 60000);
    }

    /**
     * Initializes the worker with the OIDC model
     * @param model
     */
    public void setOidcUserService(OidcUserService model) {
        // The model is swapped without rebuilding the client, so requests keep using the client
        // built for the earlier model until a failed request rebuilds it. The ping here runs on
        // the caller's thread, with no timeout.
        this.model = model;
        try{
            if(model.getStatus().getCode() == State.ERROR){
                model.getStatus().reset();
            }
            pingWellKnownConfiguration();
        }
        catch (Exception e){
            LOGGER.error(model + " ping error", e);
            // Any failure, including a failed retry, becomes error text on the new model's status;
            // for TLS handshake failures, handleCertificateException builds the text.
            model.getStatus().setError("Unable to ping, " + handleCertificateException(e));
        }
    }

    private void initializeClient() {
        // When the close succeeds, the field is left null, so if creation below fails, later
        // fetches skip the request.
        safeCloseClient();
        try {
            client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
                    "OIDCAuthenticationServiceWorker-" + model.getId(),
                    model.getWhitelistedCertFingerprints(), schedulerApplication, schedulerApplication.getConfiguration()
            );
        } catch (Exception e) {
            LOGGER.error("Cannot create client", e);
        }
    }

    /**
     * Gets the received well known configuration
     * @return JWT configuration
     */
    public Map<String, Object> getWellKnownConfiguration() {
        return wellKnownConfiguration;
    }

    /**
     * Gets the JWK Provider used to validate JWTs
     * @return JWK Provider
     */
    public JwkProvider getJwkProvider() {
        return jwkProvider;
    }

    /**
     * Stops the timer so that the worker is cancelled from the process
     * @throws IOException
     */
    public void close() throws IOException {
        try{
            if(timer != null)
                timer.cancel();
            safeCloseClient();
        }
        catch (Exception e){
            LOGGER.warn(model + " cannot cancel timer");
        }
    }

    public void safeCloseClient() {
        synchronized (this){
            // The field is cleared only after a successful close. If close throws, the old client
            // stays in place and the failure is logged only at debug level.
            if(client != null){
                try{
                    client.close();
                    // Do not use this client after close
                    client = null;
                }
                catch (Exception e){
                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("Unable to close client", e);
                    }
                }
            }
        }
    }

    /**
     * Implementation of timer thread execution
     */
    @Override
    public void run() {
        // Disabled services are skipped before the permit is taken. The thread checks again
        // because setOidcUserService can replace the model in the meantime.
        if(!model.getEnabled()){
            return;
        }

        boolean lockAvailable = pingServerSemaphore.tryAcquire();
        if(lockAvailable){
            Thread pingServerThread = new Thread(() -> {
                try {
                    if(model.getStatus().getCode() == State.ERROR){
                        model.getStatus().reset();
                    }
                    if(model.getEnabled()) pingWellKnownConfiguration();
                }
                catch (Exception e){
                    LOGGER.error(model + " ping error", e);
                    model.getStatus().setError("Unable to ping, " + handleCertificateException(e));
                }
            });
            pingServerThread.setDaemon(true);
            pingServerThread.setName("Authentication Service (" + model.getName() + ") - ping");
            pingServerThread.start();
            try {
                // With these fixed 60000 ms waits, a hung fetch can hold the timer thread for up
                // to 120000 ms: one wait before the interrupt and one after it.
                pingServerThread.join(60000);
                // if thread has not ended, interrupt it to release all thread locks
                if(pingServerThread.isAlive()){
                    LOGGER.error(model + " ping did not complete");
                    LOGGER.warn(model + " stack trace:");
                    for(StackTraceElement stackTraceElement : pingServerThread.getStackTrace()){
                        LOGGER.warn("\t" + stackTraceElement.toString());
                    }

                    LOGGER.warn(model + " Interrupting");
                    pingServerThread.interrupt();

                    // wait for thread to finish
                    pingServerThread.join(60000);
                    if(pingServerThread.isAlive()){
                        LOGGER.error(model + " ping thread did not interrupt");
                    }
                }
            }
            catch (InterruptedException e) {
                LOGGER.error(model + " cannot wait for ping thread to complete", e);
                // Reached only when the timer thread is interrupted while waiting. The status is
                // replaced with a timeout error, and the stored configuration is kept.
                model.getStatus().reset();
                model.getStatus().setError(iu.getString("Generic.CannotQueryDetails.TimeOut"));
            }

            // Released once the ping thread has ended or been abandoned, so the next tick may
            // start a fresh ping.
            pingServerSemaphore.release();
        }
        else{
            LOGGER.warn(model + " ping lock not available");
        }
    }


    // region private and public methods

    /**
     * Generates the ping request and updates well known configuration URLs
     */
    private void pingWellKnownConfiguration() {
        // The service client may be null; in that case the configuration still updates, but no one
        // is notified.
        OidcUserServiceClient oidcUserServiceClient =
                schedulerApplication.getUserServiceResource().getOidcUserServiceClient(model.getId());
        pingWellKnownConfiguration(oidcUserServiceClient);
    }

    /**
     * The method is synchronized, and the block below takes the same monitor again, which Java
     * allows. As a result, a fetch, client rebuild or key load never overlaps another on this
     * worker.
     */
    public synchronized void pingWellKnownConfiguration(OidcUserServiceClient oidcUserServiceClient) {
        String wellKnownConfigurationUri = getWellKnownConfigurationUri();
        Map<String, Object> updatedWellKnownConfiguration = null;
        // Ensure only one query attempt is run at a time
        synchronized(this) {
            // With no client, no request is made, the update below is skipped, and the model
            // status is left unchanged.
            if (client != null) {
                Response response = null;
                try {
                    response = client.target(wellKnownConfigurationUri)
                            .request(MediaType.APPLICATION_JSON).get();
                }catch(Exception ex) {
                    // Attempt to restart the client and try again
                    initializeClient();
                    // Only one retry is made; if it also throws, the exception leaves this method
                    // and the caller records it as a status error.
                    response = client.target(wellKnownConfigurationUri)
                            .request(MediaType.APPLICATION_JSON).get();
                }

                // A non-200 reply records the status code and body as an error and keeps the
                // previous configuration.
                if (response.getStatus() != HttpServletResponse.SC_OK) {
                    String error = response.readEntity(String.class);
                    model.getStatus().setError(iu.getFormattedString("UserService.OIDC.InvalidWellKnownConfiguration",
                            response.getStatus(), error));
                } else {
                    updatedWellKnownConfiguration = response.readEntity(Map.class);
                }
            }

            // Only update when a new configuration was received
            if (wellKnownConfiguration == null ||
                    (updatedWellKnownConfiguration != null &&
                            updatedWellKnownConfiguration != wellKnownConfiguration)) {
                // Update our Jwt configuration
                wellKnownConfiguration = updatedWellKnownConfiguration;
                // The check above compares map references, and a freshly read map is a different
                // object from the stored one. So every successful fetch replaces the configuration
                // and reloads the keys, even when the content is unchanged.
                loadJwtKeys();

                if (oidcUserServiceClient != null) {
                    // Hands over this worker, so the service client can read the new configuration
                    // and provider through the getters.
                    oidcUserServiceClient.updateWellKnownConfiguration(this);
                }
            }
        }
    }

    // End region

    // region private methods

    /**
     * Loads jwks data to an in memory resource (stream) and creates a JWK provider from that
     */
    private void loadJwtKeys(){
        synchronized(this) {
            try {
                // A configuration without jwks_uri fails here with an exception that is not caught
                // below, so it reaches the caller.
                String context = wellKnownConfiguration.get("jwks_uri").toString();

                // The key set is fetched through the same whitelist-validated client as the
                // configuration.
                WebTarget webTarget = client.target(context);
                Invocation.Builder invocationBuilder = webTarget.request();
                Response response = invocationBuilder.get();
                String content = response.readEntity(String.class);
                response.close();

                // URL delegates opening connections to the given handler, which here is built from
                // the body already downloaded; UrlJwkProvider reads its keys by opening this URL.
                URL clientUrl = new URL(
                        null,
                        context,
                        new ClientUrlStreamHandler(content)
                );

                jwkProvider = new UrlJwkProvider(clientUrl);
            }
            catch(MalformedURLException e){
                jwkProvider = null;
                LOGGER.error("Cannot load JWK Provider", e);
            }
        }
    }

    /**
     * Generates the correct OIDC well known configuration URI depending on the user service type
     * @return The well known configuration URI
     */
    private String getWellKnownConfigurationUri() {
        // OIDC services use the configured address as is. For the MICROSOFT type the parts are
        // joined with no separator: for example, authority A/, tenant T and a version other than
        // V1 give A/T/v2.0/.well-known/openid-configuration, and V1 omits the v2.0 segment. Other
        // service types yield null.
        if (model.getUserServiceType() == UserServiceType.OIDC) {
            return model.getWellKnownConfiguration();
        }
        else if (model.getUserServiceType() == UserServiceType.MICROSOFT) {
            MicrosoftUserService microsoftUserService = (MicrosoftUserService)model;
            String openIdConfiguration = microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1
                    ? "/.well-known/openid-configuration"
                    : "/v2.0/.well-known/openid-configuration";

            return microsoftUserService.getAuthorityUrl() + microsoftUserService.getTenant() + openIdConfiguration;
        }

        return null;
    }

    /**
     * Builds the status text for a failed ping. A TLS handshake failure is recognised either by
     * the cause's type or by the message text.
     */
    private String handleCertificateException(Exception e){

        // is SSL certificate issue?
        if(e.getCause() != null && e.getCause() instanceof SSLHandshakeException
                || e.getMessage().contains("SSLHandshakeException")){
            Response response = null;
            try{
                // A probe request through a client whose only whitelisted fingerprint is the
                // literal Invalid, used to compare its failure message with the original one.
                Client dummyClient =
                        DropwizardRestClientFactory.getClientWithWhitelistValidation(
                                "OIDCAuthenticationServiceWorker-" + model.getId() + "-dummyFingerprint",
                                new HashSet<>(List.of("Invalid")),
                                schedulerApplication,
                                schedulerApplication.getConfiguration()
                        );
                response = dummyClient
                        .target(getWellKnownConfigurationUri())
                        .request(MediaType.APPLICATION_JSON)
                        .get();
            }
            catch(Exception ex){
                // Equal messages mean the probe failed the same way, so only the original error is
                // reported; different messages are reported together in the fingerprint message.
                if(e.getLocalizedMessage().equals(ex.getLocalizedMessage())){
                    return iu.getFormattedString("LicenseUtils.CouldNotInitializeServer", e.getLocalizedMessage());
                }
                else{
                    return iu.getFormattedString(
                            "LicenseUtils.CouldNotInitializeServerWithFingerprint",
                            e.getLocalizedMessage(), ex.getLocalizedMessage()
                    );
                }
            }
            finally {
                // The probe response is closed whether or not the request succeeded.
                if(response != null){
                    response.close();
                }
            }
        }
        // Also reached for failures that are not TLS handshake failures, and when the probe
        // request does not throw.
        return iu.getFormattedString("LicenseUtils.CouldNotInitializeServer", e.getLocalizedMessage());
    }

    // End region
}

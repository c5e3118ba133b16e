package com.ralravia.automate.scheduler.security.oidc;

import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.OidcWellKnownConfigurationWorker;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.user.OidcLoginMode;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriInfo;

public abstract class OidcUserServiceClient extends UserServiceClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcUserServiceClient.class);

    protected final SchedulerApplication schedulerApplication;

    protected OidcUserService oidcUserService;
    protected Client client;

    protected final Map<String, OidcPartialUser> stateToPartialUser;
    protected final Map<String, Exception> stateToError;

    private final CountDownLatch configurationLatch;
    private Map<String, Object> wellKnownConfiguration;
    private JwkProvider jwkProvider;

    /**
     * Creates a new OIDC user service client
     * @param schedulerApplication The Scheduler application
     * @param oidcUserService The OIDC user service model
     * @throws GeneralSecurityException If an error occurs initializing the client's SSL context
     */
    public OidcUserServiceClient(final SchedulerApplication schedulerApplication,
                                 final OidcUserService oidcUserService) throws GeneralSecurityException {
        this.schedulerApplication = schedulerApplication;
        // update runs before the maps and latch are assigned, so it and initializeClient must not
        // touch stateToPartialUser, stateToError or configurationLatch; an overriding update in a
        // subclass would see them still null.
        update(oidcUserService);
        // update already built a client, so this call closes that one and builds a second; the
        // constructor leaves client null if building it throws.
        initializeClient();

        // Plain HashMaps with no locking; concurrent login callbacks touching them need outside
        // synchronization.
        stateToPartialUser = new HashMap<>();
        stateToError = new HashMap<>();

        // The latch counts down once, so the first updateWellKnownConfiguration call releases
        // every waiter and later calls change the fields without blocking anyone.
        configurationLatch = new CountDownLatch(1);
    }

    /**
     * Creates a new OIDC user service client and applies the worker's well-known configuration
     * @param schedulerApplication The Scheduler application
     * @param oidcUserService The OIDC user service model
     * @param worker The OIDC wellknown configuration worker providing the configuration
     * @throws GeneralSecurityException If an error occurs initializing the client's SSL context
     */
    public OidcUserServiceClient(final SchedulerApplication schedulerApplication, final OidcUserService oidcUserService,
                                 final OidcWellKnownConfigurationWorker worker) throws GeneralSecurityException {
        this(schedulerApplication, oidcUserService);
        updateWellKnownConfiguration(worker);
    }

    /**
     * Checks to see if the given OIDC state value paired to partial user data we have in-memory
     * @param state The OIDC state value
     * @return true if we know about the partial user data associated with the state value; false otherwise
     */
    public boolean isStateTracked(final String state) {
        return stateToPartialUser.containsKey(state);
    }

    /**
     * Checks to see if the given UI nonce is paired to partial user data we have in-memory
     * @param uiNonce The nonce
     * @return true if we know about the partial user data associated to the UI nonce; false otherwise
     */
    public boolean isUiNonceTracked(final String uiNonce) {
        // UI nonces share the same map as states, so a nonce is tracked only if it was stored
        // under its own key in stateToPartialUser.
        return stateToPartialUser.containsKey(uiNonce);
    }

    /**
     * Removes the exception of the given nonce from the in-memory holding map
     * @param nonce The nonce to remove
     * @return The removed error; null is returned if no error was found to exist with the nonce
     */
    public Exception removeException(final String nonce) {
        return stateToError.remove(nonce);
    }

    /**
     * Retrieves the partial user data associated to the given state value
     * @param state The state string
     * @return The partial user data
     */
    public OidcPartialUser getPartialUser(final String state) {
        return stateToPartialUser.get(state);
    }

    /**
     * Finds the partial user data associated to the given state value, removes it from in-memory holding, and
     * returns the bearer user credentials associated to that partial user
     * @param state The state string
     * @return The user credentials if they were found; null otherwise
     */
    public BearerUser removeUser(final String state) {
        // Both the partial user and any stored error are dropped for the state, so a later lookup
        // of either returns null.
        final OidcPartialUser partialUser = stateToPartialUser.remove(state);
        stateToError.remove(state);
        if (partialUser == null) {
            return null;
        }
        // Returns null when the exchange has not yet completed, because the bearer user is only
        // set after the code is traded.
        return partialUser.getBearerUser();
    }

    /**
     * Checks to see if the OIDC user service being used is disabled and, if so, throws an exception
     * @throws JwkException If the OIDC user service is disabled
     */
    protected void checkEnabled() throws JwkException {
        // A null enabled flag throws NullPointerException on unboxing rather than being treated as
        // disabled.
        if (!oidcUserService.getEnabled()) {
            throw new JwkException("Authentication service is not enabled");
        }
    }

    /**
     * Refreshes the credentials of the given user
     * @param user The user to refresh
     */
    public abstract boolean refresh(final BearerUser user);

    /**
     * Generates new credentials for the user using the refresh token generated at time of initial login
     * @param refreshToken The refresh token
     * @return The new credentials
     * @throws IOException If an error occurs refreshing the token
     */
    public abstract Map<String, Object> refreshToken(String refreshToken) throws IOException;

    /**
     * Generates a bearer user from the OAuth authorization code received in the response
     * @param code The OAuth authorization code received from the response
     * @param state The OAuth state string received from the response
     * @param partialUser The partial user data
     * @return The user credentials
     * @throws Exception If an error occurs failing the callback
     */
    public abstract BearerUser trackAuthenticationCode(String code, String state,
            final OidcPartialUser partialUser) throws Exception;

    /**
     * Generate OAuth login URL.  If this URL is followed by a browser, it allows the User
     * to log in and ultimately send an OAuth Authentication Response to the callback URL
     * @param callback The callback URL
     * @param burpState 2nd half of the combined OAuth state
     * @param nonce The nonce to include in the token
     * @param loginMode The login mode for this exchange
     * @return The new OAuth login URL
     * @throws UnsupportedEncodingException If an error occurs generating the URL
     * @throws NoSuchAlgorithmException If an error occurs generating the URL
     */
    public abstract String getOAuthAuthorizeUrl(String callback, String burpState, String nonce, OidcLoginMode loginMode)
            throws UnsupportedEncodingException, NoSuchAlgorithmException;

    /**
     * After a user has logged in with the remote OIDC provider, this method will process the subsequent callback
     *  and either indicate authentication success or failure
     * @param request The original HTTP request
     * @param urlInfo The original HTTP URL
     * @param code The OAuth authorization code
     * @param combinedState The full state string, possibly combined with additional login mode data
     * @param session_state The OAuth session state
     * @param error The OAuth error string
     * @param errorDescription The OAuth error string description
     * @param errorUri The OAuth error string URI
     */
    public abstract void processOidcOAuthResponse(HttpServletRequest request, UriInfo urlInfo, String code, String combinedState,
                                                  String session_state, String error, String errorDescription, String errorUri);

    /**
     * Performs a token revocation
     * @param refreshToken The refresh token to revoke
     */
    public abstract void revokeToken(String refreshToken);

    /**
     * Generates the OAuth logout URL from the well-known configuration of the remote OIDC provider
     * @param postLogoutRedirectUrl The post-logout redirect URL
     * @param idTokenHint The OAuth ID token hint used to identify the user to log out
     * @return The OAuth logout URL
     */
    /*
spec: id_token_hint
    Previously issued ID Token passed to the logout endpoint as
a hint about the End-User's current authenticated session with
    the Client.  This is used as an indication of the party to be
    logged out.
 
spec: post_logout_redirect_uri
    URL to which the RP is requesting that the End-User's User
Agent be redirected after a logout has been performed.  The
    value MUST have been previously registered with the OP.
    */
    public String getOAuthSignOutUrl(final String postLogoutRedirectUrl, final String idTokenHint) {
        // Blocks until the first configuration arrives; a null configuration here throws
        // NullPointerException.
        final String oAuthSignOutUrl = (String) getWellKnownConfiguration().get("end_session_endpoint");
        
        // Without an end_session_endpoint no provider logout is possible, so the caller is sent
        // straight to the redirect URL, which may itself be null.
        if(oAuthSignOutUrl==null) return postLogoutRedirectUrl;

        // build optional GET parameters
        final List<String> queryParams = new ArrayList<>();
        if(idTokenHint != null) queryParams.add("id_token_hint=" + URLEncoder.encode(idTokenHint, StandardCharsets.UTF_8));
        if(postLogoutRedirectUrl != null) queryParams.add("post_logout_redirect_uri="+URLEncoder.encode(postLogoutRedirectUrl, StandardCharsets.UTF_8));
        // With both values present the result has the form
        // endpoint?id_token_hint=...&post_logout_redirect_uri=..., each value URL-encoded as
        // UTF-8; with neither, the bare endpoint is returned.
        if(queryParams.size() > 0) return oAuthSignOutUrl + "?" + String.join("&", queryParams);

        // return built sign out url
        return oAuthSignOutUrl;
    }

    public boolean valid() {
        // Unlike the getters, this does not wait on the latch, so it reports false until the first
        // configuration is applied, and also for an empty map.
        return wellKnownConfiguration != null && wellKnownConfiguration.size() > 0;
    }

    /**
     * Blocks until well-known configuration is available; logs an error if an interruption occurs
     * @return The well-known configuration
     */
    protected Map<String, Object> getWellKnownConfiguration() {
        try {
            // With the one-argument constructor this waits until some caller invokes
            // updateWellKnownConfiguration; with no such call it never returns.
            configurationLatch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the current field is returned, which can still be
            // null if no configuration has arrived.
            Thread.currentThread().interrupt();
            LOGGER.error("Interrupted while waiting for first wellknownConfiguration update", e);
        }
        return wellKnownConfiguration;
    }

    /**
     * Blocks until JWK provider is available; logs an error if an interruption occurs
     * @return The JWK provider
     */
    protected JwkProvider getJwkProvider() {
        try {
            configurationLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error("Interrupted while waiting for first wellknownConfiguration update", e);
        }
        return jwkProvider;
    }

    /**
     * Helper method to update the internal well-known configuration map
     * @param worker The worker providing configuration data
     */
    public void updateWellKnownConfiguration(final OidcWellKnownConfigurationWorker worker) {
        // Both fields are written before countDown so waiting threads see the configuration and
        // the provider together.
        wellKnownConfiguration = worker.getWellKnownConfiguration();
        this.jwkProvider = worker.getJwkProvider();

        configurationLatch.countDown();
    }

    @Override
    public void close() {
        try {
            // Close failures are swallowed and logged only at debug level so shutdown never throws
            // here.
            if (client != null) {
                client.close();
            }
        } catch (final Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to close client", e);
            }
        }
    }

    @Override
    public void update(final UserService userService) {
        // Throws ClassCastException for any service that is not an OidcUserService, before the old
        // client is closed.
        oidcUserService = (OidcUserService) userService;
        initializeClient();
    }

    private void initializeClient() {
        try {
            // The previous client is closed before the new one is built; a failure closing it is
            // only logged at debug level so rebuilding still proceeds.
            if (client != null) {
                client.close();
            }
        } catch (final Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to close client", e);
            }
        }

        try {
            client = DropwizardRestClientFactory.getClientWithWhitelistValidation(this.getClass().getSimpleName() + oidcUserService.getId(),
                    oidcUserService.getWhitelistedCertFingerprints(),
                    schedulerApplication,
                    schedulerApplication.getConfiguration());
        } catch (final Exception e) {
            // On failure the old client has already been closed but the field still holds it, so
            // later requests use a closed client.
            LOGGER.error("Cannot create client", e);
        }
    }

    /**
     * Listing user accounts is not supported here
     * @return Always null
     * @throws Exception Declared for inheriting classes
     */
    public List<UserAccount> getUserAccounts(final UserService userService, final boolean firstPageOnly) throws Exception {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public boolean supportsPasswordAuthentication() {
        return false;
    }

    /**
     * Overridden for inheriting classes to generate a bearer user from a password authentication submission (username,
     * authentication service, and password)
     * @param passwordAuthenticationSubmission The password authentication token
     * @return The user credentials
     * @throws Exception If an error occurs failing authentication
     */
    @Override
    public BearerUser authenticateUser(final PasswordAuthenticationSubmission passwordAuthenticationSubmission)
            throws Exception {
        // Returns null instead of throwing; supportsPasswordAuthentication is false, so callers
        // are expected not to reach this.
        return null;
    }

    public OidcUserService getOidcUserService() {
        return oidcUserService;
    }
}

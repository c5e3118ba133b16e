/*
 * Authenticates bearer token strings for Dropwizard and keeps an in-memory session registry.
 * registerUser and refreshUserToken create a primary token and a UI token and store them in two
 * concurrent maps. authenticate resolves a string by trying these sources in order: the registry,
 * the configured API secret, OIDC JWT access tokens matched by issuer, Microsoft OIDC clients, API
 * keys, ephemeral API keys, impersonation tokens and job tokens. Invalidation either removes a
 * token or leaves it in place with an invalidated date as a tombstone. A background sweep started
 * in the constructor invalidates expired tokens and later removes old tombstones.
 */
package com.ralravia.automate.scheduler.security.bearer;

import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.ralravia.automate.dropwizard.utils.security.bearer.ApiBearerUser;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.generic.GenericOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.generic.InvalidTokenException;
import com.ralravia.automate.scheduler.security.oidc.generic.OidcJwtUser;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.relativity.RelativityImpersonatedBearerUser;
import com.ralravia.automate.scheduler.security.relativity.RelativityImpersonationUtils;
import com.ralravia.automate.scheduler.workers.OidcWellKnownConfigurationWorker;
import com.ralravia.automate.utils.exceptions.AuthenticationResponseException;
import com.ralravia.automate.utils.exceptions.JwtException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.JwtUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.user.Logout;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.user.UserSession;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.RelativityUserImpersonationService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.security.SecurityUtils;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BearerAuthenticator implements Authenticator<String, BearerUser> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BearerAuthenticator.class);
    /**
     * Message bundle that supplies the localized text for the 401 responses thrown from
     * authenticate.
     */
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Sessions under this user name are left out of getActiveUserNames.
     */
    private static final String SSO_SERVICE_USER_NAME = "__SSO";

    private final SchedulerApplication schedulerApplication;
    private final SchedulerConfiguration schedulerConfiguration;
    private JwkProvider jwkProvider;

    /**
     * Keyed by primary token. OIDC JWT access tokens are also cached here under the raw JWT.
     * Entries invalidated with trackExpired true stay here until expireTokens removes them.
     */
    private final Map<String, BearerUserToken> tokenToBearerUserToken;
    /**
     * Maps a UI token to its primary token so that authenticateWithUiToken can reach the entry in
     * tokenToBearerUserToken.
     */
    private final Map<String, String> uiTokenToToken;

    public BearerAuthenticator(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;

        // Concurrent maps are needed because request threads and the sweep thread iterate and
        // modify these maps at the same time. Their iterators are weakly consistent and do not
        // throw ConcurrentModificationException.
        tokenToBearerUserToken = new ConcurrentHashMap<>();
        uiTokenToToken = new ConcurrentHashMap<>();

        // Task that runs automatically every 10 seconds and removes dead tokens
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first sweep runs at once. Because the delay is fixed and there is one thread, a slow
        // sweep postpones the next one and two sweeps never overlap.
        scheduledExecutorService.scheduleWithFixedDelay(this::expireTokens, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Method that returns the bearer user token associated to a given token.
     *
     * @return BearerUserToken, or null if the token is unknown.
     */
    public BearerUserToken getBearerUserToken(String token) {
        return tokenToBearerUserToken.get(token);
    }

    /**
     * authenticate compares incoming tokens with this value, derived from the configured API
     * secret and this instance's id, to recognise API callers as ApiBearerUser.
     */
    public String getTokenFromApiSecret() {
        return getTokenFromApiSecret(schedulerApplication.getInstanceId());
    }

    /**
     * Hashes "submittedDate:id" to SHA-256 hex. For example, submitted date 1000 and id j1 hash
     * the string "1000:j1". The result is null if the algorithm is unavailable. The job-token
     * branch of authenticate recomputes this value from the running job's settings to check a
     * token.
     */
    private String getJobApiHeaderData(JobModel jobModel) {
        try {
            String unhashedData = jobModel.getSubmittedDate() + ":" + jobModel.getId();
            String hashedData = SecurityUtils.computeSha256Hex(unhashedData);
            return hashedData;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Builds "job:<id>:<ciphertext>". The job branch of authenticate splits on ':' and requires
     * exactly three parts, so a colon inside the id or ciphertext would leave the token unmatched.
     * Returns null when encryption throws IOException.
     */
    public String getJobApiBearerToken(JobModel jobModel){
        try {
            String jobApiBearerToken = "job:" + jobModel.getId() + ":" + schedulerApplication.getEncryptor().encrypt(getJobApiHeaderData(jobModel));
            return jobApiBearerToken;
        } catch (IOException e) {
            LOGGER.error("Cannot set jobApiSecret");
            return null;
        }
    }

    public String getTokenFromApiSecret(String instanceId) {
        return SecurityUtils.getTokenFromApiSecret(schedulerConfiguration.getApiSecret(), instanceId);
    }

    public String getTokenFromApiSecret(String instanceId, String nonce) {
        return SecurityUtils.getTokenFromApiSecret(schedulerConfiguration.getApiSecret(), instanceId, nonce);
    }

    /**
     * Creates a fresh session for an already authenticated user. If configured, it first ends any
     * other active interactive session for that user. It then stores both tokens, records the user
     * for offline use and returns the name and tokens.
     */
    public UserSession registerUser(BearerUser bearerUser) {
        // Generate Bearer token
        BearerUserToken bearerUserToken = new BearerUserToken(bearerUser);
        bearerUserToken.generateTokens(schedulerConfiguration.getDowngradeWebWorkerToken());

        // Check if enforce single user session is enabled and this user is not API user
        try {
            // API, API key and OAuth users are exempt, so several of their sessions may coexist.
            // Any exception in this block is logged, and registration continues anyway.
            if (schedulerConfiguration.isEnforceSingleUserSession() &&
                    !(bearerUser instanceof ApiBearerUser) &&
                    !(bearerUser instanceof ApiKeyUser) &&
                    !(bearerUser instanceof OAuthBearerUser)) {
                // If so search for this user among the Bearer tokens and in case it is already logged in, then invalidate that one
                String invalidateUserToken = null;
                for (Map.Entry<String, BearerUserToken> entry : tokenToBearerUserToken.entrySet()) {
                    BearerUser compareUser = entry.getValue().getBearerUser();
                    String name = normalizeUsername(compareUser.getName());
                    String otherName = normalizeUsername(bearerUser.getName());
                    // Tombstoned entries are skipped. A user matches on the trimmed, lowercased
                    // name, or on an id that is non-null and equal. Because of the break, only the
                    // first active match is ended.
                    if (entry.getValue().getInvalidatedDate() == null && (name.equals(otherName) || (compareUser.getId() != null && compareUser.getId().equals(bearerUser.getId())))) {
                        invalidateUserToken = entry.getKey();
                        break;
                    }
                }
                if (invalidateUserToken != null) {
                    // The single-argument overload removes the old session from both maps at once
                    // and fires the logout side effects.
                    invalidateUserToken(invalidateUserToken);
                }
            }
        } catch(Exception e){
            LOGGER.error("Failed to invalidate session", e);
        }

        // The new token is stored only after the search, so the search can never find and end the
        // session being created.
        tokenToBearerUserToken.put(bearerUserToken.getToken(), bearerUserToken);
        uiTokenToToken.put(bearerUserToken.getUiToken(), bearerUserToken.getToken());

        // Persisting the user's id and identifiers lets the job-token branch of authenticate
        // rebuild the job submitter with getOfflineUser.
        trackOfflineUser(bearerUser);

        return new UserSession(bearerUserToken.getBearerUser().getName(), bearerUserToken.getToken(), bearerUserToken.getUiToken());
    }

    /**
     * Lowercases and then trims, so " Alice " and "alice" compare equal. A null name throws here,
     * and registerUser's catch absorbs it.
     */
    private String normalizeUsername(String username) {
        username = username.toLowerCase();
        username = username.trim();
        return username;
    }

    /**
     * Replaces a token while keeping the same BearerUser object, so the new token shares its
     * session id. Throws IllegalStateException when the token is no longer in the map.
     */
    public UserSession refreshUserToken(String token) {
        BearerUserToken bearerUserToken = tokenToBearerUserToken.get(token);
        if (bearerUserToken == null) {
            throw new IllegalStateException("Cannot get BearerToken from token, the token likely expired");
        }
        // The old entry stays in the map with a date rather than being removed. authenticate then
        // accepts it until the grace period passes. After that, using it ends every active token
        // of the same session.
        bearerUserToken.setInvalidatedDate(DateTime.now(DateTimeZone.UTC).getMillis()); // Mark the old bearer token as invalid immediately

        BearerUserToken refreshedToken = new BearerUserToken(bearerUserToken.getBearerUser());
        refreshedToken.generateTokens(schedulerConfiguration.getDowngradeWebWorkerToken());

        tokenToBearerUserToken.put(refreshedToken.getToken(), refreshedToken);
        uiTokenToToken.put(refreshedToken.getUiToken(), refreshedToken.getToken());

        return new UserSession(refreshedToken.getBearerUser().getName(), refreshedToken.getToken(), refreshedToken.getUiToken());
    }

    public void invalidateUserToken(String token) {
        invalidateUserToken(token, false);
    }

    /**
     * With trackExpired false, the token leaves both maps at once. With true, the entries remain
     * as tombstones so that late use can be detected, and expireTokens removes them later. The
     * logout side effects run in both cases, but only when the token was known.
     */
    public void invalidateUserToken(String token, boolean trackExpired) {
        BearerUserToken bearerUserToken = tokenToBearerUserToken.get(token);

        if(!trackExpired) {
            tokenToBearerUserToken.remove(token);
        }
        if (bearerUserToken != null) {
            bearerUserToken.setInvalidatedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            if(!trackExpired && bearerUserToken.getUiToken() != null){
                uiTokenToToken.remove(bearerUserToken.getUiToken());
            }

            BearerUser user = bearerUserToken.getBearerUser();
            if (user != null) {
                // Records the logout in the audit log under a random id, the session id and the
                // current time. It then notifies webhooks with the same user name and session id.
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), user.getSessionId(), DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.AUTH_LOGOUT, "", "N/A"));
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGOUT, new Logout(user.getName(), user.getSessionId()), user.getName());
                user.invalidate();

                // Utilization is closed by user name, while job filters are removed by session id.
                schedulerApplication.getUserResource().handleUtilizationUserLogOut(user.getName());

                schedulerApplication.getJobResource().removeJobFilterForSession(user.getSessionId());
            }
        }
    }

    /**
     * A null UI token falls back to the request header; if that fails, no user is returned. A UI
     * token with no mapping is tried as a primary token.
     */
    public Optional<BearerUser> authenticateWithUiToken(String uiToken, HttpServletRequest req) throws AuthenticationException {
        if (uiToken == null) {
            try {
                BearerUser user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(req);
                return Optional.of(user);
            } catch (AuthenticationResponseException e) {
                LOGGER.warn("Cannot authenticate user from header", e);
            }
            return Optional.empty();
        }

        // A UI token with no mapping is passed on as-is, so a primary token is also accepted here.
        String token = uiTokenToToken.get(uiToken);
        if (token != null)
            return authenticate(token);

        return authenticate(uiToken);
    }

    @Override
    public Optional<BearerUser> authenticate(String token) throws AuthenticationException {
        BearerUserToken bearerUserToken = tokenToBearerUserToken.get(token);
        BearerUser user = null;
        if (bearerUserToken != null) {
            user = bearerUserToken.getBearerUser();
            // Several tokens can share this user object after refreshes, so this records whichever
            // token the current request used.
            user.setBearerToken(token);

            // Check if the token is past its expiration, and beyond the grace period for future invalidations
            Long invalidatedDate = bearerUserToken.getInvalidatedDate();
            long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
            // The difference is in milliseconds. Example: invalidated at 1000 with a grace period
            // of 5000. A request at 5500 gives 4500 and goes on. A request at 7000 gives 6000 and
            // is rejected.
            if (invalidatedDate != null && currentTime - invalidatedDate > schedulerApplication.getConfiguration().getExpiredAuthTokenGracePeriod()) {

                // Check for any active token related to this sessionId, if found invalidate the token and throw 401
                String sessionId = bearerUserToken.getBearerUser().getSessionId();
                // There is no break, so every active token of the session is tombstoned. Reusing a
                // stale token after the grace period therefore also ends the session's refreshed
                // token.
                for(BearerUserToken t:tokenToBearerUserToken.values()){
                    if(t.getInvalidatedDate() == null && sessionId.equals(t.getBearerUser().getSessionId())){
                        LOGGER.warn("Attempting to login with with invalid token on session " + sessionId + ". Invalidating active token for this session.");
                        invalidateUserToken(t.getToken(), true);
                    }
                }

                // NotAuthorizedException is a JAX-RS runtime exception. It turns into a 401 JSON
                // response carrying the localized expiry text.
                throw new NotAuthorizedException(Response.status(Response.Status.UNAUTHORIZED)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(iu.getString("UserResource.TokenExpired"))
                        .build());
            }
        }
        if (user == null && token.equals(getTokenFromApiSecret())) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Token is for SSO authentication");
            user = new ApiBearerUser();
        }

        if (user == null) {
            try {
                // The claims are read without verification, only to pick a user service by its
                // "iss" value. Signature and claim checks happen in getUserFromAccessToken.
                Map<String, Object> tokenClaims = JwtUtils.getTokenClaimsNoVerify(token);
                Object userTokenIssuerObject = tokenClaims.get("iss");
                if (userTokenIssuerObject != null) {
                    String userTokenIssuer = userTokenIssuerObject.toString();

                    // Go through the permitted user services and determine a good user service to authenticate with
                    for (UserService userService : schedulerApplication.getUserServiceResource().getUserServices()) {
                        if (userService instanceof OidcUserService) {
                            OidcUserService oidcUserService = (OidcUserService) userService;

                            // Check if the token issuer for the user service worker, matches that token user issuer passed in
                            OidcWellKnownConfigurationWorker userServiceWorker = schedulerApplication.getUserServiceResource().getOidcWellKnownConfigurationWorker(oidcUserService.getId());
                            Object userServiceIssuerObject = userServiceWorker.getWellKnownConfiguration().get("issuer");
                            // The issuer from the service's well-known configuration must equal
                            // the token's issuer exactly.
                            if (userServiceIssuerObject != null && userServiceIssuerObject.toString().equals(userTokenIssuer)) {
                                try {
                                    // Ignore OpenID Connect user services that are disabled, this check is happening every authentication.
                                    // This check needs to be here because we will cache the user, so this is a way to disable a user, is to disable the user service.
                                    if (Boolean.TRUE.equals(oidcUserService.getEnableJwtAccessToken()) && Boolean.TRUE.equals(oidcUserService.getEnabled())) {
                                        OidcUserServiceClient userServiceClient = schedulerApplication.getUserServiceResource().getOidcUserServiceClient(oidcUserService.getId());
                                        if (userServiceClient instanceof GenericOidcUserServiceClient) {
                                            GenericOidcUserServiceClient genericOidcUserServiceClient = (GenericOidcUserServiceClient) userServiceClient;
                                            // Perform a check to determine if the token is VALID for the user service, it needs to have the right public key, and needs to
                                            // have the proper claims in the access token.
                                            OidcJwtUser oidcJwtUser = genericOidcUserServiceClient.getUserFromAccessToken(token);
                                            user = oidcJwtUser;
                                            // Caching under the raw JWT makes later requests with
                                            // this token succeed in the registry lookup.
                                            // registerUser then also creates a separate session
                                            // with its own tokens for the same user object.
                                            bearerUserToken = new BearerUserToken(user);
                                            tokenToBearerUserToken.put(token, bearerUserToken);
                                            schedulerApplication.getBearerAuthenticator().registerUser(user);
                                            break;
                                        }
                                    }
                                } catch (JwkException ex) {
                                    throw new InvalidTokenException(ex);
                                }
                            }
                        }
                    }
                }
            } catch (JwtException ex) {
                // Not a JWT token, ignore this one
            } catch (InvalidTokenException ex) {
                // Something is wrong with the claim
                LOGGER.error("Cannot authentication user", ex);
            } catch (Exception ex) {
                LOGGER.error("Cannot parse JWT token", ex);
            }
        }

        // The loop stops after the first client whose call does not throw, whatever that call
        // returns. Decode and verification failures are logged at debug level, and the next client
        // is tried.
        if (user == null && schedulerApplication.getUserServiceResource().getEnabledMicrosoftOidcClients().size() > 0) {
            for (MicrosoftOidcUserServiceClient microsoftOidcUserServiceClient : schedulerApplication.getUserServiceResource().getEnabledMicrosoftOidcClients()) {
                try {
                    user = microsoftOidcUserServiceClient.getUserFromToken(token);
                    break;
                } catch (JWTDecodeException ex) {
                    if (LOGGER.isDebugEnabled()) LOGGER.debug("Token is not JWT");
                } catch (JwkException | JWTVerificationException ex) {
                    LOGGER.debug("Token is not valid for service " + microsoftOidcUserServiceClient.getOidcUserService().getId(), ex);
                }
            }
        }

        // Check for API key
        if (user == null) {
            // A token of exactly two colon-separated parts, such as "k1:s3cr3t", is tried as key
            // id k1 with secret s3cr3t. It is tried as a regular key first, then as an ephemeral
            // key, then as an impersonation token.
            String[] splits = token.split(":");
            if (splits.length == 2) {
                String keyId = splits[0];
                String keySecret = splits[1];
                user = schedulerApplication.getApiKeyResource().authenticateWithApiKey(keyId, keySecret);
            }
        }

        if (user == null) {
            String[] splits = token.split(":");
            if (splits.length == 2) {
                String keyId = splits[0];
                String keySecret = splits[1];
                user = schedulerApplication.getApiKeyResource().authenticateWithEphemeralApiKey(keyId, keySecret);
            }
        }

        if (user == null) {
            String[] splits = token.split(":");
            if (splits.length == 2) {
                String keyId = splits[0];
                String jwtToken = splits[1];

                // Go through the permitted user services and determine a good user service to authenticate with
                for (RelativityUserImpersonationService relativityUserImpersonationService : schedulerApplication.getUserServiceResource().getEnabledRelativityUserImpersonationService()) {
                    // Only the impersonation service whose id equals the first part is tried. The
                    // second part is handed over as the JWT.
                    if (relativityUserImpersonationService.getId().equals(keyId)) {
                        try {
                            user = RelativityImpersonationUtils.getUserFromToken(relativityUserImpersonationService, jwtToken);
                            break;
                        } catch (JWTDecodeException ex) {
                            if (LOGGER.isDebugEnabled()) LOGGER.debug("Token is not JWT");
                        } catch (JwkException | JWTVerificationException ex) {
                            LOGGER.warn("Token is not valid for service " + relativityUserImpersonationService.getId(), ex);
                        }
                    }
                }
            }
        }

        if (user == null) {
            String[] splits = token.split(":");
            // Example: "job:42:XYZ" is checked only while job 42 is running. XYZ is decrypted and
            // compared with the hash recomputed from that job's settings. On a match, the request
            // runs as the job submitter's stored offline user.
            if (splits.length == 3) {
                String jobHandle = splits[0];
                if (jobHandle.equals("job")) {
                    try {
                        String jobId = splits[1];
                        JobDetailsModel job = schedulerApplication.getJobResource().getRunningJobModel(jobId);
                        if (job != null) {
                            String jobSubmittedSecretEncrypted = splits[2];
                            String jobSubmittedSecret = schedulerApplication.getEncryptor().decrypt(jobSubmittedSecretEncrypted);
                            String jobExpectedSecret = getJobApiHeaderData(job.getSettings());
                            // A null decryption result never matches.
                            if (jobSubmittedSecret != null && jobSubmittedSecret.equals(jobExpectedSecret)) {
                                OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(job.getSettings().getSubmitterUserId());
                                user = new OfflineBearerUser(offlineUser);
                                LOGGER.info("Authenticated with job id " + jobId + " API bearer token");
                            }
                        } else {
                            LOGGER.warn("Received request to authenticate with job id " + jobId + " API bearer token, but job does not exist or is not running.");
                        }
                    } catch (IOException e) {
                        LOGGER.warn("Cannot decrypt job secret ", e);
                    }
                }
            }
        }

        // When no source recognised the token, the result is empty and the request is
        // unauthenticated.
        if (user == null)
            return Optional.empty();

        // If the user logged in via OAuth2, don't worry about checking for refresh as that is handled already
        if (user instanceof ApiBearerUser || user instanceof ApiKeyUser || user instanceof OAuthBearerUser || user instanceof RelativityImpersonatedBearerUser || user instanceof OfflineBearerUser || user instanceof OidcJwtUser) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("User session is valid: " + user.toString());
            return Optional.of(user);
        }

        // We want to prevent concurrent executions of the same user for re-loader if the token is expired
        // because only one execution is allowed
        String userNameLock = this.getClass() + "_" + user.getName();
        long entryMillis = System.currentTimeMillis();
        synchronized (userNameLock.intern()) {
            long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
            // Returns a reason text when the token is past validity, or null when it is still
            // valid.
            String tokenPastValidityReason = bearerUserToken.isTokenPastValidity();
            // Only the first request after expiry invalidates the token, because later ones see
            // the invalidated date. Example: expiry 10000 and grace period 3000. At 12000 the
            // request proceeds and refreshes. At 14000 the difference of 4000 exceeds the grace
            // period, and the request is rejected.
            if (tokenPastValidityReason != null && bearerUserToken.getInvalidatedDate() == null) {
                LOGGER.warn("User " + user.getName() + ", session " + user.getSessionId() + ", token expired," + tokenPastValidityReason + ", invalidating token, entry millis: " + entryMillis);
                invalidateUserToken(token, true);

                // Check if the token is past its expiration, and beyond the grace period for future invalidations
                if (currentMillis - bearerUserToken.getExpiryMillis() > schedulerApplication.getConfiguration().getExpiredAuthTokenGracePeriod()) {
                    throw new NotAuthorizedException(Response.status(Response.Status.UNAUTHORIZED)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .entity(iu.getString("UserResource.TokenExpired"))
                            .build());
                }
            }

            // Refresh the user and mark this token as the latest token for the user session
            if (bearerUserToken.refreshUser()) {
                bearerUserToken.setLastAccessedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            } else {
                LOGGER.info("Failed to refresh " + user.getName() + " user token, invalidating session");
                invalidateUserToken(token, true);
                return Optional.empty();
            }
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug("User session is valid: " + user.toString());
        return Optional.of(user);
    }

    /**
     * Upserts the user's id and identifiers. An update that touches zero rows falls back to an
     * insert. Users without an id are not stored.
     */
    private void trackOfflineUser(BearerUser user) {
        if (user.getId() != null) {
            OfflineUser offlineUser = new OfflineUser();
            offlineUser.setId(user.getId());
            offlineUser.setMainIdentifier(user.getIdentifier());
            offlineUser.setIdentifiers(user.getIdentifiers());

            if(schedulerApplication.getSecurityDao().updateOfflineUser(offlineUser) == 0) {
                schedulerApplication.getSecurityDao().addOfflineUser(offlineUser);
            }
        }
    }

    /**
     * Works in two steps. First it collects tokens, then it acts on them. Tokens that are past
     * validity and not yet invalidated get invalidated with tracking, which fires the logout side
     * effects. Tombstones older than the configured tombstone time are then removed from both
     * maps.
     */
    private void expireTokens(){
        Set<String> expiredTokens = new HashSet<>();
        List<BearerUserToken> expiredUsersToRemove = new ArrayList<>();
        // The tombstone setting is multiplied by 1000, so it is read as seconds. Example: a
        // setting of 60 gives 60000 ms. A token invalidated at 1000 is removed by the first sweep
        // after 61000.
        long expiredTokenTtlMillis = schedulerConfiguration.getExpiredAuthTokenTombstone() * 1000L;
        for(String token:tokenToBearerUserToken.keySet()){
            BearerUserToken bearerUserToken = tokenToBearerUserToken.get(token);
            // A concurrent removal can happen between reading the key set and calling get, so a
            // missing entry is skipped.
            if (bearerUserToken == null) {
                continue;
            }

            Long expiredDate = bearerUserToken.getInvalidatedDate();
            // Check if the token is past its expiration
            String tokenPastValidityReason = bearerUserToken.isTokenPastValidity();

            // A token invalidated during this sweep is tombstoned now and removed in a later
            // sweep, once its TTL has passed.
            if(expiredDate == null && tokenPastValidityReason != null){
                LOGGER.warn("User " + bearerUserToken.getBearerUser().getName() + ", session " + bearerUserToken.getBearerUser().getSessionId() + ", token expired," + tokenPastValidityReason + ", invalidating token");
                expiredTokens.add(token);
            } else if(expiredDate != null && DateTime.now(DateTimeZone.UTC).getMillis() - expiredDate > expiredTokenTtlMillis){
                expiredUsersToRemove.add(bearerUserToken);
            }
        }

        for(String token:expiredTokens){
            invalidateUserToken(token, true);
        }

        for(BearerUserToken bearerUserToken:expiredUsersToRemove){
            tokenToBearerUserToken.remove(bearerUserToken.getToken());
            uiTokenToToken.remove(bearerUserToken.getUiToken());
        }
    }

    /**
     * Returns the first cached account, in map iteration order, whose email matches ignoring case,
     * whose state is ACTIVE and whose user service exists and is enabled. Returns null when no
     * account qualifies.
     */
    public UserAccount getCachedUser(String currentUserEmail) {
        Map<String, UserAccount> cachedUsers = schedulerApplication.getUserServiceResource().getUsers();
        for(UserAccount cachedUser : cachedUsers.values()){
            if (cachedUser.getEmail() != null && cachedUser.getEmail().equalsIgnoreCase(currentUserEmail) && cachedUser.getUserAccountState().equals(UserAccountState.ACTIVE)) {
                UserService cachedUserUserService = schedulerApplication.getUserServiceResource().getUserService(cachedUser.getUserServiceId());
                if (cachedUserUserService != null && cachedUserUserService.getEnabled()) {
                    LOGGER.info("Mapped OIDC user with email " + currentUserEmail + " to existing user " + cachedUser.getId() + " from service " + cachedUser.getUserServiceId());
                    return cachedUser;
                }
            }
        }
        return null;
    }

    /**
     * Collects names from every entry in the map, including tombstoned ones, because the
     * invalidated date is not checked. The set removes duplicate names across sessions.
     */
    public Set<String> getActiveUserNames(){
        Set<String> userNames = new HashSet<>();

        for(String token:tokenToBearerUserToken.keySet()){
            BearerUser user = tokenToBearerUserToken.get(token).getBearerUser();
            if(!user.getName().equals(SSO_SERVICE_USER_NAME)){
                userNames.add(user.getName());
            }
        }

        return userNames;
    }
}

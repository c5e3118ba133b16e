/*
 * Implements OpenID Connect login, token refresh and group extraction against a provider described
 * by its well-known configuration, which supplies the authorization, token, userinfo and
 * revocation endpoints and the issuer. A login starts in getOAuthAuthorizeUrl, which stores a
 * partial user with a random nonce under the caller's state. The provider then posts back to
 * processOidcOAuthResponse, which looks that state up, exchanges the code at the token endpoint,
 * validates the ID token and its nonce, and merges claims into a bearer user. The outcome is
 * recorded against the state as either that user or an error. Later, refresh renews tokens near
 * expiry and re-reads user info, while getUserFromAccessToken builds a user directly from a signed
 * access token.
 */
package com.ralravia.automate.scheduler.security.oidc.generic;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.oidc.OidcPartialUser;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.scheduler.utils.JwtUtils;
import com.ralravia.automate.utils.exceptions.AuthenticationException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.user.LoginAttempt;
import com.ralravia.automate.utils.models.api.user.LoginFailure;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.models.internal.user.OidcLoginMode;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.security.SecurityUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Unchecked casts are needed where JSON claim values, typed as Object, are treated as maps and
 * collections while walking nested group claims.
 */
@SuppressWarnings("unchecked")
public class GenericOidcUserServiceClient extends OidcUserServiceClient {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenericOidcUserServiceClient.class);
    /**
     * Message bundle used to build localized error texts when a username or group claim is
     * missing.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Construction is left entirely to the parent, which can fail with a security exception; the
     * HTTP client, JWK provider, well-known configuration and state maps used below are all
     * inherited.
     */
    public GenericOidcUserServiceClient(SchedulerApplication schedulerApplication, OidcUserService oidcUserService)
            throws GeneralSecurityException {
        super(schedulerApplication, oidcUserService);
    }

    /**
     * Returns false when the service is not enabled, when the user is not an OIDC bearer user, or
     * when a due token refresh fails; otherwise it returns true, even if the user-info request
     * fails, because that failure is only logged.
     */
    @Override
    public boolean refresh(BearerUser bearerUser) {
        try {
            checkEnabled();
        } catch (JwkException e) {
            return false;
        }

        if (!(bearerUser instanceof OidcBearerUser)) {
            // we're not dealing with OIDC here :-)
            return false;
        }

        OidcBearerUser oidcBearerUser = (OidcBearerUser)bearerUser;
        String refreshToken = oidcBearerUser.getRefreshToken();
        Long expiresIn = oidcBearerUser.getExpiresIn();
        // Both a refresh token and a known lifetime are required; without either, the current
        // tokens are kept unchanged.
        if (refreshToken != null && expiresIn != null) {
            // The token is renewed only once its remaining lifetime has fallen to the configured
            // minimum shelf life: with a minimum of 300, expiresIn 120 triggers a refresh and
            // expiresIn 600 does not.
            if (expiresIn <= schedulerApplication.getConfiguration().getOidcMinShelfLife()) {
                LOGGER.info("Refreshing OIDC token " + bearerUser.getName());
                try {
                    Map<String, Object> refreshTokenResponse = refreshToken(refreshToken);
                    // update the access_token
                    oidcBearerUser.setTokenInfo(refreshTokenResponse);
                } catch (IllegalStateException e) {
                    // getTokenResponse reports a non-200 answer from the token endpoint with this
                    // exception, so a rejected refresh token ends the refresh here before user
                    // info is re-read.
                    LOGGER.error("Cannot refresh token", e);
                    return false;
                }
            }
        }

        // This only warns: a scope asking for offline_access implies that a refresh token should
        // exist, but its absence does not fail the refresh.
        if (oidcUserService.getScope().contains("offline_access")) {
            // it looks like we are working with a token that should/could have a refresh token
            if (refreshToken == null || expiresIn == null) {
                LOGGER.warn("User session is missing a refresh_token");
            }
        }

        LOGGER.info("Refreshing OIDC user " + bearerUser.getName());
        // User info is re-read only when the provider advertises an endpoint for it, and the
        // username and group checks run before storing it, so an incomplete answer never replaces
        // the stored user info.
        if (this.getWellKnownConfiguration().get("userinfo_endpoint") != null) {
            try {
                try {
                    Map<String, Object> userInfo = getUserInfo(oidcBearerUser.getAccessToken());
                    testUserClaim(userInfo);
                    testUserGroupClaim(userInfo);
                    oidcBearerUser.setUserInfo(userInfo);
                } catch (Exception e) {
                    // a failing user info request does not fail the refresh
                    LOGGER.warn("Cannot get user info from access token", e);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot refresh user information", e);
                return false;
            }
        }

        return true;
    }

    @Override
    public Map<String, Object> refreshToken(String refreshToken)  {
        // Refresh-token grant; the client credentials are sent in a Basic header by
        // prepareClientRequest, not as form fields.
        Form form = new Form();
        form.param("refresh_token", refreshToken);
        form.param("grant_type", "refresh_token");
        return getTokenResponse(form);
    }

    /**
     * Authorization-code grant; the OAuth token endpoint compares redirect_uri with the one sent
     * in the authorize request, so the two must be identical.
     */
    private Map<String, Object> getAuthCodeTokenResponse(String code, String redirectUrl)  {
        Form form = new Form();
        form.param("redirect_uri", redirectUrl);
        form.param("grant_type", "authorization_code");
        form.param("code", code);
        return getTokenResponse(form);
    }

    /**
     * Refresh or obtain a token via the token endpoint of the well-known configuration.
     *
     * @param form
     *             either a  grant_type / code
     *             or a grant_type / refresh token request form
     * @return the map with access_token, refresh_token fields
     */
    private Map<String, Object> getTokenResponse(Form form) {

        // The try-with-resources closes the response whether its body is read or an exception is
        // thrown.
        try (Response response = prepareClientRequest(this.getWellKnownConfiguration().get("token_endpoint").toString())
                .post(Entity.form(form))) {
            // Any status other than 200, including other 2xx codes, counts as a failure, and the
            // raw body goes into the message for diagnosis.
            if (response.getStatus() != 200) {
                String error = response.readEntity(String.class);
                throw new IllegalStateException("Post Token Endpoint with Code HTTP/" + response.getStatus()
                        + " " + error);
            } else {
                // The anonymous GenericType subclass keeps the Map<String, Object> type so that
                // the JSON object is read into a map.
                return response.readEntity(new GenericType<Map<String, Object>>() {
                });
            }
        }
    }

    /**
     * Revocation is optional: a provider without a revocation endpoint makes this a no-op, and any
     * exception from the request is logged and swallowed, so revocation never fails the caller.
     */
    @Override
    public void revokeToken(String token) {
        String revocationEndpoint = (String) this.getWellKnownConfiguration().get("revocation_endpoint");
        if (revocationEndpoint == null)
            return;

        Form form = new Form();
        form.param("token", token);
        try (Response response = prepareClientRequest(revocationEndpoint).post(Entity.form(form))) {
            LOGGER.info("Revoked refresh token for " + oidcUserService.getClientId());
        } catch (Exception e) {
            LOGGER.error("Error revoking refresh token for " + oidcUserService.getClientId(), e);
        }
    }

    /**
     * Every token and revocation request goes through here, so each one first checks that the
     * service is enabled, turning the checked JwkException into an unchecked one.
     */
    private Invocation.Builder prepareClientRequest(String url) {
        try {
            checkEnabled();
        } catch (JwkException e) {
            throw new IllegalStateException(e);
        }
        // Client authentication uses HTTP Basic: the client id and secret are joined by a colon,
        // e.g. id abc with secret xyz gives abc:xyz, and the UTF-8 bytes are Base64-encoded.
        String auth = oidcUserService.getClientId() + ":" + oidcUserService.getClientSecret();
        String basicToken = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        return this.client.target(url)
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Basic " + basicToken);
    }

    /**
     * Rejects user info whose configured username claim is absent or null; the error lists the
     * claim names that are present, so a misconfigured claim name can be spotted from it.
     */
    private void testUserClaim(Map<String, Object> userInfo) {
        if (userInfo.get(this.oidcUserService.getUsernameClaim()) == null) {
            throw new InvalidTokenException(
                    this.iu.getFormattedString("OidcUtil.OidcAccesTokenDoesNotHaveClaim", this.oidcUserService.getUsernameClaim(),
                            String.join(", ", userInfo.keySet())));
        }
    }

    /**
     * Skipped when no group claim is configured. Otherwise only a missing root claim surfaces
     * here, because getGroupsFromClaim logs and swallows every later parsing error.
     */
    private void testUserGroupClaim(Map<String, Object> userInfo) {
        if (this.oidcUserService.getGroupClaim() != null &&
                !this.oidcUserService.getGroupClaim().equals("")) {
            try {
                getGroupsFromClaim(this.oidcUserService.getGroupClaim(), userInfo);
            } catch (JWTDecodeException e) {
                LOGGER.error("Cannot get group claim", e);
                throw new InvalidTokenException(this.iu.getFormattedString("OidcUtil.OidcAccesTokenDoesNotHaveGroupClaim",
                        this.oidcUserService.getGroupClaim(),
                        String.join(", ", userInfo.keySet()),
                        FormattingUtils.getExceptionPrintableMessage(e)));
            }
        }
    }

    /**
     * Calls the userinfo endpoint with the access token as Bearer credential. A provider without
     * that endpoint yields an empty map rather than an error, and any non-200 answer throws
     * IllegalStateException carrying the body.
     */
    private Map<String, Object> getUserInfo(String accessToken) {

        try {
            checkEnabled();
        } catch (JwkException e) {
            throw new IllegalStateException(e);
        }

        Object userInfoEndpoint = this.getWellKnownConfiguration().get("userinfo_endpoint");
        if (userInfoEndpoint == null) {
            LOGGER.warn("WellKnownConfiguration does not have userinfo_endpoint");
            return new HashMap<>();
        }

        // Create a web target (similar to a request/endpoint) and set the accepted return media type..
        WebTarget webTarget = this.client.target(userInfoEndpoint.toString());
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer " + accessToken);

        // ..and then finally invoke the target url to get the data from
        Response response = invocationBuilder.get();
        if (response.getStatus() != 200) {
            String error = response.readEntity(String.class);
            throw new IllegalStateException("Get User Info HTTP/" + response.getStatus()
                    + " " + error);
        } else {
            return response.readEntity(new GenericType<Map<String, Object>>() {
            });
        }
    }

    /**
     * Extract nested groups from the JWT.
     *
     * @param groupClaimName
     *            the claim followed by its subclaims, separated by
     *            whitespace or commas, leading to the desired group claim
     * @param jwt
     *            the JWT to extract those groups from
     * @return unique set of groups
     */
    private Set<String> getGroupsFromClaim(String groupClaimName, DecodedJWT jwt) {
        // Each claim is converted to a plain Java value such as a string, number, list or map, so
        // the same path-walking code serves both decoded tokens and user-info maps.
        Map<String, Object> claims = new HashMap<>();
        for (String claimName : jwt.getClaims().keySet()) {
            claims.put(claimName, jwt.getClaim(claimName).as(Object.class));
        }
        return getGroupsFromClaim(groupClaimName, claims);
    }

    /**
     * Returns an empty, insertion-ordered set when no group claim is configured, and throws
     * JWTDecodeException when the first named claim is absent.
     */
    public Set<String> getGroupsFromClaim(String groupClaimName, Map<String, Object> claims) {
        LinkedHashSet<String> groups = new LinkedHashSet<>(); // keeps the order of the claim values
        if (groupClaimName == null || groupClaimName.length() <= 0)
            return groups;

        // Splitting on a single whitespace or comma character turns 'realm_access, roles' into
        // realm_access, an empty string and roles; the empty pieces are skipped in the loop below.
        String[] claimSplits = groupClaimName.split("[\\s,]");
        Object rootClaim = claims.get(claimSplits[0]);
        if (rootClaim == null) {
            throw new JWTDecodeException("JWT does not have claim " + claimSplits[0]);
        }

        // parsing errors are logged and the groups collected so far are returned,
        // so the user can still be logged in and denied
        try {

            // claim = claim1
            // return claim1 as a group
            if (claimSplits.length == 1) {
                // A single-name path accepts either a collection, whose elements each become a
                // group through toString, or a scalar, which becomes one group: [a, b] gives {a,
                // b}, and admin gives {admin}.
                if (rootClaim instanceof Collection<?>) {
                    for (Object o : (Collection<?>) rootClaim) {
                        groups.add(o.toString());
                    }
                    return groups;
                } else {
                    String groupName = rootClaim.toString();
                    groups.add(groupName);
                    return groups;
                }
            }

            // claim = claim1 sub1 sub2
            // now assume deeper hierarchy, find the deepest sub claim and return it
            if (!(rootClaim instanceof Map)) {
                // This exception is caught by the handler at the end of the method, so a nested
                // path whose root is not a map returns an empty set.
                throw new JWTDecodeException("JWT root claim is not a map");
            } else {
                Map<String, Object> groupMap = (Map<String, Object>) rootClaim;

                // go deeper
                Object subClaim = groupMap;

                // Walks one key per path piece: for 'realm_access roles' with realm_access =
                // {roles: [x, y]}, subClaim ends as [x, y]. A missing key yields null, which fails
                // the map check on the next piece.
                for (int i = 1; i < claimSplits.length; i += 1) {
                    if (claimSplits[i].length() == 0)
                        continue;

                    if (subClaim == null || !(subClaim instanceof Map)) {
                        throw new JWTDecodeException("Cannot match subclaim #" + i + " " + claimSplits[i] + " from group claim " + groupClaimName);
                    }
                    subClaim = ((Map<String, Object>) subClaim).get(claimSplits[i]);
                }

                // sub claim match, now add the sub claim to the list of groups
                if (subClaim != null && subClaim instanceof Collection<?>) {
                    for (Object value : (Collection<Object>) subClaim) {
                        groups.add(value.toString());
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Cannot parse JWT groups", e);
        }
        return groups;
    }

    /**
     * Builds a user from a signed access token without calling the provider: the token is
     * validated, its username claim is required, and its expiry time in milliseconds is kept on
     * the user.
     */
    public OidcJwtUser getUserFromAccessToken(String token) throws JwkException {

        DecodedJWT jwt = validateJwtToken(token);

        testUserClaim(JwtUtils.getClaimsFromToken(jwt));
        Claim usernameClaim = jwt.getClaim(oidcUserService.getUsernameClaim());
        String username = usernameClaim.asString();
        String id = username;
        // With profile linking on, an email claim that matches a cached synced user replaces the
        // id and name from the token with that account's, just as trackAuthenticationCode does.
        if (this.oidcUserService.getLinkProfilesWithSyncedUsers()) {
            Map<String, Object> claims = JwtUtils.getClaimsFromToken(jwt);
            if (claims.get("email") != null) {
                String currentUserEmail = claims.get("email").toString();
                UserAccount cachedUser = schedulerApplication.getBearerAuthenticator().getCachedUser(currentUserEmail);
                if (cachedUser != null) {
                    id = cachedUser.getId();
                    username = cachedUser.getName();
                }
            }
        }

        // An unconfigured group claim gives no groups, while a configured one whose root claim is
        // missing throws JWTDecodeException out of this method.
        Set<String> groups = getGroupsFromClaim(this.oidcUserService.getGroupClaim(), jwt);
        OidcJwtUser user = new OidcJwtUser(id, username, groups, oidcUserService,
                jwt.getExpiresAt().getTime(), token);
        user.setBearerToken(token); // this is more of a reference to the raw access_token than a token
        return user;
    }

    /**
     * Runs these checks in order, and the first failed check throws: the RS256 signature against
     * the key named by the token's kid in the provider's JWK set, then expiry, not-before, an
     * issuer equal to the well-known issuer, and an audience that contains this client id.
     */
    public DecodedJWT validateJwtToken(String token) throws JwkException {
        DecodedJWT jwt = JWT.decode(token);
        Jwk jwk = getJwkProvider().get(jwt.getKeyId());
        Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
        // verify throws on a bad signature instead of returning a result, so reaching the next
        // line means the signature matched.
        algorithm.verify(jwt); // just check that the algorithm produces the correct signature
        // Now check that the token is valid
        if (jwt.getExpiresAt().before(new Date())) {
            throw new JwkException("Token expired");
        }
        if (jwt.getNotBefore() != null && jwt.getNotBefore().after(new Date())) {
            throw new JwkException("Token not valid yet");
        }
        Object issuer = this.getWellKnownConfiguration().get("issuer");
        // If the provider configuration has no issuer, every token is rejected, since nothing can
        // match it.
        if (issuer == null || !issuer.toString().equals(jwt.getIssuer())) {
            throw new JwkException("Invalid token issuer " + jwt.getIssuer());
        }
        if (jwt.getAudience() == null || !jwt.getAudience().contains(oidcUserService.getClientId())) {
            throw new JwkException("Invalid token audience " + jwt.getAudience());
        }
        return jwt;
    }

    /**
     * Exchanges the code for tokens, then builds the claim map in three layers: ID token claims,
     * then the userinfo answer, then access token claims, each layer overwriting the same keys
     * from earlier ones. A layer that fails is only logged, so only the ID token is mandatory.
     */
    @Override
    public BearerUser trackAuthenticationCode(String redirectUrl, String code, OidcPartialUser partialUser) throws JwkException {
        checkEnabled();

        Map<String, Object> jsonResponse = getAuthCodeTokenResponse(code, redirectUrl);

        String idToken = (String) jsonResponse.get("id_token");
        String accessToken = (String) jsonResponse.get("access_token");

        DecodedJWT iDJwt = validateJwtToken(idToken);
        String tokenNonce = iDJwt.getClaim("nonce").asString();
        // The nonce in the ID token must equal the one stored with the partial user when the
        // authorize URL was built, which ties the token to this login attempt.
        if (!partialUser.getOidcNonce().equals(tokenNonce)) {
            throw new JwkException("Invalid token nonce " + tokenNonce);
        }

        Map<String, Object> userInfo = new HashMap<>();

        try {
            userInfo.putAll(JwtUtils.getClaimsFromToken(iDJwt));
        } catch (Exception e) {
            LOGGER.warn("Cannot get user info from id token", e);
        }

        try {
            userInfo.putAll(getUserInfo(accessToken));
        } catch (Exception e) {
            LOGGER.warn("Cannot get user info from access token", e);
        }

        try {
            // An access token that is not a verifiable JWT fails here and simply adds no claims.
            DecodedJWT decodedAccessJwt = validateJwtToken(accessToken);
            for (String claimName : decodedAccessJwt.getClaims().keySet()) {
                Claim claim = decodedAccessJwt.getClaims().get(claimName);
                try {
                    Object claimObject = claim.as(Object.class);
                    if (claimObject != null) {
                        userInfo.put(claimName, claimObject);
                    }
                } catch (JWTDecodeException ignored) {
                    // not all claims are object/array/map/string
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot get user info from access token", e);
        }

        // The username and group checks run on the merged map, so a claim supplied by any of the
        // three sources satisfies them.
        testUserClaim(userInfo);
        testUserGroupClaim(userInfo);
        String username = userInfo.get(this.oidcUserService.getUsernameClaim()).toString();
        String id = username;

        if (this.oidcUserService.getLinkProfilesWithSyncedUsers() && userInfo.get("email") != null) {
            String currentUserEmail = userInfo.get("email").toString();
            UserAccount cachedUser = schedulerApplication.getBearerAuthenticator().getCachedUser(currentUserEmail);
            if (cachedUser != null) {
                id = cachedUser.getId();
                username = cachedUser.getName();
            }
        }

        OidcBearerUser bearerUser = new OidcBearerUser(id, username, userInfo, this, oidcUserService, jsonResponse);
        // The session id comes from the partial user, linking the new bearer user to the session
        // that started the login.
        bearerUser.setSessionId(partialUser.getSessionId());
        return bearerUser;
    }

    /**
     * Registers a partial user under the caller-supplied state and returns the provider's
     * authorize URL, carrying that state and a fresh random nonce. The scope parameter is appended
     * last because it depends on the auth method type.
     */
    @Override
    public String getOAuthAuthorizeUrl(String redirectUrl, String state, String sessionId, OidcLoginMode loginMode) {
        String extraScope = null;
        // Vault-user logins with the OIDC_GOOGLE method request extra read-only scopes on top of
        // the configured ones.
        if (oidcUserService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE &&
                loginMode == OidcLoginMode.VAULT_USER) {
            extraScope = String.join(" ", Arrays.asList(
                    "https://www.googleapis.com/auth/ediscovery",
                    "https://www.googleapis.com/auth/ediscovery.readonly",
                    "https://www.googleapis.com/auth/devstorage.read_only",
                    "https://www.googleapis.com/auth/admin.directory.user.readonly",
                    "https://www.googleapis.com/auth/admin.directory.group.readonly",
                    "https://www.googleapis.com/auth/admin.directory.orgunit.readonly",
                    "https://www.googleapis.com/auth/drive.readonly",
                    "https://www.googleapis.com/auth/chat.spaces.readonly",
                    "https://www.googleapis.com/auth/chat.memberships.readonly"
            ));
        }
        // A reused state is refused and its existing entry discarded, so neither the earlier login
        // nor the new one can complete with it.
        if (this.stateToPartialUser.containsKey(state)) {
            this.stateToPartialUser.remove(state);
            throw new IllegalArgumentException("uiNonce value is already in use");
        }

        OidcPartialUser oidcPartialUser = new OidcPartialUser(sessionId, loginMode);
        String nonce = SecurityUtils.getSecureRandomSecret();
        oidcPartialUser.setOidcNonce(nonce);
        oidcPartialUser.setOidcState(state);
        // processOidcOAuthResponse looks up this entry when the provider posts back the same
        // state.
        this.stateToPartialUser.put(state, oidcPartialUser);
        // response_mode=form_post makes the provider post the code and state back as form fields
        // rather than query parameters.
        String oAuthAuthorizeUrl = this.getWellKnownConfiguration().get("authorization_endpoint") +
                "?response_type=code" +
                "&response_mode=form_post" +
                "&redirect_uri=" + URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8) +
                "&client_id=" + URLEncoder.encode(this.oidcUserService.getClientId(), StandardCharsets.UTF_8) +
                "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) +
                "&nonce=" + URLEncoder.encode(nonce, StandardCharsets.UTF_8);

        // use basic scopes
        String scope = oidcUserService.getScope();

        // use Google specific stuff
        if (extraScope != null) {
            scope += " " + extraScope;
        }

        // For OIDC_GOOGLE, a scope such as 'openid email offline_access' becomes 'openid email',
        // and the URL gains access_type=offline and prompt=consent.
        if (oidcUserService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE && scope.contains("offline_access")) {
            // remove offline_access for google token
            scope = Arrays.stream(scope.split("\\s+"))
                    .filter(_scope -> !_scope.equals("offline_access"))
                    .collect(Collectors.joining(" "));
            // Google requests offline access through the access_type and prompt query parameters instead
            oAuthAuthorizeUrl += "&access_type=offline";
            oAuthAuthorizeUrl += "&prompt=consent";
        }

        // re-compute the scope query parameter
        oAuthAuthorizeUrl += "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);
        return oAuthAuthorizeUrl;
    }

    /**
     * Handles the provider's post-back and records the outcome under its state. On success the
     * bearer user is set on the partial user; on any failure, including a disabled service or a
     * provider-reported error, an exception goes into the state-to-error map.
     */
    @Override
    public void processOidcOAuthResponse(
            HttpServletRequest request, UriInfo uriInfo, String access_token,
            String state, String code, String session_state, String error, String error_description) {

        try {
            checkEnabled();

            OidcPartialUser partialUser = stateToPartialUser.get(state);
            if (error == null) {
                try {
                    if (partialUser == null) {
                        throw new AuthenticationException("Unknown OIDC state " + state);
                    }
                    // The redirect URI is rebuilt from the request's base URI, and the token
                    // endpoint accepts the code only if it matches the redirect URI sent in the
                    // authorize request.
                    BearerUser bearerUser = this.trackAuthenticationCode(ResourceUtils.getBaseUri(request, uriInfo)
                            + "v1/users/oidcResponse", code, partialUser);
                    if (bearerUser != null) {
                        partialUser.setBearerUser(bearerUser);
                        // Clearing the state and nonce and dropping any earlier error for this
                        // state marks the attempt as complete.
                        partialUser.setOidcState(null);
                        partialUser.setOidcNonce(null);
                        stateToError.remove(state);
                        schedulerApplication.getAuditLogDao().addAuditEvent(
                                new AuditEvent(UidUtils.getRandom(),
                                        bearerUser.getSessionId(),
                                        DateTime.now(DateTimeZone.UTC).getMillis(),
                                        bearerUser.getName(),
                                        EventType.Type.AUTH_LOGIN_SUCCESSFUL,
                                        "",
                                        ResourceUtils.getRemoteIpAddresses(request)));
                        LOGGER.info("User " + bearerUser.getName() + ", session " + bearerUser.getSessionId() + ", logged in");
                        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL,
                                new LoginAttempt("OIDC", "Generic", bearerUser.getName(), bearerUser.getSessionId()),
                                bearerUser.getName());
                    }
                } catch (Exception e) {
                    LOGGER.error("Cannot authenticate user against OIDC", e);
                    stateToError.put(state, e);
                    // An unknown state has no partial user, so the audit event and webhook use N/A
                    // as the affected session.
                    String affectedId = partialUser != null ? partialUser.getSessionId() : "N/A";
                    schedulerApplication.getAuditLogDao().addAuditEvent(
                            new AuditEvent(UidUtils.getRandom(),
                                    affectedId,
                                    DateTime.now(DateTimeZone.UTC).getMillis(),
                                    "N/A",
                                    EventType.Type.AUTH_LOGIN_FAILED,
                                    e.getLocalizedMessage(),
                                    ResourceUtils.getRemoteIpAddresses(request)));
                    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_FAILED,
                            new LoginFailure("OIDC", "Generic", "N/A", affectedId, e.getLocalizedMessage()),
                            "N/A");
                }
            } else {
                // A provider-reported error skips the code exchange and is stored, together with
                // its description, for this state.
                Exception e = new AuthenticationException(error + "\n" + error_description);
                stateToError.put(state, e);
            }
        } catch (JwkException e) {
            // A disabled service is recorded the same way, as an authentication failure for this
            // state.
            Exception ex = new AuthenticationException(e.getMessage());
            stateToError.put(state, ex);
        }
    }

    /**
     * This provider never lists inactive accounts: asking for them gives an empty list, and
     * otherwise the inherited two-argument lookup is used.
     */
    @Override
    public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly, boolean inactive)
            throws Exception {
        if (!inactive) {
            return getUserAccounts(userService, firstPageOnly);
        } else {
            // inactive accounts are not listed
            return new ArrayList<>();
        }
    }
}

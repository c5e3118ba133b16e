package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.ApiBearerUser;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.AuthType;
import com.ralravia.automate.scheduler.security.internal.Credential;
import com.ralravia.automate.scheduler.security.internal.InternalBearerUser;
import com.ralravia.automate.scheduler.security.internal.InternalCredentialsConfiguration;
import com.ralravia.automate.scheduler.security.ldap.LdapClient;
import com.ralravia.automate.scheduler.security.oidc.OidcPartialUser;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.ums.UmsUtil;
import com.ralravia.automate.scheduler.utils.LoginLinkUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.models.api.user.LoginAttempt;
import com.ralravia.automate.utils.models.api.user.LoginFailure;
import com.ralravia.automate.utils.models.api.user.LoginLinkScope;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.SystemApiKeyAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserSession;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.user.LoginLinkPayload;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.User;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Sign-in and the signed-in user: password, system API secret (Servers and Proxies), OpenID
 * Connect and login-link sign-in, token refresh and sign-out, the user's application features,
 * and the time users spend on activities (utilization).
 */
@Path("/v1/users")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserResource.class);

    /** Activities are summarized per UTC hour. */
    private static final long ACTIVITY_PERIOD_MILLIS = 60L * 60L * 1000L;

    private final SchedulerApplication schedulerApplication;
    private final SchedulerConfiguration configuration;
    private final LoginLinkUtils loginLinkUtils;

    /** Activities in progress, by ActivityDetails key (user, matter, type). */
    private final Map<String, ActivityDetails> currentActivities = new ConcurrentHashMap<>();

    public UserResource(SchedulerApplication schedulerApplication, SchedulerConfiguration configuration) {
        this.schedulerApplication = schedulerApplication;
        this.configuration = configuration;
        this.loginLinkUtils = new LoginLinkUtils(schedulerApplication);

        // Activities nobody reported for longer than their timeout are closed and recorded.
        ScheduledExecutorService activityExpiry = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "UserActivityExpiry");
            // A daemon thread, so the expiry sweeps never keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        // The first sweep runs one TIMEOUT after construction and then TIMEOUT after each sweep
        // ends, so an activity can stay open up to about twice its timeout before it is recorded.
        activityExpiry.scheduleWithFixedDelay(this::finishExpiredActivities, ActivityDetails.TIMEOUT, ActivityDetails.TIMEOUT, TimeUnit.MILLISECONDS);
    }

    //region Sign-in

    @Operation(tags = "Users", operationId = "AuthenticateWithPassword", summary = "Sign In With Password",
            description = "Sign in with a username and password of an authentication service (the scope) and get a session token")
    @POST
    @Path("/password")
    public Response authenticateWithPassword(@Parameter(hidden = true) @Context HttpServletRequest request,
                                             PasswordAuthenticationSubmission submission) {
        // Incomplete submissions are rejected without a failure audit event or webhook.
        if (submission == null || submission.getUsername() == null || submission.getPassword() == null) {
            return unauthorized();
        }
        String scope = submission.getScope();
        // A missing or unknown scope leaves authType null. No branch then runs, and the attempt
        // fails as "Invalid username or password".
        AuthType authType = scope == null ? null : schedulerApplication.getAuthScopeTypes().get(scope);
        BearerUser user = null;
        try {
            // Names of built-in principals are refused before any authentication service is asked,
            // so no service account can sign in under such a name.
            if (isBuiltInPrincipalName(submission.getUsername())) {
                throw new IllegalArgumentException("Invalid username");
            }
            String requestUrl = request.getRequestURL().toString();
            if (authType == AuthType.INTERNAL) {
                user = authenticateInternal(request, submission);
            } else if (authType == AuthType.UMS) {
                // No client for this scope and request URL yields no user, which is reported like
                // wrong credentials.
                UmsUtil client = schedulerApplication.getUserServiceResource().getUmsClientForScope(scope, requestUrl);
                user = client == null ? null : client.authenticateUser(submission);
            } else if (authType == AuthType.LDAP) {
                LdapClient client = schedulerApplication.getUserServiceResource().getLdapClientForScope(scope, requestUrl);
                user = client == null ? null : client.authenticateUser(submission);
            }
            if (user == null) {
                throw new IllegalArgumentException("Invalid username or password");
            }
        } catch (Exception e) {
            trackLoginFailure(request, authType == null ? "PASSWORD" : authType.name(), scope, submission.getUsername(), e);
            return unauthorized();
        }
        // authType is not null here, because a null authType always leaves user null and returns
        // above.
        return Response.ok(signIn(request, user, authType.name(), scope)).build();
    }

    @Operation(tags = "Users", operationId = "AuthenticateWithInternalCode", summary = "Sign In With System Code",
            description = "Sign in as the system API user with a code derived from the shared API secret and a nonce")
    @POST
    @Path("/internalCode")
    public Response authenticateWithInternalCode(@Parameter(hidden = true) @Context HttpServletRequest request,
                                                 SystemApiKeyAuthenticationSubmission submission) {
        if (configuration.getApiSecret() == null || submission == null || submission.getNonce() == null || submission.getCode() == null) {
            return unauthorized();
        }
        String expectedCode = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(submission.getNonce());
        // MessageDigest.isEqual does not stop at the first differing byte, so the response time
        // does not show how much of the code matched.
        if (expectedCode == null || !MessageDigest.isEqual(expectedCode.getBytes(StandardCharsets.UTF_8),
                submission.getCode().getBytes(StandardCharsets.UTF_8))) {
            // The submitted username is logged as both the service and the user. No session exists
            // yet, so none is referenced.
            trackLoginFailure(request, "API_SECRET", submission.getUsername(), submission.getUsername(), new IllegalArgumentException("Invalid code"));
            return unauthorized();
        }
        LOGGER.info("System sign-in of " + submission.getUsername());
        // Every valid code signs in the same ApiBearerUser, whatever username was submitted. No
        // audit event or webhook is raised here, unlike in signIn.
        return Response.ok(schedulerApplication.getBearerAuthenticator().registerUser(new ApiBearerUser())).build();
    }

    @Operation(tags = "Users", operationId = "AuthenticateWithOidc", summary = "Start OpenID Connect Sign In",
            description = "Redirects to the sign-in page of the OpenID Connect service named by the scope; the UI nonce later claims the session")
    @POST
    @Path("/oidcAuth")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response postOidcAuth(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo,
                                 @FormParam("scope") String scope, @FormParam("uiNonce") String uiNonce) {
        String serviceId = schedulerApplication.getUserServiceResource()
                .getEnabledOidcUserServiceIdForDisplayName(scope, request.getRequestURL().toString());
        OidcUserServiceClient client = serviceId == null ? null : schedulerApplication.getUserServiceResource().getOidcUserServiceClient(serviceId);
        return redirectToOidcProvider(request, uriInfo, client, uiNonce);
    }

    @Operation(tags = "Users", operationId = "AuthenticateWithOidcMicrosoft", summary = "Start Microsoft Sign In",
            description = "Redirects to the Microsoft sign-in page of the Microsoft service named by the scope")
    @POST
    @Path("/oidcMicrosoftAuth")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response postOidcMicrosoftAuth(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo,
                                          @FormParam("scope") String scope, @FormParam("uiNonce") String uiNonce) {
        MicrosoftOidcUserServiceClient client = null;
        for (MicrosoftOidcUserServiceClient candidate : schedulerApplication.getUserServiceResource().getEnabledMicrosoftOidcClients()) {
            // The first enabled Microsoft client whose name equals the scope exactly and which is
            // available for the request URL is used.
            if (candidate != null && candidate.getOidcUserService().getName().equals(scope)
                    && candidate.getOidcUserService().getAvailableForUrl(request.getRequestURL().toString())) {
                client = candidate;
                break;
            }
        }
        return redirectToOidcProvider(request, uriInfo, client, uiNonce);
    }

    private Response redirectToOidcProvider(HttpServletRequest request, UriInfo uriInfo, OidcUserServiceClient client, String uiNonce) {
        // An unknown service or a missing UI nonce gives 400 rather than 401. The UI nonce is what
        // claimOidcSession later polls with.
        if (client == null || uiNonce == null || uiNonce.isBlank()) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        try {
            // This path must stay in step with the @Path of postOidcResponse.
            String callback = ResourceUtils.getBaseUri(request, uriInfo) + "v1/users/oidcResponse";
            String authorizeUrl = client.getOAuthAuthorizeUrl(callback, uiNonce, UidUtils.getRandom(), null);
            return Response.seeOther(URI.create(authorizeUrl)).build();
        } catch (Exception e) {
            LOGGER.error("Cannot start OpenID Connect sign-in", e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @Operation(tags = "Users", operationId = "OidcResponse", summary = "OpenID Connect Callback",
            description = "Where the OpenID Connect service posts the outcome of a sign-in")
    @POST
    @Path("/oidcResponse")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    @Produces(MediaType.TEXT_HTML)
    public Response postOidcResponse(@Parameter(hidden = true) @Context HttpServletRequest request, @Context UriInfo uriInfo,
                                     @FormParam("access_token") String accessToken, @FormParam("state") String state,
                                     @FormParam("code") String code, @FormParam("session_state") String sessionState,
                                     @FormParam("error") String error, @FormParam("error_description") String errorDescription) {
        // The state finds the client that started the sign-in. Unknown or missing state gets an
        // HTML 400, because a browser shows this response.
        OidcUserServiceClient client = getClientTrackingState(state);
        if (client == null) {
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_HTML).entity("<html><body>Unknown sign-in request.</body></html>").build();
        }
        client.processOidcOAuthResponse(request, uriInfo, accessToken, state, code, sessionState, error, errorDescription);
        return Response.ok("<html><body>Sign-in complete, you can close this window.</body></html>", MediaType.TEXT_HTML).build();
    }

    @Operation(tags = "Users", operationId = "OidcSession", summary = "Claim OpenID Connect Session",
            description = "Get the session of an OpenID Connect sign-in started with this UI nonce: 202 while it is pending, 401 when it failed")
    @POST
    @Path("/oidcSession")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED})
    public Response claimOidcSession(@Parameter(hidden = true) @Context HttpServletRequest request, @FormParam("uiNonce") String uiNonce) {
        OidcUserServiceClient client = getClientTrackingState(uiNonce);
        if (client == null) {
            return unauthorized();
        }
        // A recorded error wins. The pending user is also dropped, so a failed sign-in can't later
        // be claimed.
        Exception error = client.removeException(uiNonce);
        if (error != null) {
            client.removeUser(uiNonce);
            return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(error.getLocalizedMessage()).build();
        }
        OidcPartialUser partialUser = client.getPartialUser(uiNonce);
        // Still in progress: 202 tells the caller to ask again.
        if (partialUser == null || partialUser.getBearerUser() == null) {
            return Response.status(Response.Status.ACCEPTED).build();
        }
        // The user is taken out of the client before its session is registered.
        BearerUser user = client.removeUser(uiNonce);
        return Response.ok(schedulerApplication.getBearerAuthenticator().registerUser(user)).build();
    }

    /**
     * Returns the first user service client that tracks the value, or null for a null value.
     * claimOidcSession passes the UI nonce here, so a client must track that nonce for the session
     * to be found.
     */
    private OidcUserServiceClient getClientTrackingState(String state) {
        if (state == null) {
            return null;
        }
        for (UserService userService : schedulerApplication.getUserServiceResource().getUserServices()) {
            OidcUserServiceClient client = schedulerApplication.getUserServiceResource().getOidcUserServiceClient(userService.getId());
            if (client != null && client.isStateTracked(state)) {
                return client;
            }
        }
        return null;
    }

    @Operation(tags = "Users", operationId = "AuthenticateWithLoginLink", summary = "Sign In With Login Link",
            description = "Sign in with the token of a signed login link sent by email")
    @POST
    @Path("/loginLink")
    public Response authenticateWithLoginLink(@Parameter(hidden = true) @Context HttpServletRequest request, String loginLink) {
        try {
            // The signature is checked before the payload is parsed or its user looked up.
            if (loginLink == null || !loginLinkUtils.validateLinkSignature(loginLink)) {
                return unauthorized();
            }
            LoginLinkPayload payload = loginLinkUtils.parsePayload(loginLink);
            if (!loginLinkUtils.isPayloadValid(payload, false)) {
                return unauthorized();
            }
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(payload.getUserId());
            BearerUser user = new com.ralravia.automate.scheduler.security.bearer.LoginLinkBearerUser(userAccount);
            // The link's scope name is reported as the service of the sign-in.
            return Response.ok(signIn(request, user, "LOGIN_LINK", payload.getScope().name())).build();
        } catch (Exception e) {
            // Any failure, including an unknown user, ends as a bare 401.
            LOGGER.warn("Cannot sign in with login link", e);
            return unauthorized();
        }
    }

    /**
     * A link that signs the account in to the legal hold page at the relative URL, when the hold
     * and the account's authentication service allow login links; otherwise the relative URL.
     */
    public String createLegalHoldLoginLink(UserAccount userAccount, LegalHold legalHold, String url) {
        UserService userService = schedulerApplication.getUserServiceResource().getUserService(userAccount.getUserServiceId());
        // When login links aren't allowed for this hold or service, the plain relative URL is
        // used.
        if (!loginLinkUtils.isLoginLinkEnabled(legalHold, userService, LoginLinkScope.LEGAL_HOLD)) {
            return url;
        }
        try {
            LoginLinkPayload payload = new LoginLinkPayload(userAccount.getId(), legalHold.getId(), LoginLinkScope.LEGAL_HOLD);
            payload.setRedirectUrl(url);
            return loginLinkUtils.createLoginLink("", payload);
        } catch (Exception e) {
            LOGGER.error("Cannot create login link for user " + userAccount.getId(), e);
            // If creating the link fails, the plain URL is returned, so the notice still carries a
            // usable link.
            return url;
        }
    }

    private BearerUser authenticateInternal(HttpServletRequest request, PasswordAuthenticationSubmission submission) throws UnknownHostException {
        InternalCredentialsConfiguration internalCredentials = configuration.getInternalCredentials();
        if (internalCredentials == null || internalCredentials.getCredentials() == null) {
            return null;
        }
        // Only loopback remote addresses may use internal credentials when restricted.
        // getRemoteAddr gives an IP literal, which getByName parses without a DNS lookup.
        if (internalCredentials.getRestrictToLocalhost() && !InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
            return null;
        }
        for (Credential credential : internalCredentials.getCredentials()) {
            // Usernames match case-insensitively. The first matching credential wins, and the
            // session carries its configured spelling of the name.
            if (credential.getUsername() != null && credential.getUsername().equalsIgnoreCase(submission.getUsername())
                    && credential.checkPassword(submission.getPassword())) {
                return new InternalBearerUser(credential.getUsername(), credential.getId());
            }
        }
        return null;
    }

    private static boolean isBuiltInPrincipalName(String username) {
        try {
            // valueOf matches the exact constant name and throws IllegalArgumentException
            // otherwise. fromString is the second chance for the other spelling. The name is never
            // null here, because callers check it first.
            BuiltInPrincipalIdentifiers.valueOf(username);
            return true;
        } catch (IllegalArgumentException e) {
            return BuiltInPrincipalIdentifiers.fromString(username) != null;
        }
    }

    private UserSession signIn(HttpServletRequest request, BearerUser user, String method, String service) {
        // A session id already set by the authentication service is kept. Otherwise a random one
        // is made before registration, because the audit event and the webhook both need it.
        if (user.getSessionId() == null) {
            user.setSessionId(UidUtils.getRandom());
        }
        UserSession userSession = schedulerApplication.getBearerAuthenticator().registerUser(user);
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), user.getSessionId(),
                DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.AUTH_LOGIN_SUCCESSFUL, "",
                ResourceUtils.getRemoteIpAddresses(request)));
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL,
                new LoginAttempt(method, service, user.getName(), user.getSessionId()), user.getName());
        LOGGER.info("User " + user.getName() + ", session " + user.getSessionId() + ", logged in");
        return userSession;
    }

    private void trackLoginFailure(HttpServletRequest request, String method, String service, String username, Exception e) {
        LOGGER.info("Failed sign-in of " + username + " with " + method + ": " + e.getLocalizedMessage());
        // A failed sign-in has no session, so a random id stands in. The same id goes to the audit
        // event and to the webhook so the two can be matched. The submitted username reaches only
        // the log.
        String affectedId = UidUtils.getRandom();
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), affectedId,
                DateTime.now(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.AUTH_LOGIN_FAILED,
                e.getLocalizedMessage(), ResourceUtils.getRemoteIpAddresses(request)));
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_FAILED,
                new LoginFailure(method, service, "N/A", affectedId, e.getLocalizedMessage()), "N/A");
    }

    private static Response unauthorized() {
        return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    //endregion

    //region Session

    @Operation(tags = "Users", operationId = "RefreshToken", summary = "Refresh Session Token",
            description = "Replace the session token by a new one")
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    public Response refreshToken(@Parameter(hidden = true) @Auth BearerUser user) {
        return Response.ok(schedulerApplication.getBearerAuthenticator().refreshUserToken(user.getBearerToken())).build();
    }

    @Operation(tags = "Users", operationId = "Logout", summary = "Sign Out", description = "End the session of the token")
    @SecurityRequirement(name = "Bearer_Token")
    @DELETE
    public Response logout(@Parameter(hidden = true) @Auth BearerUser user) {
        schedulerApplication.getBearerAuthenticator().invalidateUserToken(user.getBearerToken());
        return Response.noContent().build();
    }

    @Operation(tags = "Users", operationId = "GetUserFeatures", summary = "Get User Features",
            description = "The application features the signed-in user may use")
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/features")
    public Set<ApplicationFeatures> getFeatures(@Parameter(hidden = true) @Auth BearerUser user) {
        return getUserFeatures(user);
    }

    //endregion

    //region Features

    /**
     * The features the user's security policies allow (some also need their module licensed). An
     * object feature is allowed by the permission on its built-in "all" scope or on any single
     * object of its kind; the API user has every feature.
     */
    public Set<ApplicationFeatures> getUserFeatures(BearerUser user) {
        Set<ApplicationFeatures> features = EnumSet.noneOf(ApplicationFeatures.class);
        Set<Identifier> principals = user.getIdentifiers();
        // The API user gets every feature, including those of unlicensed modules, without any
        // policy or licence check.
        if (principals.contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            features.addAll(EnumSet.allOf(ApplicationFeatures.class));
            return features;
        }
        List<SecurityPolicy> policies = new ArrayList<>();
        for (SecurityPolicy policy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
            // Only enabled policies count (a null enabled means disabled), and only those naming
            // at least one of the user's principals.
            if (Boolean.TRUE.equals(policy.getEnabled()) && policy.getPrincipals().stream().anyMatch(principals::contains)) {
                policies.add(policy);
            }
        }
        // A permission on any single client, client's matters or matter shows the client-level
        // features, as does one on the all-clients scope.
        IdentifierType[] clientTypes = {IdentifierType.CLIENT_ID, IdentifierType.CLIENT_ID_MATTERS, IdentifierType.MATTER_ID};
        IdentifierType[] libraryTypes = {IdentifierType.LIBRARY_ID, IdentifierType.WORKFLOW_ID};

        grant(features, policies, ApplicationFeatures.VIEW_JOBS, Permission.VIEW, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
        grant(features, policies, ApplicationFeatures.ADD_JOB, Permission.SUBMIT_JOB, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
        grant(features, policies, ApplicationFeatures.STAGE_JOB, Permission.STAGE_JOB, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
        // No object types are given, so only a policy on this built-in scope grants the feature.
        // Permissions on single objects don't.
        grant(features, policies, ApplicationFeatures.ADD_JOB_UNASSIGNED_CLIENT, Permission.SUBMIT_JOB, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT);
        grant(features, policies, ApplicationFeatures.VIEW_SENSITIVE_JOB, Permission.VIEW_SENSITIVE, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
        grant(features, policies, ApplicationFeatures.VIEW_CLIENTS, Permission.VIEW, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
        // Add features pass no object types, so only a permission on the whole "all" scope grants
        // them.
        grant(features, policies, ApplicationFeatures.ADD_CLIENT, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_CLIENTS);
        grant(features, policies, ApplicationFeatures.VIEW_CLIENT_POOLS, Permission.VIEW, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS, IdentifierType.CLIENT_POOL_ID);
        grant(features, policies, ApplicationFeatures.ADD_CLIENT_POOL, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS);
        grant(features, policies, ApplicationFeatures.VIEW_LIBRARIES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_LIBRARIES, libraryTypes);
        grant(features, policies, ApplicationFeatures.ADD_LIBRARY, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_LIBRARIES);
        grant(features, policies, ApplicationFeatures.VIEW_SENSITIVE_WORKFLOW, Permission.VIEW_SENSITIVE, BuiltInScopeIdentifiers.ALL_LIBRARIES, libraryTypes);
        grant(features, policies, ApplicationFeatures.VIEW_RESOURCES, Permission.VIEW, BuiltInScopeIdentifiers.RESOURCES);
        grant(features, policies, ApplicationFeatures.ADD_RESOURCE, Permission.MODIFY, BuiltInScopeIdentifiers.RESOURCES);
        grant(features, policies, ApplicationFeatures.DOWNLOAD_SYSTEM_LOGS, Permission.DOWNLOAD_LOGS, BuiltInScopeIdentifiers.RESOURCES);
        grant(features, policies, ApplicationFeatures.VIEW_SMTP_SERVERS, Permission.VIEW, BuiltInScopeIdentifiers.RESOURCES, IdentifierType.SMTP_SERVER_ID);
        grant(features, policies, ApplicationFeatures.ADD_SMTP_SERVER, Permission.MODIFY, BuiltInScopeIdentifiers.RESOURCES);
        grant(features, policies, ApplicationFeatures.VIEW_SCHEDULES, Permission.VIEW, BuiltInScopeIdentifiers.SCHEDULES);
        grant(features, policies, ApplicationFeatures.ADD_SCHEDULE, Permission.MODIFY, BuiltInScopeIdentifiers.SCHEDULES);
        grant(features, policies, ApplicationFeatures.VIEW_NUIX_LICENCE_SOURCES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_NUIX_LICENSE_SOURCES, IdentifierType.NUIX_LICENCE_SOURCE_ID);
        grant(features, policies, ApplicationFeatures.ADD_NUIX_LICENCE_SOURCE, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_NUIX_LICENSE_SOURCES);
        grant(features, policies, ApplicationFeatures.VIEW_AUTOMATE_LICENCE, Permission.VIEW, BuiltInScopeIdentifiers.AUTOMATE_LICENCE);
        grant(features, policies, ApplicationFeatures.MODIFY_AUTOMATE_LICENCE, Permission.MODIFY, BuiltInScopeIdentifiers.AUTOMATE_LICENCE);
        grant(features, policies, ApplicationFeatures.VIEW_USER_DATA_DIR, Permission.VIEW, BuiltInScopeIdentifiers.USER_DATA_DIR);
        grant(features, policies, ApplicationFeatures.MODIFY_USER_DATA_DIR, Permission.MODIFY, BuiltInScopeIdentifiers.USER_DATA_DIR);
        grant(features, policies, ApplicationFeatures.VIEW_NETWORK_CONFIGURATION, Permission.VIEW, BuiltInScopeIdentifiers.NETWORK_CONFIGURATION);
        grant(features, policies, ApplicationFeatures.MODIFY_NETWORK_CONFIGURATION, Permission.MODIFY, BuiltInScopeIdentifiers.NETWORK_CONFIGURATION);
        grant(features, policies, ApplicationFeatures.VIEW_USER_SERVICES, Permission.VIEW, BuiltInScopeIdentifiers.USER_SERVICES, IdentifierType.USER_SERVICE_ID);
        grant(features, policies, ApplicationFeatures.MODIFY_USER_SERVICES, Permission.MODIFY, BuiltInScopeIdentifiers.USER_SERVICES);
        grant(features, policies, ApplicationFeatures.VIEW_EXECUTION_PROFILES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES, IdentifierType.EXECUTION_PROFILE_ID);
        grant(features, policies, ApplicationFeatures.ADD_EXECUTION_PROFILE, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES);
        grant(features, policies, ApplicationFeatures.VIEW_DATA_REPOSITORIES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES, IdentifierType.DATA_REPOSITORY_ID);
        grant(features, policies, ApplicationFeatures.ADD_DATA_REPOSITORY, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES);
        grant(features, policies, ApplicationFeatures.VIEW_COLLECTIONS, Permission.VIEW, BuiltInScopeIdentifiers.COLLECTIONS);
        grant(features, policies, ApplicationFeatures.ADD_COLLECTION, Permission.MODIFY, BuiltInScopeIdentifiers.COLLECTIONS);
        grant(features, policies, ApplicationFeatures.VIEW_COLLECTION_TEMPLATES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_COLLECTION_TEMPLATES);
        grant(features, policies, ApplicationFeatures.ADD_COLLECTION_TEMPLATES, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_COLLECTION_TEMPLATES);
        grant(features, policies, ApplicationFeatures.VIEW_THIRD_PARTY_SERVICES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES, IdentifierType.THIRD_PARTY_SERVICE_ID);
        grant(features, policies, ApplicationFeatures.ADD_THIRD_PARTY_SERVICE, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES);
        grant(features, policies, ApplicationFeatures.VIEW_NOTICE_TEMPLATES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES, IdentifierType.NOTICE_TEMPLATE_ID);
        grant(features, policies, ApplicationFeatures.ADD_NOTICE_TEMPLATE, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES);
        grant(features, policies, ApplicationFeatures.VIEW_NOTIFICATION_RULES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES, IdentifierType.NOTIFICATION_RULE_ID);
        grant(features, policies, ApplicationFeatures.ADD_NOTIFICATION_RULE, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES);
        grant(features, policies, ApplicationFeatures.VIEW_RESOURCE_POOLS, Permission.VIEW, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS, IdentifierType.RESOURCE_POOL_ID);
        grant(features, policies, ApplicationFeatures.ADD_RESOURCE_POOLS, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS);
        grant(features, policies, ApplicationFeatures.VIEW_FILE_LIBRARIES, Permission.VIEW, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES, IdentifierType.FILE_LIBRARY_ID);
        grant(features, policies, ApplicationFeatures.ADD_FILE_LIBRARY, Permission.MODIFY, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES);
        grant(features, policies, ApplicationFeatures.VIEW_SECURITY, Permission.VIEW, BuiltInScopeIdentifiers.SECURITY);
        grant(features, policies, ApplicationFeatures.ADD_SECURITY, Permission.MODIFY, BuiltInScopeIdentifiers.SECURITY);
        // Grants only add, so either of these two scopes shows the feature.
        grant(features, policies, ApplicationFeatures.VIEW_API_KEYS, Permission.VIEW, BuiltInScopeIdentifiers.API_KEYS);
        grant(features, policies, ApplicationFeatures.VIEW_API_KEYS, Permission.VIEW, BuiltInScopeIdentifiers.ALL_API_KEYS);
        grant(features, policies, ApplicationFeatures.ADD_API_KEYS, Permission.MODIFY, BuiltInScopeIdentifiers.API_KEYS);
        grant(features, policies, ApplicationFeatures.VIEW_WEBHOOKS, Permission.VIEW, BuiltInScopeIdentifiers.WEBHOOKS);
        grant(features, policies, ApplicationFeatures.ADD_WEBHOOKS, Permission.MODIFY, BuiltInScopeIdentifiers.WEBHOOKS);
        grant(features, policies, ApplicationFeatures.VIEW_USER_SETTINGS, Permission.VIEW, BuiltInScopeIdentifiers.USER_SETTINGS);
        grant(features, policies, ApplicationFeatures.MODIFY_DEFAULT_USER_SETTINGS, Permission.MODIFY, BuiltInScopeIdentifiers.USER_SETTINGS);
        grant(features, policies, ApplicationFeatures.DOWNLOAD_UTILIZATION_FULL, Permission.VIEW, BuiltInScopeIdentifiers.UTILIZATION);
        // Anonymous download needs either the limited or the full view permission, so full view
        // also gets the anonymous one.
        grant(features, policies, ApplicationFeatures.DOWNLOAD_UTILIZATION_ANONYMOUS, Permission.VIEW_LIMITED, BuiltInScopeIdentifiers.UTILIZATION);
        grant(features, policies, ApplicationFeatures.DOWNLOAD_UTILIZATION_ANONYMOUS, Permission.VIEW, BuiltInScopeIdentifiers.UTILIZATION);
        grant(features, policies, ApplicationFeatures.UPLOAD_UTILIZATION, Permission.MODIFY, BuiltInScopeIdentifiers.UTILIZATION);

        // Features of unlicensed modules are never granted, whatever the policies say.
        if (isLicensed(ModuleType.LEGAL_HOLD)) {
            grant(features, policies, ApplicationFeatures.VIEW_LEGAL_HOLDS, Permission.VIEW, BuiltInScopeIdentifiers.LEGAL_HOLDS);
            grant(features, policies, ApplicationFeatures.VIEW_LEGAL_HOLD_NOTICES, Permission.VIEW, BuiltInScopeIdentifiers.LEGAL_HOLDS);
            grant(features, policies, ApplicationFeatures.ADD_LEGAL_HOLD, Permission.MODIFY, BuiltInScopeIdentifiers.LEGAL_HOLDS);
        }
        if (isLicensed(ModuleType.PURVIEW_COLLECTIONS)) {
            grant(features, policies, ApplicationFeatures.VIEW_PURVIEW_JOBS, Permission.VIEW, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
            grant(features, policies, ApplicationFeatures.ADD_PURVIEW_JOB, Permission.SUBMIT_JOB, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
            // Licence alone turns this on, with no policy check.
            features.add(ApplicationFeatures.PURVIEW);
        }
        if (isLicensed(ModuleType.GOOGLE_COLLECTIONS)) {
            grant(features, policies, ApplicationFeatures.VIEW_VAULT_JOBS, Permission.VIEW, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
            grant(features, policies, ApplicationFeatures.ADD_VAULT_JOB, Permission.SUBMIT_JOB, BuiltInScopeIdentifiers.ALL_CLIENTS, clientTypes);
            features.add(ApplicationFeatures.VAULT);
        }
        if (isLicensed(ModuleType.ECC_COLLECTIONS)) {
            grant(features, policies, ApplicationFeatures.ECC, Permission.VIEW, BuiltInScopeIdentifiers.ALL_ECC_PROFILES, IdentifierType.ECC_PROFILE_ID);
        }
        if (isLicensed(ModuleType.THIRD_PARTY_SERVICES)) {
            grant(features, policies, ApplicationFeatures.VIEW_DERBY_CONTROL_SERVICE, Permission.VIEW, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES, IdentifierType.THIRD_PARTY_SERVICE_ID);
            grant(features, policies, ApplicationFeatures.VIEW_DISCOVER_SERVICE, Permission.VIEW, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES, IdentifierType.THIRD_PARTY_SERVICE_ID);
        }
        if (isLicensed(ModuleType.INVESTIGATE)) {
            grant(features, policies, ApplicationFeatures.VIEW_INVESTIGATE_SERVICE, Permission.VIEW, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES, IdentifierType.THIRD_PARTY_SERVICE_ID);
        }
        if (isLicensed(ModuleType.SEMANTIC)) {
            grant(features, policies, ApplicationFeatures.VIEW_SEMANTIC_SERVICE, Permission.VIEW, BuiltInScopeIdentifiers.ALL_THIRD_PARTY_SERVICES, IdentifierType.THIRD_PARTY_SERVICE_ID);
        }
        addIfLicensed(features, ApplicationFeatures.REMOTE_ENGINES, ModuleType.REMOTE_ENGINES);
        addIfLicensed(features, ApplicationFeatures.CLOUD_RESOURCE_POOLS, ModuleType.CLOUD_RESOURCE_POOLS);
        addIfLicensed(features, ApplicationFeatures.GEN_AI, ModuleType.GEN_AI);
        addIfLicensed(features, ApplicationFeatures.SCHEDULER_UPLOAD, ModuleType.SCHEDULER_UPLOAD);
        addIfLicensed(features, ApplicationFeatures.API_ADVANCED, ModuleType.API_ADVANCED);
        addIfLicensed(features, ApplicationFeatures.API_ACCESS, ModuleType.SCHEDULER_STANDARD);
        addIfLicensed(features, ApplicationFeatures.OPERATION_PROGRESS, ModuleType.SCHEDULER_STANDARD);
        addIfLicensed(features, ApplicationFeatures.CENTRALIZED_LOGGING, ModuleType.SCHEDULER_ADVANCED);
        // This must stay after the grant above: a MODIFY permission on utilization gives upload
        // only with the utilization upload licence.
        if (!isLicensed(ModuleType.UTILIZATION_UPLOAD)) {
            features.remove(ApplicationFeatures.UPLOAD_UTILIZATION);
        }
        return features;
    }

    /**
     * Adds the feature once any policy with the permission has the built-in scope, or a scope of
     * one of the object types, and then stops. With no object types, only the built-in scope
     * counts.
     */
    private static void grant(Set<ApplicationFeatures> features, List<SecurityPolicy> policies, ApplicationFeatures feature,
                              Permission permission, BuiltInScopeIdentifiers allScope, IdentifierType... objectTypes) {
        Identifier allIdentifier = new Identifier(IdentifierType.BUILTIN, allScope);
        for (SecurityPolicy policy : policies) {
            if (!policy.getPermissions().contains(permission)) {
                continue;
            }
            for (Identifier scope : policy.getScope()) {
                if (scope.equals(allIdentifier) || List.of(objectTypes).contains(scope.getIdentifierType())) {
                    features.add(feature);
                    return;
                }
            }
        }
    }

    private void addIfLicensed(Set<ApplicationFeatures> features, ApplicationFeatures feature, ModuleType moduleType) {
        if (isLicensed(moduleType)) {
            features.add(feature);
        }
    }

    /**
     * Any runtime failure reading the licence counts as unlicensed, so the feature is hidden
     * rather than the request failing.
     */
    private boolean isLicensed(ModuleType moduleType) {
        try {
            return schedulerApplication.getLicenceUtils().getModuleLicensed(moduleType);
        } catch (RuntimeException e) {
            return false;
        }
    }

    //endregion

    //region Utilization

    @Operation(tags = "Users", operationId = "TrackActivity", summary = "Track Activity",
            description = "Report that the signed-in user is busy with an activity (optionally on a matter); repeat while it lasts")
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/utilization/{activityType}")
    public Response trackActivity(@Parameter(hidden = true) @Auth BearerUser user,
                                  @PathParam("activityType") ActivityType activityType,
                                  @QueryParam("matterId") String matterId,
                                  @QueryParam("activityKey") String activityKey) {
        long now = DateTime.now(DateTimeZone.UTC).getMillis();
        ActivityDetails details = new ActivityDetails();
        // The user id is derived from the name and the diagnostic key's secret, so the same name
        // always maps to the same id for as long as that secret is kept.
        details.setUserId(getUtilizationUserId(user.getName()));
        details.setActivityType(activityType);
        details.setMatterId(matterId);
        details.setActivityKey(activityKey);
        details.setStartEpoch(now);
        details.setLastEpoch(now);

        ActivityDetails current = currentActivities.get(details.getKey());
        // The same key, still live and with the same activityKey, only extends the current
        // activity. Objects.equals lets two null activityKeys match.
        if (current != null && !current.isExpired(now) && Objects.equals(current.getActivityKey(), details.getActivityKey())) {
            current.setLastEpoch(now);
        } else {
            // An expired activity, or one with another activityKey, is recorded as finished before
            // the new one replaces it under the same key.
            if (current != null) {
                currentActivities.remove(details.getKey());
                trackFinishedActivity(current);
            }
            currentActivities.put(details.getKey(), details);
        }
        return Response.noContent().build();
    }

    /**
     * Records a finished activity in the utilization store (if licensed); returns how many new
     * activity records were made.
     */
    public int trackFinishedActivity(ActivityDetails activityDetails) {
        return trackFinishedActivity(activityDetails, false);
    }

    /**
     * Records a finished activity, split into its hourly periods: the time is added to the
     * period's existing record, or makes a new one. With ignoreLicense the store is written even
     * without the utilization licence (imports and migrations).
     */
    public int trackFinishedActivity(ActivityDetails activityDetails, boolean ignoreLicense) {
        int newActivities = 0;
        try {
            var utilizationDao = schedulerApplication.getUtilizationDaoV2(ignoreLicense);
            for (Activity activity : getActivitiesFromActivityDetails(activityDetails)) {
                // A result of 0 means the period had no record to add the time to, so a new record
                // is made and counted.
                if (utilizationDao.addActivityDuration(activity) == 0) {
                    utilizationDao.addActivity(activity);
                    newActivities++;
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown. The count returned covers only the records made
            // before the failure.
            LOGGER.error("Cannot track " + activityDetails, e);
        }
        return newActivities;
    }

    /**
     * Splits an activity into one record per UTC hour it spans, each with the seconds spent in
     * that hour (at least one).
     */
    public List<Activity> getActivitiesFromActivityDetails(ActivityDetails activityDetails) {
        List<Activity> activities = new ArrayList<>();
        // Stays null when the licence can't be read; the activity is still recorded.
        String licenseId = null;
        try {
            licenseId = schedulerApplication.getLicenceUtils().getLicenceInfo().getId();
        } catch (Exception e) {
            // recorded without a licence id
        }
        long start = activityDetails.getStartEpoch();
        // A lastEpoch before the start is clamped, so the activity becomes a single record in the
        // start's hour.
        long end = Math.max(activityDetails.getLastEpoch(), start);
        // Rounds down to the start of the hour. floorMod also gives a non-negative remainder for
        // negative epochs. Example: start 10:59:30 and last 11:00:45 give two records, 10:00 with
        // 30 s and 11:00 with 45 s.
        long periodStart = start - Math.floorMod(start, ACTIVITY_PERIOD_MILLIS);
        // do-while, so even a zero-length activity (start equals last) yields one record.
        do {
            long periodEnd = periodStart + ACTIVITY_PERIOD_MILLIS;
            long spent = Math.min(end, periodEnd) - Math.max(start, periodStart);
            Activity activity = new Activity();
            activity.setUserId(activityDetails.getUserId());
            activity.setActivityType(activityDetails.getActivityType());
            activity.setMatterId(activityDetails.getMatterId());
            activity.setActivityKey(activityDetails.getActivityKey());
            activity.setActivityPeriodEpoch(periodStart);
            // Rounds up to whole seconds with a floor of one: 1500 ms gives 2 s, and 0 ms gives 1
            // s.
            activity.setActivityDuration(Math.max(1, (spent + 999) / 1000));
            activity.setLicenseId(licenseId);
            activities.add(activity);
            periodStart = periodEnd;
        } while (periodStart < end);
        return activities;
    }

    /**
     * Closes and records the activities in progress of the user who signed out.
     */
    public void handleUtilizationUserLogOut(String userName) {
        String userId = getUtilizationUserId(userName);
        // Iterates over a copy. remove(key, value) succeeds only while this exact entry is still
        // mapped, so an activity that trackActivity or the expiry sweep already replaced or closed
        // is not recorded again.
        for (ActivityDetails details : new ArrayList<>(currentActivities.values())) {
            // A null user id closes nothing.
            if (userId != null && userId.equals(details.getUserId()) && currentActivities.remove(details.getKey(), details)) {
                trackFinishedActivity(details);
            }
        }
    }

    /**
     * Closes and records every activity in progress (the Scheduler is stopping).
     */
    public void handleUtilizationShutdown() {
        for (ActivityDetails details : new ArrayList<>(currentActivities.values())) {
            // Uses the same remove(key, value) rule as above, so the expiry thread and shutdown
            // can't both record one activity.
            if (currentActivities.remove(details.getKey(), details)) {
                trackFinishedActivity(details);
            }
        }
    }

    private void finishExpiredActivities() {
        long now = DateTime.now(DateTimeZone.UTC).getMillis();
        for (ActivityDetails details : new ArrayList<>(currentActivities.values())) {
            // Only entries still mapped when removed are recorded, so trackActivity and this sweep
            // record each activity once.
            if (details.isExpired(now) && currentActivities.remove(details.getKey(), details)) {
                trackFinishedActivity(details);
            }
        }
    }

    private String getUtilizationUserId(String userName) {
        return User.getIdFromName(userName, schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret());
    }

    //endregion
}

/*
 * Builds the map of login methods offered to users, keyed by display name with the auth method
 * type as the value, from the configured user services and the optional internal credentials. LDAP
 * and UMS services are offered when they are enabled for user-triggered auth and available for the
 * request URL; OIDC services also need a configured, valid client. An OIDC service marked as the
 * default authentication provider replaces every other entry. The GET endpoint derives the
 * localhost flag and the URL from the request, then serves the map through the response cache
 * under a hash of its content.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.scheduler.utils.HttpAddressUtils;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SchedulerComponent;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/authMethods")
@Produces(MediaType.APPLICATION_JSON)
public class AuthMethodsResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AuthMethodsResource.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    public AuthMethodsResource(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;
    }


    /**
     * Get an object containing a mapping of auth methods to auth provider types
     *
     * @return auth methods with corresponding auth types
     */
    public Map<String, String> getAuthMethods() {
        // Passes localhost as true and a null URL, so configured internal credentials are included
        // whatever their localhost restriction; URL filtering of services is left to
        // getAvailableForUrl with a null URL.
        return getRestrictedAuthMethods(true, null);
    }

    /**
     * Get an object containing a mapping of auth methods to auth provider types
     *
     * @param addressIsLocalhost whether the request comes from localhost
     * @param requestUrl url the request was made to
     * @return auth methods with corresponding auth types available for the request url; internal credentials are only
     * included when the address is localhost or they are not restricted to localhost
     */
    public Map<String, String> getRestrictedAuthMethods(boolean addressIsLocalhost, String requestUrl) {
        // Keyed by service name, so when two services share a name only the later one in iteration
        // order remains.
        Map<String, String> authMethods = new HashMap<>();

        //Check all user services
        for (UserService userService : schedulerApplication.getUserServiceResource().getUserServices()) {
            // Services not enabled for user-triggered auth are skipped whatever their type;
            // services of any type other than LDAP, UMS and OIDC add nothing.
            if (!userService.getEnabledForUserTriggerdAuth()) {
                continue;
            }

            if (userService instanceof LdapUserService || userService instanceof UmsUserService) {
                if (userService.getAvailableForUrl(requestUrl)){
                    authMethods.put(userService.getName(), userService.getAuthMethodType().toString());
                }
            }
            else if (userService instanceof OidcUserService) {
                // A null or invalid client leaves this OIDC service out even when it is enabled.
                OidcUserServiceClient oidcUserServiceClient = schedulerApplication.getUserServiceResource().getOidcUserServiceClient(userService.getId());

                // Check that client has been configured and initialized
                if (oidcUserServiceClient != null && oidcUserServiceClient.valid() && userService.getAvailableForUrl(requestUrl)) {
                    authMethods.put(userService.getName(), userService.getAuthMethodType().toString());
                    // A default OIDC provider discards the methods collected so far and returns at
                    // once, so later services and internal credentials are not offered. For
                    // example, LDAP followed by a default OIDC service gives a one-entry map
                    // holding just the OIDC name.
                    if (Boolean.TRUE.equals( ((OidcUserService) userService).getDefaultAuthenticationProvider())) {
                        authMethods = new HashMap<>();
                        authMethods.put(userService.getName(), userService.getAuthMethodType().toString());
                        return authMethods;
                    }
                }
            }
        }

        // Add internal credentials auth method
        if (schedulerConfiguration.getInternalCredentials() != null) {
            // Internal credentials are offered to localhost callers whenever configured, and to
            // remote callers only when they are not restricted to localhost.
            if (addressIsLocalhost || !schedulerConfiguration.getInternalCredentials().getRestrictToLocalhost()) {
                authMethods.put(schedulerConfiguration.getInternalCredentials().getDisplayName(), AuthMethodType.USERNAME_PASSWORD.toString());
            }
        }

        return authMethods;
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getAuthMethods(@Parameter(hidden = true) @Context HttpServletRequest request) {

        // An instance whose role is not SCHEDULER answers with an error response instead of a list
        // of methods.
        if (!schedulerConfiguration.getRole().equals(SchedulerComponent.SCHEDULER)) {
            return ExceptionUtils.toResponse("instanceDoesNotHaveScheduler", (HashMap<String, String>)null);
        }

        // The localhost flag comes from the request's remote addresses and the URL from the
        // request itself, so different callers can receive different maps.
        boolean addressIsLocalhost = HttpAddressUtils.isAddressLocalhost(ResourceUtils.getRemoteIpAddresses(request));

        Map<String, String> authMethods = getRestrictedAuthMethods(addressIsLocalhost, ResourceUtils.getRemoteRequestUrl(request));

        // Compute hash of the map
        String lastHash = ResponseCache.getInstance().hashObject(authMethods);

        // The ETag is a hash of the map's content, so callers whose maps differ get different
        // tags. A CacheException means the request cannot be answered from the cache, so the full
        // map is sent with that tag.
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(authMethods)
                    .build();
        }
    }
}

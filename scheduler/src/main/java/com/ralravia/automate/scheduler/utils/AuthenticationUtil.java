package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.basic.BasicAuthUser;
import com.ralravia.automate.utils.exceptions.AuthenticationResponseException;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.basic.BasicCredentials;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Signs in the caller of a request that is not guarded by the auth filters (uploads, OData,
 * usage counting), from its "Bearer" or "Basic" authorization header, the same way the filters
 * do.
 */
public class AuthenticationUtil {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    private final SchedulerApplication schedulerApplication;

    public AuthenticationUtil(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    public BearerUser getUserFromHeader(HttpServletRequest request) throws AuthenticationResponseException {
        // Without the flag, a session UI token is refused as a bearer token.
        return getUserFromHeader(request, AUTHORIZATION_HEADER, false);
    }

    public BearerUser getUserFromHeader(HttpServletRequest request, boolean allowUiToken) throws AuthenticationResponseException {
        return getUserFromHeader(request, AUTHORIZATION_HEADER, allowUiToken);
    }

    /**
     * The user of the credentials in the named header. With allowUiToken a bearer token may also
     * be the UI token of a session (as browser upload workers send). Missing or refused
     * credentials throw with a 401 response.
     */
    public BearerUser getUserFromHeader(HttpServletRequest request, String headerName, boolean allowUiToken) throws AuthenticationResponseException {
        // A missing header is refused with 401 before any parsing.
        String header = request.getHeader(headerName);
        if (header == null) {
            throw unauthorized();
        }
        try {
            Optional<? extends BearerUser> user = Optional.empty();
            // The scheme is the text before the first space. A header without a space, or one
            // starting with a space, gets an empty scheme and empty credentials and ends in 401.
            int space = header.indexOf(' ');
            String scheme = space > 0 ? header.substring(0, space) : "";
            String credentials = space > 0 ? header.substring(space + 1).trim() : "";
            // The scheme is matched ignoring case, so "bearer" and "BASIC" are accepted too.
            if (scheme.equalsIgnoreCase("Bearer") && !credentials.isEmpty()) {
                user = allowUiToken
                        ? schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(credentials, request)
                        : schedulerApplication.getBearerAuthenticator().authenticate(credentials);
            } else if (scheme.equalsIgnoreCase("Basic") && !credentials.isEmpty()) {
                // Invalid Base64 throws IllegalArgumentException, which becomes a 401 below.
                String decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
                // The split is at the first colon, so a password may contain colons. For example,
                // "user:pa:ss" gives user "user" and password "pa:ss". A missing colon or an empty
                // user name gives no user.
                int colon = decoded.indexOf(':');
                if (colon > 0) {
                    Optional<BasicAuthUser> basicAuthUser = schedulerApplication.getPasswordBasicAuthenticator().authenticate(
                            new BasicCredentials(decoded.substring(0, colon), decoded.substring(colon + 1)), request.getRequestURL().toString());
                    user = basicAuthUser;
                }
            }
            if (user.isPresent()) {
                return user.get();
            }
        } catch (AuthenticationException | IllegalArgumentException e) {
            throw unauthorized();
        } catch (WebApplicationException e) {
            throw new AuthenticationResponseException(e.getResponse());
        }
        // An unknown scheme, empty credentials or an empty result from the authenticator end here.
        throw unauthorized();
    }

    private static AuthenticationResponseException unauthorized() {
        // The 401 has a JSON content type but no body.
        return new AuthenticationResponseException(Response.status(Response.Status.UNAUTHORIZED)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build());
    }
}

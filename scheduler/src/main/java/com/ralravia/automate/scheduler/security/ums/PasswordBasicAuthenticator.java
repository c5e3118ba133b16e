/*
 * Authenticates basic-auth username and password logins against three back ends in a fixed order:
 * internal configured credentials, then UMS, then LDAP, stopping at the first that returns a user.
 * Before that it rejects usernames that name a built-in principal and works out the scope, either
 * from a "name#scope" suffix or from the only username/password auth method configured. Each back
 * end wraps its result in a PasswordBasicAuthUser. Back-end failures are swallowed and treated as
 * no match, so a wrong password ends as an empty Optional rather than an exception.
 */
package com.ralravia.automate.scheduler.security.ums;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.basic.BasicAuthUser;
import com.ralravia.automate.scheduler.security.internal.Credential;
import com.ralravia.automate.scheduler.security.internal.InternalBearerUser;
import com.ralravia.automate.scheduler.security.ldap.LdapClient;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;
import io.dropwizard.auth.basic.BasicCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The primary Authenticator for username and password based credentials.  
 * <P>
 * Unlike the other Authenticators this authenticates multiple types of users.  The types
 * supported are internal credentials, UMS users and LDAP users
 */
public class PasswordBasicAuthenticator implements Authenticator<BasicCredentials, BasicAuthUser> {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PasswordBasicAuthenticator.class);
	/**
	 * Looks up the message given when a username is rejected.
	 */
	private InternationalizationUtils iu =  InternationalizationUtils.getInstance("SchedulerText");

	private SchedulerApplication schedulerApplication;
	private SchedulerConfiguration schedulerConfiguration;

	public PasswordBasicAuthenticator(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
		this.schedulerApplication = schedulerApplication;
		this.schedulerConfiguration = schedulerConfiguration;
	}

	@Override
	public Optional<BasicAuthUser> authenticate(BasicCredentials basicCredentials) throws AuthenticationException {
		// Dropwizard entry point; without a request URL, the scope-based client lookups receive
		// null.
		return authenticate(basicCredentials, null);
	}

	public Optional<BasicAuthUser> authenticate(BasicCredentials basicCredentials, String requestUrl) throws AuthenticationException {
		LOGGER.info("Authenticating user " + basicCredentials.getUsername() + " using Basic auth");
		PasswordAuthenticationSubmission passwordAuthenticationSubmission = new PasswordAuthenticationSubmission();
		try {
			// valueOf throws IllegalArgumentException for a name that is not an enum constant,
			// which is caught and ignored, so only an exact constant name is rejected here.
			if (BuiltInPrincipalIdentifiers.valueOf(basicCredentials.getUsername()) != null) {
				throw new AuthenticationException(iu.getString("UmsBasicAuthenticator.InvalidUsername"));
			}
		} catch (IllegalArgumentException ignored) { /** Thrown if the name does not match **/ }

		//User is trying to spoof built-in principal
		if (BuiltInPrincipalIdentifiers.fromString(basicCredentials.getUsername()) != null) {
			// fromString is a second check on the same name, so a username matching a built-in
			// principal in either form is refused with the same invalid-username message.
			throw new AuthenticationException(iu.getString("UmsBasicAuthenticator.InvalidUsername"));
		}
		passwordAuthenticationSubmission.setUsername(basicCredentials.getUsername());
		passwordAuthenticationSubmission.setPassword(basicCredentials.getPassword());
		// Stays null until a back end succeeds; each later step runs only while it is still null.
		BasicAuthUser basicAuthUser = null;

		//If the username contains an # the first part is the username, while the second is the scope
		String username = basicCredentials.getUsername();
		// lastIndexOf splits on the last #, so "a#b#corp" becomes username "a#b" and scope "corp";
		// a # at index 0 is not taken as a separator and falls through to scope detection.
		int indexOfSeparator = username.lastIndexOf("#");
		if (indexOfSeparator > 0) {
			passwordAuthenticationSubmission.setUsername(username.substring(0,indexOfSeparator));
			passwordAuthenticationSubmission.setScope(username.substring(indexOfSeparator  + 1));
		} else {
			/** Choose the scope only if there is a single scope to login to,
			 *  in an environment where there are several username/password authentication scopes,
			 *  it is ambiguous what to login to.
			 */
			List<String> scopes = new ArrayList<>();
			// Only auth methods whose type is USERNAME_PASSWORD count as candidate scopes.
			Map<String, String> authMethods = schedulerApplication.getAuthMethodsResource().getAuthMethods();
			for (String authScope : authMethods.keySet()) {
				String type = authMethods.get(authScope);
				if (type.equals(AuthMethodType.USERNAME_PASSWORD.toString())) {
					scopes.add(authScope);
				}
			}
			// Exactly one candidate is taken as the scope; zero or several are rejected, and the
			// log suggests name#firstScope as the form to use, with nothing after # when there are
			// no candidates.
			if (scopes.size() == 1) {
				passwordAuthenticationSubmission.setScope(scopes.get(0));
			} else {
				LOGGER.error("Attempting to log in with username " +
						passwordAuthenticationSubmission.getUsername() +
						" with no scope, but there are several  username/password services available: " +
						String.join(", ", scopes) + ". Specify the scope to authenticate to, for example: "
						 + passwordAuthenticationSubmission.getUsername() + "#" + (scopes.isEmpty() ? "" : scopes.get(0)));
				throw new AuthenticationException(iu.getString("UmsBasicAuthenticator.InvalidUsername"));
            }
		}

		LOGGER.info("Authenticating user " + passwordAuthenticationSubmission.getUsername() + " using " + passwordAuthenticationSubmission.getScope());
		if (basicAuthUser == null) {
			// Internal credentials come first, then UMS, then LDAP; the first non-null result wins
			// and later back ends are not contacted.
			basicAuthUser = authenticateInternal(passwordAuthenticationSubmission);
			if (basicAuthUser != null) {
				LOGGER.info("Authenticated user " + basicCredentials.getUsername() + " using Internal");

			}
		}
		if (basicAuthUser == null) {
			basicAuthUser = authenticateWithUms(passwordAuthenticationSubmission, requestUrl);
			if (basicAuthUser != null) {
				LOGGER.info("Authenticated user " + basicCredentials.getUsername() + " using UMS");
			}
		}
		if (basicAuthUser == null) {
			basicAuthUser = authenticateWithLdap(passwordAuthenticationSubmission, requestUrl);
			if (basicAuthUser != null) {
				LOGGER.info("Authenticated user " + basicCredentials.getUsername() + " using LDAP");
			}
		}
		if (basicAuthUser != null) {
			return Optional.of(basicAuthUser);
		}
		// No back end matched, so an empty Optional tells the caller authentication failed.
		return Optional.empty();
	}

	private BasicAuthUser authenticateWithUms(PasswordAuthenticationSubmission passwordAuthenticationSubmission,
											  String requestUrl) {
		try {
			// The UMS client is chosen by scope and request URL; null means no UMS client serves
			// this scope, and the next back end is tried.
			UmsUtil client = schedulerApplication.getUserServiceResource().getUmsClientForScope(passwordAuthenticationSubmission.getScope(), requestUrl);
			if (client == null) {
				return null;
			}
			BearerUser bearerUser = client.authenticateUser(passwordAuthenticationSubmission);
			// The wrapper delegates identifier lookups to the bearer user, so wrapping happens
			// before the UMS session is invalidated.
			BasicAuthUser basicAuthUser = new PasswordBasicAuthUser(bearerUser);
			bearerUser.invalidate();
			return basicAuthUser;
		} catch (Exception e) {
			return null;
		}
	}

	private BasicAuthUser authenticateInternal(PasswordAuthenticationSubmission passwordAuthenticationSubmission) {
        // Applies only when internal credentials are configured and their display name equals the
        // scope exactly.
        if (schedulerConfiguration.getInternalCredentials() != null &&
				schedulerConfiguration.getInternalCredentials().getDisplayName().equals(passwordAuthenticationSubmission.getScope())) {
            for (Credential credential : schedulerConfiguration.getInternalCredentials().getCredentials()) {
                // Usernames compare case-insensitively and passwords through checkPassword; a
                // wrong password keeps scanning, and the stored username, not the typed one, names
                // the resulting user.
                if (credential.getUsername().equalsIgnoreCase(passwordAuthenticationSubmission.getUsername())) {
                    if (credential.checkPassword(passwordAuthenticationSubmission.getPassword())) {
						BearerUser bearerUser = new InternalBearerUser(credential.getUsername(),credential.getId());
						BasicAuthUser basicAuthUser = new PasswordBasicAuthUser(bearerUser);
						return basicAuthUser;
                    }
                }
            }
        }
        return null;
    }

	private BasicAuthUser authenticateWithLdap(PasswordAuthenticationSubmission passwordAuthenticationSubmission, String requestUrl) {
		try {
			// Follows the UMS pattern: the scope picks the client, the bearer session is
			// invalidated after wrapping, and any exception yields null.
			LdapClient client = schedulerApplication.getUserServiceResource().getLdapClientForScope(passwordAuthenticationSubmission.getScope(), requestUrl);
			if (client != null) {
				BearerUser bearerUser = client.authenticateUser(passwordAuthenticationSubmission);
				BasicAuthUser basicAuthUser = new PasswordBasicAuthUser(bearerUser);
				bearerUser.invalidate();
				return basicAuthUser;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}

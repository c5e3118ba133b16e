/*
 * Acts as the scheduler's HTTP client for a UMS user service. It logs users in with a password,
 * checks and ends token-based sessions, and lists accounts, each against the URL of the current
 * umsUserService. One JAX-RS Client is built in the constructor and shared by every call. When a
 * call fails with ProcessingException, that client is replaced with a newly built one and the
 * exception is rethrown. authenticateUser yields the UmsBearerUser whose token the session methods
 * later send in a request header; getUserAccounts logs in with the service account, reads the user
 * list, then calls invalidate on that login in its finally block.
 */
package com.ralravia.automate.scheduler.security.ums;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.exceptions.AuthenticationException;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.models.internal.user.UserMessageModel;
import com.ralravia.automate.utils.models.internal.user.UserService;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

public class UmsUtil extends UserServiceClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UmsUtil.class);
    /**
     * Supplies the localized text placed in each AuthenticationException, looked up by key from
     * the resource named SchedulerText.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Replaced by update, so later requests go to whichever service was set most recently; when it
     * is null, getClientName falls back to the plain name.
     */
    private UmsUserService umsUserService;
    /**
     * Not final because each ProcessingException handler below swaps in a new client, so code must
     * not hold on to an old reference.
     */
    private Client client;

    public UmsUtil(UmsUserService umsUserService) {
        this.umsUserService = umsUserService;
        // This build passes three extra flags to the factory; the reset paths below use the
        // shorter overload without them.
        client = DropwizardRestClientFactory.getClient(
                this.getClientName(),
                false,
                true,
                true,
                SchedulerApplication.getInstance(),
                SchedulerApplication.getInstance().getConfiguration());
    }
    
    /**
     * Ties the client name to the service id, for example a service with id 7 gives "UmsUtil:7".
     */
    private String getClientName() {
    	if(umsUserService != null) {
    		return "UmsUtil:"+umsUserService.getId();
    	}
    	return "UmsUtil";
    }

    @Override
    public void update(UserService userService) {
        // Only the service reference changes; the existing client and its name are kept until the
        // next reset. The cast throws ClassCastException for any other UserService type.
        this.umsUserService = ((UmsUserService) userService);
    }

    @Override
    public void close() {
        // Close failures are swallowed and logged only at debug level, so shutdown carries on.
        try {
            if(client != null) {
                client.close();
            }
        } catch (Exception e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to close client", e);
            }
        }
    }

    @Override
    public boolean supportsPasswordAuthentication() {
        return true;
    }

    /**
     * POSTs the submission as JSON and maps the status. 401 gives the generic
     * incorrect-credentials message. 403 gives the service's own user message when its body
     * parses. Any other non-2xx status also gives the generic message. A 2xx body is read as a
     * UmsUser and wrapped in a UmsBearerUser bound to this client and the current service.
     */
    @Override
    public BearerUser authenticateUser(PasswordAuthenticationSubmission passwordAuthenticationSubmission) throws AuthenticationException {
        LOGGER.info("Authenticating user " + passwordAuthenticationSubmission.getUsername() + " against the UMS");
        // Declared outside the try so the finally block can close it on every path, including
        // thrown exceptions.
        Response response = null;
        UmsBearerUser user;

        try {
            WebTarget webTarget = client.target(umsUserService.getUrl() + "/v1/authenticatedUsers");
            Invocation.Builder invocationBuilder = webTarget.request(APPLICATION_JSON);

            response = invocationBuilder.post(Entity.json(passwordAuthenticationSubmission));

            if(response.getStatus() == 401) {
                LOGGER.info("UMS returned HTTP/401 Unauthorized for user " + passwordAuthenticationSubmission.getUsername());
                throw new AuthenticationException(iu.getString("UmsUtil.IncorrectUsernamePassword"));
            } else if(response.getStatus() == 403) {
                LOGGER.info("UMS returned HTTP/403 Unauthorized for user " + passwordAuthenticationSubmission.getUsername());
                UserMessageModel userMessageModel = null;
                try {
                    // A 403 body that cannot be read is only logged, and the generic message is
                    // used instead.
                    userMessageModel = response.readEntity(UserMessageModel.class);
                } catch (Exception e) {
                    LOGGER.error("Cannot parse UMS 403 message", e);
                }
                if(userMessageModel != null) {
                    throw new AuthenticationException(userMessageModel.getUserMessage());
                } else {
                    throw new AuthenticationException(iu.getString("UmsUtil.IncorrectUsernamePassword"));
                }
            } else if(response.getStatus() < 200 || response.getStatus() >= 300) {
                // A status such as 500 is logged at error level, but the caller still sees only
                // the generic credentials message.
                LOGGER.error("UMS returned HTTP/" + response.getStatus() + " for user " + passwordAuthenticationSubmission.getUsername());
                throw new AuthenticationException(iu.getString("UmsUtil.IncorrectUsernamePassword"));
            } else {
                UmsUser umsUser;
                try {
                    umsUser = response.readEntity(UmsUser.class);
                    user = new UmsBearerUser(umsUser, this, umsUserService);
                } catch (Exception e) {
                    LOGGER.error("Cannot parse UMS response", e);
                    throw new ServerErrorException(response);
                }
            }
        } catch (ProcessingException ex) {
        	// A connection-level failure resets the shared client so the next call starts fresh. A
        	// failed reset is only logged, and the original exception is always rethrown.
        	LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
        	try {
        		client = DropwizardRestClientFactory.getClient(
        				getClientName(),
        				SchedulerApplication.getInstance(),
        				SchedulerApplication.getInstance().getConfiguration());
        	} catch (Exception e) {
        		LOGGER.error("Cannot reset API client", e);
        	}
        	throw ex;
        } finally {
            if(response != null) {
                response.close();
            }
        }
        // Reached only from the 2xx branch, because every other branch throws, so user is assigned
        // here.
        return user;
    }

    /**
     * GETs the current session for a token sent in a request header and returns the parsed
     * UmsUser. A 401, or any exception other than ProcessingException, makes it return null.
     * ProcessingException resets the client and propagates.
     */
    public UmsUser getUserFromNuixToken(String nuixToken) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting user session from the UMS");
        }
        Response response = null;

        try {
            WebTarget webTarget = client.target(umsUserService.getUrl() + "/v1/authenticatedUser");
            Invocation.Builder invocationBuilder = webTarget.request(APPLICATION_JSON)
                    .header("nuix-auth-token", nuixToken);
            response = invocationBuilder.get();

            if(response.getStatus() == 401) {
                LOGGER.info("UMS returned HTTP/401 Unauthorized for user session");
            } else {
                // Every status except 401 takes this branch; if the body cannot be read as a
                // UmsUser, the generic catch logs it and null is returned.
                return response.readEntity(UmsUser.class);
            }
        } catch (ProcessingException ex) {
        	LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
        	try {
        		client = DropwizardRestClientFactory.getClient(
        				getClientName(),
        				SchedulerApplication.getInstance(),
        				SchedulerApplication.getInstance().getConfiguration());
        	} catch (Exception e) {
        		LOGGER.error("Cannot reset API client", e);
        	}
        	throw ex;
        } catch (Exception e) {
            LOGGER.error("Cannot validate UMS sessions", e);
        } finally {
            if(response != null) {
                response.close();
            }
        }
        return null;
    }

    /**
     * On success the bearer user's UmsUser is replaced with the fresh copy and true is returned.
     * Otherwise the user is left unchanged and false is returned. ProcessingException from the
     * lookup propagates to the caller.
     */
    public boolean validateUserSession(UmsBearerUser user) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Refreshing UMS user " + user.getName());
        }
        UmsUser sessionUmsUser = this.getUserFromNuixToken(user.getUmsUser().getNuixToken());
        if(sessionUmsUser != null) {
            user.setUmsUser(sessionUmsUser);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sends DELETE for the session. Only a 401 or a caught non-processing exception returns false,
     * so any other status counts as a successful logout.
     */
    public boolean invalidateUserSession(UmsUser umsUser) {
        LOGGER.info("Invalidating user " + umsUser.getName() + " session against the UMS");
        Response response = null;

        try {
            WebTarget webTarget = client.target(umsUserService.getUrl() + "/v1/authenticatedUser");
            Invocation.Builder invocationBuilder = webTarget.request(APPLICATION_JSON)
                    .header("nuix-auth-token", umsUser.getNuixToken());
            response = invocationBuilder.delete();

            if(response.getStatus() == 401) {
                LOGGER.info("UMS returned HTTP/401 Unauthorized for user session " + umsUser.getName());
                return false;
            } else {
                return true;
            }
        } catch (ProcessingException ex) {
        	LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
        	try {
        		client = DropwizardRestClientFactory.getClient(
        				getClientName(),
        				SchedulerApplication.getInstance(),
        				SchedulerApplication.getInstance().getConfiguration());
        	} catch (Exception e) {
        		LOGGER.error("Cannot reset API client", e);
        	}
        	throw ex;
        } catch (Exception e) {
            LOGGER.error("Cannot invalidate UMS session", e);
            return false;
        } finally {
            if(response != null) {
                response.close();
            }
        }
    }
    
    /**
     * Logs in as the configured service account and GETs /v1/users with that login's token. A
     * non-200 status is logged and gives an empty list. Each listed user becomes an ACTIVE account
     * on the UMS platform, with its name used as both id and display name.
     */
    public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly) throws AuthenticationException {
    	LOGGER.info("Getting UMS users");
        // Shadows the field: the list comes from the service passed in, while the login inside
        // authenticateUser posts to the field's service URL.
        UmsUserService umsUserService = (UmsUserService) userService;
    	if(umsUserService == null) {
    		LOGGER.error("Missing umsUserService");
    		throw new IllegalArgumentException("Missing umsUserService");
    	}
    	UmsBearerUser serviceAccount = null;
    	Response response = null;
    	
    	try {
    		// Wrong service-account credentials surface here as AuthenticationException and end
    		// the call.
    		serviceAccount = (UmsBearerUser) authenticateUser(
    				new PasswordAuthenticationSubmission(
    						umsUserService.getServiceAccountName(),
    						umsUserService.getServiceAccountPassword()));
    	
	        response = client.target(umsUserService.getUrl() + "/v1/users").request(APPLICATION_JSON)
	            .header("nuix-auth-token", serviceAccount.getUmsUser().getNuixToken()).get();
	        
	        List<UserAccount> userAccounts = new ArrayList<>();
	        
	        if (response.getStatus() == 200) {
	            List<UmsUser> umsUsers = response.readEntity(new GenericType<List<UmsUser>>(){});
	            
	            for (UmsUser umsUser : umsUsers) {
	                String name = umsUser.getName();
	                // The match ignores case, so every capitalisation of this reserved account
	                // name is left out.
	                if (name.equalsIgnoreCase("nuixroot")) continue;

	                UserAccount userAccount = new UserAccount();
	                userAccount.setPlatform(UserAccountPlatform.UMS);
	                userAccount.setId(name);
	                userAccount.setName(name);
	                userAccount.setEmail(umsUser.getEmailAddress());
	                userAccount.setUserAccountState(UserAccountState.ACTIVE);
	                
	                userAccounts.add(userAccount);
	            }
	        } else {
	            LOGGER.error("Response for UMS users query returned status: " + response.getStatus());
	        }
	        
	        return userAccounts;
    	} catch (ProcessingException ex) {
        	LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
        	try {
        		client = DropwizardRestClientFactory.getClient(
        				getClientName(),
        				SchedulerApplication.getInstance(),
        				SchedulerApplication.getInstance().getConfiguration());
        	} catch (Exception e) {
        		LOGGER.error("Cannot reset API client", e);
        	}
        	throw ex;
        } finally {
    		if(response != null) {
    			response.close();
    		}
    		// invalidate is called on each exit after a successful login, whether the list was
    		// returned or an exception escaped.
    		if(serviceAccount != null) {
    			serviceAccount.invalidate();
    		}
    	}
    }

	@Override
	public List<UserAccount> getUserAccounts(UserService userService, boolean firstPageOnly, boolean inactive)
			throws Exception {
		// Requesting inactive accounts returns an empty list without contacting the service.
		if (!inactive) {
			return getUserAccounts(userService, firstPageOnly);
		} else {
			// No inactive users are listed for UMS
			return new ArrayList<>();
		}
	}
}

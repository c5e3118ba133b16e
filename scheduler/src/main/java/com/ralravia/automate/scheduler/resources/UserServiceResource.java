package com.ralravia.automate.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.ralravia.automate.dropwizard.utils.models.UserServiceClient;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.AuthType;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.security.internal.InternalCredentialsConfiguration;
import com.ralravia.automate.scheduler.security.ldap.LdapClient;
import com.ralravia.automate.scheduler.security.managed.ManagedServiceUtil;
import com.ralravia.automate.scheduler.security.oidc.OidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.generic.GenericOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.generic.OidcConfig;
import com.ralravia.automate.scheduler.security.oidc.google.GoogleOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.scheduler.security.oidc.microsoft.OidcMicrosoftConfig;
import com.ralravia.automate.scheduler.security.ums.UmsUtil;
import com.ralravia.automate.scheduler.workers.GoogleUserServiceWorker;
import com.ralravia.automate.scheduler.workers.LdapUserServiceWorker;
import com.ralravia.automate.scheduler.workers.MicrosoftUserServiceWorker;
import com.ralravia.automate.scheduler.workers.OidcWellKnownConfigurationWorker;
import com.ralravia.automate.scheduler.workers.UserServiceWorker;
import com.ralravia.automate.utils.api.automatelicense.FileContents;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.paging.FilteredResult;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.ecc.internal.UserComputerMapping;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.job.Job;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.user.LoginLinkScope;
import com.ralravia.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.api.userservice.GoogleChatSpace;
import com.ralravia.automate.utils.models.api.userservice.GoogleDrive;
import com.ralravia.automate.utils.models.api.userservice.GoogleGroup;
import com.ralravia.automate.utils.models.api.userservice.GoogleOrgUnit;
import com.ralravia.automate.utils.models.api.userservice.LdapComputer;
import com.ralravia.automate.utils.models.api.userservice.LdapUserServiceSubmission;
import com.ralravia.automate.utils.models.api.userservice.LdapUserServiceUpdateSubmission;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftSharePointSite;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftUnifiedGroup;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftUserServiceSubmission;
import com.ralravia.automate.utils.models.api.userservice.MicrosoftUserServiceUpdateSubmission;
import com.ralravia.automate.utils.models.api.userservice.OidcUserServiceSubmission;
import com.ralravia.automate.utils.models.api.userservice.OidcUserServiceUpdateSubmission;
import com.ralravia.automate.utils.models.api.userservice.RelativityUserImpersonationServiceSubmission;
import com.ralravia.automate.utils.models.api.userservice.RelativityUserImpersonationServiceUpdateSubmission;
import com.ralravia.automate.utils.models.api.userservice.UmsUserServiceSubmission;
import com.ralravia.automate.utils.models.api.userservice.UmsUserServiceUpdateSubmission;
import com.ralravia.automate.utils.models.api.userservice.UpdateUsersResponse;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObject;
import com.ralravia.automate.utils.models.api.userservice.UserServiceObjectType;
import com.ralravia.automate.utils.models.internal.cache.CachedObjectMap;
import com.ralravia.automate.utils.models.internal.user.AuthMethodType;
import com.ralravia.automate.utils.models.internal.user.InternalUserService;
import com.ralravia.automate.utils.models.internal.user.LdapUserService;
import com.ralravia.automate.utils.models.internal.user.ManagedUserService;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.user.OidcUserServiceType;
import com.ralravia.automate.utils.models.internal.user.RelativityUserImpersonationService;
import com.ralravia.automate.utils.models.internal.user.UmsUserService;
import com.ralravia.automate.utils.models.internal.user.UserRecord;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.models.internal.user.UserServiceUser;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import javax.ws.rs.core.StreamingOutput;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/users")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)

/**
 * UserServiceResource is a REST API resource for managing users and their services in the Automate Scheduler application.
 * It handles various operations including user management, authentication services, and user-related objects.
 */
public class UserServiceResource {

    /** Logger for this class */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserServiceResource.class);

    /** InternationalizationUtils for translating messages */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /** Reference to the main SchedulerApplication instance */
    private final SchedulerApplication schedulerApplication;

    /** Map of user accounts indexed by their ID */
    private final Map<String, UserAccount> users;
    
    /** Map of object types to their cached object maps */
    private final Map<UserServiceObjectType, CachedObjectMap<Map<String, ? extends UserServiceObject>>> typeToCachedObjectMap;

    /** Map of user services indexed by their ID */
    private final Map<String, UserService> userServices;

    /** Map of user service workers indexed by their service ID */
    private final Map<String, UserServiceWorker> userServiceWorkers;

    /** Map of user service clients indexed by their service ID */
    private final Map<String, UserServiceClient> userServiceClients;

    /** Map of OIDC well-known configuration workers indexed by their service ID */
    private final Map<String, OidcWellKnownConfigurationWorker> wellKnownConfigurationWorkers;

    /**
     * Constructor
     * Initializes the UserServiceResource with the given SchedulerApplication
     *
     * @param schedulerApplication the SchedulerApplication instance
     */
    public UserServiceResource(SchedulerApplication schedulerApplication) {
        // All seven maps are ConcurrentHashMaps because REST handlers, the scheduled cache sweep
        // and the workers read and write them from different threads.
        this.schedulerApplication = schedulerApplication;
        this.users = new ConcurrentHashMap<>();
        this.userServices = new ConcurrentHashMap<>();
        this.userServiceWorkers = new ConcurrentHashMap<>();
        this.userServiceClients = new ConcurrentHashMap<>();
        this.wellKnownConfigurationWorkers = new ConcurrentHashMap<>();
        this.typeToCachedObjectMap = new ConcurrentHashMap<>();
        // Every object type gets its own cache with the same lifetime; CachedObjectMap takes
        // milliseconds, so 300 configured seconds becomes 300000.
        long cacheLifeTimeSeconds = schedulerApplication.getConfiguration().getUserServiceObjectsCacheLifeTimeSeconds();
        for (UserServiceObjectType type : UserServiceObjectType.values()) {
            typeToCachedObjectMap.put(type, new CachedObjectMap<>(cacheLifeTimeSeconds * 1000));
        }
        // The sweep first runs after one full lifetime and then every half lifetime, so an expired
        // entry stays at most 1.5 lifetimes; with 300 s the first sweep is at 300 s and later ones
        // every 150 s. A lifetime of 0 or 1 gives a delay of 0 here, which scheduleWithFixedDelay
        // rejects.
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(this::clearExpiredUserServiceObjectCache, cacheLifeTimeSeconds, cacheLifeTimeSeconds / 2, TimeUnit.SECONDS);
    }

    /**
     * Initializes users from the datastore
     * This method loads user accounts from the UsersDao and populates the users map
     */
    public void initializeUsersFromStore() { 
        LOGGER.info("Initializing Users from store");
        List<UserAccount> userAccounts = schedulerApplication.getUsersDao().getUsers();
        for (UserAccount userAccount : userAccounts) {
            // Internal accounts are never held in the map; getUser and getImmutableUsers rebuild
            // them from the configuration on every call.
            if (!userAccount.getPlatform().equals(UserAccountPlatform.INTERNAL)) {
                users.put(userAccount.getId(), userAccount);
            }
        }
    }

    /**
     * Initializes user services from the datastore
     * This method loads user services from the SchedulerConfigurationDao and initializes appropriate clients and workers
     */
    public void initializeUserServicesFromStore() { 
        LOGGER.info("Initializing Authentication Services from store");
        List<UserService> userServices = schedulerApplication.getSchedulerConfigurationDao().getUserServices();
        for (UserService userService : userServices) { 
            // Status is reset so that an error stored before the restart does not survive the
            // reload; the checks below may set a fresh one.
            userService.getStatus().reset();
            FormattingUtils.trimAllStrings(userService);
            // A Microsoft service must carry no OIDC subtype, so any stored subtype is cleared and
            // written straight back to the store.
            if (userService.getUserServiceType() == UserServiceType.MICROSOFT && ((MicrosoftUserService) userService).getOidcUserServiceType() != null) {
                ((MicrosoftUserService) userService).setOidcUserServiceType(null);
                schedulerApplication.getSchedulerConfigurationDao().updateUserService(userService);
            }
            UserServiceClient client = null;
            UserServiceWorker worker = null;
            switch(userService.getUserServiceType()) {
                case LDAP:
                    LdapUserService ldapUserService = (LdapUserService) userService;
                    // A service that synchronizes but has a blank service-account password is
                    // still loaded; it is only flagged so the administrator re-enters the
                    // password.
                    if (userService.isSynchronizeActive() && (ldapUserService.getServiceAccountPassword() == null || ldapUserService.getServiceAccountPassword().trim().length() == 0)){
                        ldapUserService.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
                    }
                    try {
                        client = new LdapClient(ldapUserService);
                        // Boolean.TRUE is compared by identity, so only the cached Boolean.TRUE
                        // instance counts as enabled, and a null getEnabled() is treated as
                        // disabled without throwing.
                        if (ldapUserService.getEnabled() == Boolean.TRUE) {
                            schedulerApplication.getAuthScopeTypes().put(ldapUserService.getName(),  AuthType.LDAP);
                        }
                    } catch (GeneralSecurityException e) {
                        LOGGER.error("Unable to create LDAP Client for " + ldapUserService.getName(), e);
                    }
                    worker = new LdapUserServiceWorker(schedulerApplication, ldapUserService);
                    break;
                case UMS:
                    UmsUserService umsUserService = (UmsUserService) userService;
                    if (userService.isSynchronizeActive() && (umsUserService.getServiceAccountPassword() == null || umsUserService.getServiceAccountPassword().trim().length() == 0)){
                        umsUserService.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
                    }
                    try {
                        // UMS gets no dedicated worker here; when the client is built, the generic
                        // UserServiceWorker is created further down.
                        client = new UmsUtil(umsUserService);
                        if (umsUserService.getEnabled() == Boolean.TRUE) {
                            schedulerApplication.getAuthScopeTypes().put(umsUserService.getName(), AuthType.UMS);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Unable to create UMS Client for " + umsUserService.getName(), e);
                    }
                    break;
                case MANAGED:
                    ManagedUserService managedUserService = (ManagedUserService) userService;
                    try {
                        // Managed services get a client and, through the fallback below, the
                        // generic worker; they never register an auth scope type.
                        client = new ManagedServiceUtil(managedUserService);
                    } catch (Exception e) {
                        LOGGER.error("Unable to create UMS Client for " + managedUserService.getName(), e);
                    }
                    break;
                case OIDC:
                    OidcUserService oidcUserService = (OidcUserService) userService;
                    // Services stored without these OIDC flags get defaults: code flow and JWT
                    // access tokens on, profile linking and default-provider off.
                    if (oidcUserService.getEnableAuthorizationCodeFlow() == null) {
                        oidcUserService.setEnableAuthorizationCodeFlow(true);
                    }
                    if (oidcUserService.getEnableJwtAccessToken() == null) {
                        oidcUserService.setEnableJwtAccessToken(true);
                    }
                    if (oidcUserService.getLinkProfilesWithSyncedUsers() == null) {
                        oidcUserService.setLinkProfilesWithSyncedUsers(false);
                    }
                    if (oidcUserService.getDefaultAuthenticationProvider() == null) {
                        oidcUserService.setDefaultAuthenticationProvider(false);
                    }
                    try {
                        if (oidcUserService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
                            client = new GoogleOidcUserServiceClient(schedulerApplication, oidcUserService);
                        } else {
                            client = new GenericOidcUserServiceClient(schedulerApplication, oidcUserService);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Unable to create OIDC Client for " + oidcUserService.getName(), e);
                    }
                    // Only Google OIDC services get a dedicated sync worker; generic OIDC services
                    // fall back to UserServiceWorker below.
                    if (oidcUserService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
                        worker = new GoogleUserServiceWorker(schedulerApplication, oidcUserService);
                    }
                    break;
                case MICROSOFT:
                    MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
                    try {
                        client = new MicrosoftOidcUserServiceClient(schedulerApplication, microsoftUserService);
                    } catch (Exception e) {
                        LOGGER.error("Unable to create Microsoft OIDC Client for " + microsoftUserService.getName(), e);
                    }
                    worker = new MicrosoftUserServiceWorker(schedulerApplication, microsoftUserService);
                    break;
                case RELATIVITY_IMPERSONATION:
                    RelativityUserImpersonationService relativityUserImpersonationService = (RelativityUserImpersonationService) userService;
                    // A Relativity impersonation service has no client or worker, so it is only
                    // registered in userServices; a blank secret is flagged, not rejected.
                    if (relativityUserImpersonationService.getSecret() == null || relativityUserImpersonationService.getSecret().trim().length() == 0) {
                        relativityUserImpersonationService.getStatus().setError(iu.getString("UserService.SecretInaccessible"));
                    }
                    break;
                default:
                    // Unknown types are skipped entirely, including the registration in
                    // userServices.
                    continue;
            }
            // The service is registered even when building its client failed, so it still shows up
            // for editing.
            this.userServices.put(userService.getId(), userService);
            // A worker is created only when there is a client; a service whose client failed to
            // build has no worker, and tryRun or reset on it would then hit null.
            if (client != null) {
                userServiceClients.put(userService.getId(), client);
                if (userService instanceof OidcUserService) {
                    // Well-known configuration workers exist only for OIDC-based services with a
                    // working client.
                    wellKnownConfigurationWorkers.put(userService.getId(), new OidcWellKnownConfigurationWorker(schedulerApplication, (OidcUserService) userService));
                }
                if (worker == null) {
                    worker = new UserServiceWorker(schedulerApplication, userService);
                }
                userServiceWorkers.put(userService.getId(), worker);                
            }
        }
    }

    /**
     * Runs over every loaded service, though only Google OIDC services are affected; it needs
     * userServiceClients to be filled already.
     */
    public void setGoogleVaultServiceMissingWarningsToUserServices() {
        for (UserService userService : this.userServices.values()) {
            setWarningIfMissingGoogleVaultServiceForSync(userService);
        }
    }
    
    /**
     * Sets a warning status if the Google user service is missing a required Google Vault service for synchronization
     *
     * @param userService the UserService to check
     */
    private void setWarningIfMissingGoogleVaultServiceForSync(UserService userService) {
        String warningMessage = null;
        // Only Google OIDC services are examined; every other service keeps its warning status
        // unchanged.
        if (userService instanceof OidcUserService && userService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
            if (userService.isSynchronizeActive()) {
                // Without a client, or without a linked third-party service session,
                // synchronization cannot run, so a warning is raised.
                GoogleOidcUserServiceClient oidcClient = (GoogleOidcUserServiceClient)
                this.userServiceClients.get(userService.getId());
                if (oidcClient == null || oidcClient.getFirstThirdPartyServiceSession() == null) {
                    warningMessage = iu.getFormattedString("OidcGoogleUserService.MissingRequiredGoogleVaultService");
                }
            }
            if (warningMessage != null) {
                userService.getWarningStatus().setWarningMessage(warningMessage);
            } else {
                userService.getWarningStatus().reset();
                resetUserServiceWellKnownConfigurationWorker(userService);
            }
        }
    }
    
    /**
     * Resets the well-known configuration worker for an OIDC user service
     *
     * @param userService the UserService to reset the worker for
     */
    private void resetUserServiceWellKnownConfigurationWorker(UserService userService) {
        if (userService instanceof OidcUserService) {
            // The old worker is closed before it is replaced so that two workers never poll for
            // the same service; a failure to close is only logged.
            OidcWellKnownConfigurationWorker worker = wellKnownConfigurationWorkers.remove(userService.getId());
            if (worker != null) {
                try {
                    worker.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close worker, ", e);
                }
            }
            wellKnownConfigurationWorkers.put(userService.getId(), new OidcWellKnownConfigurationWorker(schedulerApplication, (OidcUserService) userService));
        }
    }

    /**
     * Starts a sync only for a Google OIDC service that synchronizes users or objects and already
     * has a third-party session; otherwise it does nothing.
     */
    public void triggerGoogleOidcSynchronization(String userServiceId) {
        UserService userService = this.userServices.get(userServiceId);
        if (userService instanceof OidcUserService && userService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
            if (Boolean.TRUE.equals(userService.getSynchronizeUsers()) || Boolean.TRUE.equals(userService.getSynchronizeObjects())) {
                GoogleOidcUserServiceClient oidcClient = (GoogleOidcUserServiceClient) this.userServiceClients.get(userService.getId());
                if (oidcClient != null && oidcClient.getFirstThirdPartyServiceSession() != null) {
                    // Assumes a worker is registered for this id; the Google OIDC branch of
                    // initialization and of add always registers one.
                    this.userServiceWorkers.get(userServiceId).tryRun();
                    userService.getWarningStatus().reset();
                    resetUserServiceWellKnownConfigurationWorker(userService);
                }
            }
        }
    }

    /**
     * Initializes user services from the configuration
     * This method loads OIDC configuration from the application configuration and creates the corresponding user service
     */
    public void initializeUserServicesFromConfiguration() {
        try {
            // don't create if there is already a user service with the same name
            Set<String> existingNames = this.getUserServiceNames("");
            if (schedulerApplication.getConfiguration().getOidc() != null) {
                OidcConfig oidc = schedulerApplication.getConfiguration().getOidc();
                OidcUserService oidcUserService = new OidcUserService();
                // The configuration-defined OIDC service is read-only, always enabled and never
                // written to the store; it is rebuilt from the configuration on every start.
                oidcUserService.setReadOnly(true);
                oidcUserService.setEnabled(true);
                oidcUserService.setDescription(oidc.getDescription());
                oidcUserService.setUserServiceType(UserServiceType.OIDC);
                oidcUserService.setOidcUserServiceType(OidcUserServiceType.GENERIC);
                // A fixed id, so users and permissions linked to this service keep pointing at it
                // across restarts; internalAddOidcUserService reuses this same id for the first
                // OIDC service.
                oidcUserService.setId("10009291-ab9b-4a4d-a6c7-356658be58c0");
                oidcUserService.setName(oidc.getDisplayName());
                oidcUserService.setSynchronizeUsers(false);
                oidcUserService.setSynchronizeComputers(false);
                oidcUserService.setEnableAuthentication(true);
                oidcUserService.setEnableJwtAccessToken(oidc.getEnableJwtAccessToken());
                oidcUserService.setDefaultAuthenticationProvider(oidc.getDefaultAuthenticationProvider());
                oidcUserService.setEnableAuthorizationCodeFlow(oidc.getEnableAuthorizationCodeFlow());
                oidcUserService.setLinkProfilesWithSyncedUsers(true);
                // The connection settings are copied, and the service registered, only when no
                // other service already holds this display name.
                if (!existingNames.contains(oidcUserService.getName())) {                    
                    oidcUserService.setWellKnownConfiguration(oidc.getWellKnownConfigurationUri());
                    oidcUserService.setClientId(oidc.getClientId());
                    oidcUserService.setClientSecret(oidc.getClientSecret());
                    oidcUserService.setScope(oidc.getScope());
                    oidcUserService.setUsernameClaim(oidc.getUsernameClaim());
                    oidcUserService.setGroupClaim(oidc.getGroupClaim());

                    oidcUserService.getStatus().reset();

                    this.userServices.put(oidcUserService.getId(), oidcUserService);
                    try {
                        wellKnownConfigurationWorkers.put(oidcUserService.getId(), new OidcWellKnownConfigurationWorker(schedulerApplication, oidcUserService));
                        if (oidcUserService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
                            this.userServiceClients.put(oidcUserService.getId(), new GoogleOidcUserServiceClient(schedulerApplication, oidcUserService));
                            userServiceWorkers.put(oidcUserService.getId(), new GoogleUserServiceWorker(schedulerApplication, oidcUserService));
                        } else {
                            this.userServiceClients.put(oidcUserService.getId(), new GenericOidcUserServiceClient(schedulerApplication, oidcUserService));
                            userServiceWorkers.put(oidcUserService.getId(), new UserServiceWorker(schedulerApplication, oidcUserService));
                        }
                    } catch (Exception e) {
                        LOGGER.error("Unable to create OIDC Client for " + oidcUserService.getName(), e);
                    }
                } else {
                    LOGGER.error("Unable to create OIDC Service with name " + oidcUserService.getName() + " because another user service with the same name already exists");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to initialize OIDC authentication service", e);
        }
    }

    /**
     * Migrates OIDC configuration to user services
     * This method converts OIDC configuration for Microsoft services into user services
     */
    public void migrateUserServicesFromConfiguration() { 
        LOGGER.info("Migrating OIDC configuration to Authentication Services");
        // Without the advanced module only one enabled OIDC service is allowed; the migrated
        // Microsoft service is enabled only if the licence allows it or no OIDC service is enabled
        // yet.
        boolean allowedOidcUserServices = schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED);
        int oidcUserServicesCount = getEnabledUserServicesOfTypeCount(UserServiceType.OIDC);
        Set<String> existingNames = this.getUserServiceNames("");
        try {
            if (schedulerApplication.getConfiguration().getOidcMicrosoft() != null) {
                OidcMicrosoftConfig oidc = schedulerApplication.getConfiguration().getOidcMicrosoft();
                MicrosoftUserService microsoftUserService = new MicrosoftUserService();
                microsoftUserService.setUserServiceType(UserServiceType.MICROSOFT);
                microsoftUserService.setId(UidUtils.getRandom());
                microsoftUserService.setName("Microsoft");
                microsoftUserService.setSynchronizeUsers(false);
                microsoftUserService.setSynchronizeComputers(false);
                if (existingNames.contains("Microsoft")) {
                    // A short random suffix keeps the migrated name unique when "Microsoft" is
                    // already taken.
                    microsoftUserService.setName("Microsoft " +  UidUtils.getShortId(UidUtils.getRandom()));
                } 
                microsoftUserService.setTenant(oidc.getTenant());
                microsoftUserService.setClientId(oidc.getClientId());
                microsoftUserService.setClientSecret(oidc.getClientSecret());
                // The scope is built from the service's Graph URL so that it matches the
                // configured environment.
                microsoftUserService.setScope("openid " + microsoftUserService.getGraphUrl() + "/user.read offline_access");
        
                microsoftUserService.setoAuthVersion(MicrosoftOAuthVersion.V1);
                boolean enabled = (allowedOidcUserServices || oidcUserServicesCount == 0);
                microsoftUserService.setEnabled(enabled);
                microsoftUserService.getStatus().reset();
                microsoftUserService.setEnableAuthentication(true);

                // Written to the store before the in-memory maps, so the migrated service survives
                // a restart even if building the client fails below.
                schedulerApplication.getSchedulerConfigurationDao().addUserService(microsoftUserService);
                this.userServices.put(microsoftUserService.getId(), microsoftUserService);
                existingNames.add(microsoftUserService.getName());
                try {
                    this.userServiceClients.put(microsoftUserService.getId(), new MicrosoftOidcUserServiceClient(schedulerApplication, microsoftUserService));
                    this.wellKnownConfigurationWorkers.put(microsoftUserService.getId(), new OidcWellKnownConfigurationWorker(schedulerApplication, microsoftUserService));
                    this.userServiceWorkers.put(microsoftUserService.getId(), new MicrosoftUserServiceWorker(schedulerApplication, microsoftUserService));
                } catch (Exception e) {
                    LOGGER.error("Unable to create Microsoft Client for " + microsoftUserService.getName(), e);
                }
                oidcUserServicesCount++;
            }
        } catch (Exception e) {
            LOGGER.error("Unable to migrate Microsoft OIDC authentication service", e);
        }
        // Marked as migrated even after a failure, so the migration is not retried on the next
        // start.
        schedulerApplication.getSettingsResource().setOidcMigrated();
    }

    /**
     * Gets the UserServiceWorker for a specified user service ID
     *
     * @param userServiceId the ID of the user service
     * @return the UserServiceWorker for the specified ID, or null if not found
     */
    public UserServiceWorker getUserServiceWorker(String userServiceId) { 
        return userServiceWorkers.get(userServiceId);
    }

    /**
     * Checks if a user and their service are enabled by ID
     *
     * @param userId the ID of the user
     * @return true if the user and service are enabled, false otherwise
     */
    public boolean getUserAndServiceIsEnabled(String userId) { 
        UserAccount user = getUser(userId);
        return getUserAndServiceIsEnabled(user);        
    }

    /**
     * Checks if a user account and their service are enabled
     *
     * @param userAccount the UserAccount to check
     * @return true if the user account and service are enabled, false otherwise
     */
    public boolean getUserAndServiceIsEnabled(UserAccount userAccount) { 
        if (userAccount == null) {
            return false;
        }
        UserService userService = getUserService(userAccount.getUserServiceId());
        // Both the account and its service must pass; a user whose service was deleted or disabled
        // is not considered enabled.
        if (userAccount.getUserAccountState() == UserAccountState.ACTIVE && userService != null && userService.getEnabled()) { 
            return true;
        }
        return false;
    }

    /**
     * Checks if a user and their service are enabled or inactive by ID
     *
     * @param userId the ID of the user
     * @return true if the user and service are enabled or inactive, false otherwise
     */
    public boolean getUserAndServiceIsEnabledOrInactive(String userId) { 
        UserAccount user = getUser(userId);
        return getUserAndServiceIsEnabledOrInactive(user);    
    }

    /**
     * Checks if a user account and their service are enabled or inactive
     *
     * @param userAccount the UserAccount to check
     * @return true if the user account and service are enabled or inactive, false otherwise
     */
    public boolean getUserAndServiceIsEnabledOrInactive(UserAccount userAccount) { 
        if (userAccount == null) {
            return false;
        }
        UserService userService = getUserService(userAccount.getUserServiceId());
        // DELETED accounts pass here too despite the method name; only the state of the service
        // decides.
        if ((userAccount.getUserAccountState() == UserAccountState.ACTIVE || userAccount.getUserAccountState() == UserAccountState.INACTIVE || userAccount.getUserAccountState() == UserAccountState.DELETED) && userService != null && userService.getEnabled()) { 
            return true;
        }
        return false;
    }

    /**
     * Gets a user by their ID, either from the users map or from internal user accounts
     *
     * @param userId the ID of the user to retrieve
     * @return the UserAccount with the specified ID, or null if not found
     */
    public UserAccount getUser(String userId) { 
        UserAccount user = users.get(userId);
        if (user == null) {
            // Internal accounts are looked up only after the synced map misses; this rebuilds the
            // internal map from the configuration on every call.
            user = getInternalUserAccounts().get(userId);
        }
        return user;
    }

    /**
     * Gets a user by their email address
     *
     * @param email the email address of the user to retrieve
     * @return the UserAccount with the specified email, or null if not found
     */
    public UserAccount getUserWithEmail(String email) { 
        for (UserAccount user : users.values()) { 
            // Matching ignores case and covers only synced users; the first match wins when
            // addresses repeat, and a null email throws.
            if (email.equalsIgnoreCase(user.getEmail())) { 
                return user;
            }
        }
        return null;
    }

    /**
     * Gets all users in the system
     *
     * @return a map of user IDs to UserAccount objects
     */
    public Map<String, UserAccount> getUsers() { 
        // Returns the live concurrent map; callers share and can change the state of this
        // resource.
        return users;
    }

    /**
     * Gets all active users associated with a specific user service
     *
     * @param userServiceId the ID of the user service
     * @return a list of UserAccount objects associated with the specified user service
     */
    public List<UserAccount> getUsers(String userServiceId) { 
        // Only ACTIVE accounts are returned; getUserServiceUsers returns accounts in every state.
        return users.values().stream().filter(user -> user.getUserAccountState() == UserAccountState.ACTIVE && userServiceId.equals(user.getUserServiceId())).collect(Collectors.toList());
    }

    /**
     * Gets a specific user service object by its ID
     *
     * @param type          the type of the object to retrieve
     * @param userServiceId the ID of the user service that contains the object
     * @param key           the ID of the object to retrieve
     * @return the UserServiceObject with the specified type and key
     * @param <T> a subtype of UserServiceObject
     */
    public synchronized <T extends UserServiceObject> T getUserServiceObject(UserServiceObjectType type, String userServiceId, String key) { 
        Map<String, T> objectsCachedMap = getUserServiceObjects(type, userServiceId);
        return objectsCachedMap.get(key);
    }

    /**
     * Gets all user service objects of a specific type for a given user service
     *
     * @param type          the type of objects to retrieve
     * @param userServiceId the ID of the user service that contains the objects
     * @return a map of object IDs to UserServiceObject objects
     * @param <T> a subtype of UserServiceObject
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends UserServiceObject> Map<String, T> getUserServiceObjects(UserServiceObjectType type, String userServiceId) {    
        CachedObjectMap<Map<String, ? extends UserServiceObject>> cachedObjectMap = typeToCachedObjectMap.get(type);
         // The unchecked cast relies on each type's cache only ever holding objects of that type.
         Map<String, T> objects = (Map<String, T>) cachedObjectMap.get(userServiceId);
        if (objects == null) {
            objects =  new HashMap<>(); 
            // The empty map is put into the cache before it is filled; this is safe only because
            // the method is synchronized.
            cachedObjectMap.put(userServiceId, objects);
            for (UserServiceObject userServiceObject : schedulerApplication.getUsersDao().getUserServiceObjects(userServiceId, type)) {
                objects.put(userServiceObject.getId(), (T) userServiceObject);
            }  
        }  
        return objects;
    }

    /**
     * Gets all user service objects of a given type across all user services
     *
     * @param objectType the type of objects to retrieve
     * @return a map of object IDs to UserServiceObject objects
     * @param <T> a subtype of UserServiceObject
     */
    public <T extends UserServiceObject> Map<String, T> getAllUserServiceObjects(UserServiceObjectType objectType) { 
        Map<String, T> userServiceObjects = new HashMap<>();
        for (UserService userService : userServices.values()) { 
            // Object ids are assumed unique across services; when two services share an id, the
            // later one in iteration order wins.
            userServiceObjects.putAll(getUserServiceObjects(objectType, userService.getId()));
        }
        return userServiceObjects;
    }

    /**
     * Clears expired entries from the user service object cache
     */
    private void clearExpiredUserServiceObjectCache() {
        for (CachedObjectMap<?> cachedObjectMap : typeToCachedObjectMap.values()) {
            cachedObjectMap.clearExpired();
        }
    }
    
    /**
     * Gets internal user accounts from the application configuration
     *
     * @return a map of internal user IDs to UserAccount objects
     */
    private Map<String, UserAccount> getInternalUserAccounts() { 
        Map<String, UserAccount> internalUsers = new HashMap<>();        
        InternalCredentialsConfiguration internalCredentials = schedulerApplication.getConfiguration().getInternalCredentials();
        if (internalCredentials != null) { 
            for (UserAccount userAccount : internalCredentials.getUserAccounts()) { 
                internalUsers.put(userAccount.getId(), userAccount);
            }
        }
        return internalUsers;
    }

    /**
     * Gets all users including internal users
     *
     * @return a map of user IDs to UserAccount objects
     */
    public Map<String, UserAccount> getImmutableUsers() { 
        // A new map is built on each call, and internal accounts replace synced accounts with the
        // same id.
        Map<String, UserAccount> allUsers = new HashMap<>(this.users);
        allUsers.putAll(getInternalUserAccounts());
        return allUsers;
    }

    /**
     * Gets all user accounts associated with a specific user service
     *
     * @param userServiceId the ID of the user service
     * @return a list of UserAccount objects associated with the specified user service
     */
    public List<UserAccount> getUserServiceUsers(String userServiceId) { 
        return users.values().stream().filter(userAccount -> userServiceId.equals(userAccount.getUserServiceId())).collect(Collectors.toCollection(ArrayList::new));
    }

    @GET
    @Path("/{type}/submitters")
    /**
     * Retrieves a list of users based on the provided type
     * 
     * @param user    the authenticated BearerUser
     * @param request the HttpServletRequest
     * @param type    the type of users to retrieve
     * @return a Response object containing the list of users
     */
    public Response listUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The model type") @PathParam("type") String type) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        if (LOGGER.isDebugEnabled()) { 
            LOGGER.debug("Received request to list users");
        }
        // The caller is always listed, even with no jobs.
        Set<String> userNamesSet = new HashSet<>();
        userNamesSet.add(user.getName());
        if (type.equalsIgnoreCase("job")) {
            for (Job jobModel : schedulerApplication.getJobResource().getJobsVisibleBy(user)) {
                if (jobModel.getSubmittedBy() != null) { 
                    userNamesSet.add(jobModel.getSubmittedBy());                    
                }
                if (jobModel.getStagedBy() != null) { 
                    userNamesSet.add(jobModel.getStagedBy());                    
                }
                if (jobModel.getModifiedBy() != null) { 
                    userNamesSet.add(jobModel.getModifiedBy());
                }
            }
        }
        List<String> userNames = new ArrayList<>(userNamesSet);
        userNames.sort(String::compareToIgnoreCase);
        // Requests each user's image, presumably to warm the image worker's cache; the return
        // value is not used.
        for (String username : userNames) { 
            schedulerApplication.getMediaResources().getUserImageWorker().getUserImage(user, username);
        }
        // The ETag is a hash of the sorted name list, so the client gets a cached response only
        // while the list is unchanged.
        String lastHash = ResponseCache.getInstance().hashObject(userNames);
        try { 
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).
                    type(MediaType.APPLICATION_JSON_TYPE).
                    header("ETag", lastHash).
                    entity(userNames).
                    build();
        }
    }

    /**
     * Gets the IDs of user services with synchronizeUsers enabled
     *
     * @return a set of user service IDs
     */
    public Set<String> getUserSyncEnabledUserServiceIds() { 
        Set<String> userSyncEnabledUserServiceIds = new HashSet<>();
        for (UserService userService : userServices.values()) { 
            if (userService.isUserSynchronizeActive()) {
                userSyncEnabledUserServiceIds.add(userService.getId());
            }
        }
        UserService internalUserService = getInternalUserService();
        // The internal service is rebuilt on every call and counts as syncing whenever internal
        // credentials are configured.
        if (internalUserService.isUserSynchronizeActive()) {
            userSyncEnabledUserServiceIds.add(internalUserService.getId());
        }
        return userSyncEnabledUserServiceIds;
    }

    @Operation(
    tags = { "Users" },
    operationId = "GetUsers",
    summary = "Get Users",
    description = "Get list of users available from the various configured platforms",
    responses = {
        @ApiResponse(
            description = "The list of users",
            content = @Content(
                array = @ArraySchema(schema = @Schema(implementation = UserAccount.class))
            )
        ),
    })  
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    /**
     * Retrieves the list of users visible to the requesting user
     *
     * @param user            the authenticated BearerUser making the request
     * @param request         the HttpServletRequest object
     * @param includeDisabled whether to include disabled user accounts in the
     *                        result
     * @return a Response object containing the list of users
     */
    public Response getUsers(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(hidden = true) @Context HttpServletRequest request,
        @Parameter(description = "Include disabled users") @QueryParam("disabled") boolean includeDisabled) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.USERS);
        try { 
            // The cache is keyed on the last change to the users and on the session, because which
            // users are visible depends on the caller.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            boolean isAllowedAll = false;
            Set<Identifier> resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
            if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) { 
                isAllowedAll = true;
            }
            Set<String> userSyncEnabledUserServiceIds = getUserSyncEnabledUserServiceIds();
            Set<String> allowedAuthenticationServiceIds = schedulerApplication.getSecurityPolicyUtil().getAllowedAuthenticationServiceIds(user.getIdentifiers(), Permission.VIEW, includeDisabled);
            Set<String> legalHoldUserIds = new HashSet<>();
            // Users who share a legal hold with the caller are shown only to callers without full
            // view rights, and only when the configuration allows it.
            if (!isAllowedAll && schedulerApplication.getConfiguration().getReturnUsersFromRelatedLegalHolds()) {
                // Get all legal hold participants for the user
                Set<String> legalHoldParticipantUserIds = schedulerApplication.getLegalHoldUtils().getUserIdsOfLegalHoldsAdminOf(user.getId());
                // Get legal hold admins for the user
                Set<String> legalHoldAdminUserIds = schedulerApplication.getLegalHoldUtils().getAdminIdsOfLegalHoldsMemberOf(user.getId());
                legalHoldUserIds.addAll(legalHoldParticipantUserIds);
                legalHoldUserIds.addAll(legalHoldAdminUserIds);
            }

            Set<UserAccount> userSet = new HashSet<>();
            for (UserAccount userAccount : this.getImmutableUsers().values()) { 
                UserAccount cloneAccount = userAccount;
                boolean isAllowedUser = isAllowedAll;
                // Check if the current user is allowed to see the user by platform (or they can see all records)
                if (!isAllowedUser) {
                    if (allowedAuthenticationServiceIds.contains(cloneAccount.getUserServiceId()) || legalHoldUserIds.contains(cloneAccount.getId())) { 
                        isAllowedUser = true;
                    }
                }
                // At this point, either they can view all records or they can view users of this platform
                if (isAllowedUser) {
                    // If the user is on the platform but not synchronized then they are out of sync
                    UserAccount effectiveUserAccount = userAccount;
                    boolean userIsActiveOrInactive = UserAccountState.ACTIVE.equals(userAccount.getUserAccountState()) || UserAccountState.INACTIVE.equals(userAccount.getUserAccountState());
                    // An ACTIVE or INACTIVE account whose service no longer synchronizes users is
                    // shown as DELETED; the clone keeps the stored account unchanged.
                    if (userIsActiveOrInactive && (userAccount.getUserServiceId() == null || !userSyncEnabledUserServiceIds.contains(userAccount.getUserServiceId()))) {
                        cloneAccount = userAccount.clone();
                        cloneAccount.setUserAccountState(UserAccountState.DELETED);
                        effectiveUserAccount = cloneAccount;
                    }
                    // The filter checks the account's stored state, not the clone's; a DELETED or
                    // INACTIVE account is still listed when its service opts in. getUserService
                    // may return null for an orphaned service, and then this throws.
                    if (!includeDisabled && !UserAccountState.ACTIVE.equals(userAccount.getUserAccountState()) &&
                        !(UserAccountState.DELETED.equals(userAccount.getUserAccountState()) && schedulerApplication.getUserServiceResource().getUserService(userAccount.getUserServiceId()).getIncludeDeletedUsers()) &&
                        !(UserAccountState.INACTIVE.equals(userAccount.getUserAccountState()) && schedulerApplication.getUserServiceResource().getUserService(userAccount.getUserServiceId()).getIncludeInactiveUsers())) {
                        continue;
                    }
                    effectiveUserAccount = renderNameSuffixEmailPrefixFromStatus(effectiveUserAccount);
                    userSet.add(effectiveUserAccount);
                }
            }
            UserAccount currentUser = getUser(user.getId());
            if (currentUser != null) { 
                // The caller's own account is always included, unrendered, even without permission
                // to view its service.
                userSet.add(currentUser);
            }
            List<UserAccount> response = new ArrayList<>(userSet);
            response.sort(UserAccount::compareTo);
            return Response.status(Response.Status.OK).
                    type(MediaType.APPLICATION_JSON_TYPE).
                    header("ETag", lastModified + "-" + user.getShortSessionId()).
                    entity(response).
                    build();
        }
    }

    @Operation(
        tags = { "Users" },
        operationId = "TestLDAPAuthenticationService",
        summary = "Test LDAP Authentication Service",
        responses = {
            @ApiResponse(
                description = "The test status",
                content = @Content(schema = @Schema(implementation = ResponseStatus.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/ldap/test")
    @PUT
    /**
     * Tests an LDAP user service
     *
     * @param user            the authenticated BearerUser
     * @param ldapUserService the LdapUserService to test
     * @return a Response object with the test result
     */
    public Response testLdapUserServiceEdit(
            @Parameter(hidden = true) @Auth BearerUser user, 
            LdapUserService ldapUserService) { 
        // The type is forced from the endpoint so that the body cannot pick a different client.
        ldapUserService.setUserServiceType(UserServiceType.LDAP);
        ldapUserService.normalize();
        return testUserServiceEdit(user, ldapUserService);
    }

    @Operation(
        tags = { "Users" },
        operationId = "TestUMSAuthenticationService",
        summary = "Test UMS Authentication Service",
        responses = {
            @ApiResponse(
                description = "The test status",
                content = @Content(schema = @Schema(implementation = ResponseStatus.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/ums/test")
    @PUT
    /**
     * Tests a UMS user service
     *
     * @param user           the authenticated BearerUser
     * @param umsUserService the UmsUserService to test
     * @return a Response object with the test result
     */
    public Response testUmsUserServiceEdit(
            @Parameter(hidden = true) @Auth BearerUser user,
            UmsUserService umsUserService) {
        umsUserService.setUserServiceType(UserServiceType.UMS);
        umsUserService.normalize();
        return testUserServiceEdit(user, umsUserService);
    }

    @Operation(
            tags = { "Users" },
            operationId = "TestMicrosoftMicrosoftAuthenticationService",
            summary = "Test Microsoft Authentication Service",
            responses = {
                    @ApiResponse(
                		description = "The test status",
                		content = @Content(schema = @Schema(implementation = ResponseStatus.class))
            	    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/microsoft/test")
    @PUT
    /**
     * Tests a Microsoft user service
     *
     * @param user                  the authenticated BearerUser
     * @param microsoftUserService the MicrosoftUserService to test
     * @return a Response object with the test result
     */
    public Response testMicrosoftUserServiceEdit(
            @Parameter(hidden = true) @Auth BearerUser user,
            MicrosoftUserService microsoftUserService) {
        microsoftUserService.setUserServiceType(UserServiceType.MICROSOFT);
        microsoftUserService.normalize();
        return testUserServiceEdit(user, microsoftUserService);
    }

    /**
     * Tests a user service edit
     *  
     * @param user the authenticated BearerUser
     * @param userService the UserService to test
     * @return a Response object with the test result
     */
    private Response testUserServiceEdit(BearerUser user, UserService userService) { 
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),userService.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        try {
            if (userService.getId() != null) { 
                UserService originalUserService = this.userServices.get(userService.getId());
                // A stored password or secret is reused only when the test targets the same scope
                // as the saved service; otherwise the submitted credentials are tested as given.
                if (originalUserService != null && originalUserService.isSameScope(userService)) {
                    if (userService instanceof LdapUserService) {
                        // If testing an existing user service we use the password from the original user service
                        ((LdapUserService) userService).setServiceAccountPassword(((LdapUserService) originalUserService).getServiceAccountPassword());
                    }
                    if (userService instanceof UmsUserService) {
                        // If testing an existing user service we use the password from the original user service
                        ((UmsUserService) userService).setServiceAccountPassword(((UmsUserService) originalUserService).getServiceAccountPassword());
                    }
                    if (userService instanceof OidcUserService) {
                        // If testing an existing user service we use the password from the original user service
                        ((OidcUserService) userService).setClientSecret(((OidcUserService) originalUserService).getClientSecret());
                    }
                }
            }
            UserServiceClient userServiceClient = null;
            OidcWellKnownConfigurationWorker worker = null;
            try {
                // UMS and LDAP need only a client; for Microsoft the well-known endpoint is also
                // contacted before the login test.
                switch(userService.getUserServiceType()) {
                    case LDAP -> {
                            LdapUserService ldapUserService = (LdapUserService) userService;
                            userServiceClient = new LdapClient(ldapUserService);
                        }
                    case UMS -> {
                            UmsUserService umsUserService = (UmsUserService) userService;
                            userServiceClient = new UmsUtil(umsUserService);
                        }
                    case MICROSOFT -> {
                            MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
                            userServiceClient = new MicrosoftOidcUserServiceClient(schedulerApplication, microsoftUserService);
                            worker = new OidcWellKnownConfigurationWorker(schedulerApplication, microsoftUserService);
                            worker.pingWellKnownConfiguration((OidcUserServiceClient)userServiceClient);
                        }

                }
                // Types without a case here, OIDC among them, leave the client null and cannot be
                // tested through this path.
                if (userServiceClient == null) {
                    return ExceptionUtils.toResponse("cantTestUserService");
                }
                return testUserService(userService, userServiceClient);
            } finally {
                if (userServiceClient != null) {
                    userServiceClient.close();
                }
                if (worker != null) { 
                    worker.close();
                }
            }
        } catch (Exception e) {
            LOGGER.error(userService.getUserServiceType().name() + " Authentication Service test failed", e);
            return ExceptionUtils.toResponse("userServiceTestError", e);
        }
    }

    @Operation(
        tags = { "Users" },
        operationId = "TestAuthenticationService",
        summary = "Test Authentication Service",
        responses = {
            @ApiResponse(
                description = "The user service tested",
                content = @Content(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.userservice.UserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/{userServiceId}/test")
    /**
     * Tests an existing user service
     *
     * @param user          the authenticated BearerUser
     * @param userServiceId the ID of the UserService to test
     * @return a Response object with the test result
     */
    public Response testUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @PathParam("userServiceId") String userServiceId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", userServiceId);}}, Response.Status.NOT_FOUND);
        }
        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),userService.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        // Uses the live client; it may be null when building it failed at load time, and
        // testUserService would then fail on it.
        UserServiceClient userServiceClient = this.userServiceClients.get(userService.getId());
        return testUserService(userService, userServiceClient);
    }

    @Operation(
        tags = { "Users" },
        operationId = "ExecuteAuthenticationService",
        summary = "Execute Authentication Service",
        responses = {
            @ApiResponse(
                description = "The updated user service",
                content = @Content(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.userservice.UserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/{userServiceId}/execute")
    @PUT
    /**
     * Executes a user service synchronization
     *
     * @param user          the authenticated BearerUser
     * @param userServiceId the ID of the UserService to execute
     * @return a Response object with the execution result
     */
    public Response executeUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @PathParam("userServiceId") String userServiceId) { 
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", userServiceId);}}, Response.Status.NOT_FOUND);
        }
        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),userService.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        // Recomputes the Google Vault warning first, so a service missing that session is refused
        // instead of run.
        setWarningIfMissingGoogleVaultServiceForSync(userService);
        if (userService.getWarningStatus().getCode() == State.WARNING) { 
            return ExceptionUtils.toResponse("userServiceExecutionWarning", new HashMap<>() {{put("message", userService.getWarningStatus().getMessage());}});
        }
        // tryRun returns false when a sync for this service is already in progress.
        boolean syncResult = this.userServiceWorkers.get(userService.getId()).tryRun();
        if (!syncResult) { 
            return ExceptionUtils.toResponse("userServiceExecutionError", new HashMap<>() {{put("error", iu.getString("UserServiceWorker.AnotherSyncInProgress"));}});
        }
        // The sync is expected to finish inside tryRun, so the status read here reflects this run.
        if (userService.getStatus().getCode() == State.ERROR) {
            return ExceptionUtils.toResponse("userServiceExecutionError", new HashMap<>() {{put("error", userService.getStatus().getMessage());}});
        }
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        return Response.status(Response.Status.OK).
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(result).
                build();
    }

    @Operation(
        tags = { "Users" },
        operationId = "GetFilteredUserServiceObjects",
        summary = "Get Filtered User Service Objects",
        responses = {
            @ApiResponse(
                description = "The filtered user service objects",
                content = @Content(schema = @Schema(implementation = UserServiceObject.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/{userServiceId}/objects")
    @GET
    /**
     * Gets filtered user service objects of a specific type for a user service
     *
     * @param user          the authenticated BearerUser
     * @param request       the HttpServletRequest object
     * @param userServiceId the ID of the UserService that contains the objects
     * @param objectType    the UserServiceObjectType to filter objects by
     * @param filterText    text to filter objects by
     * @param limit         maximum number of objects to return
     * @return a Response object containing the filtered objects
     */
    public Response getUserServiceObjects(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(hidden = true) @Context HttpServletRequest request,
        @PathParam("userServiceId") String userServiceId,
        @QueryParam("objectType") UserServiceObjectType objectType,
        @QueryParam("filterText") String filterText,
        @QueryParam("limit") int limit) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) { 
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", userServiceId);}}, Response.Status.NOT_FOUND);
        }
        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.buildForbiddenResponse(user.toString(),userService);
        }
        if (objectType == null) { 
            return ExceptionUtils.toResponse("invalidUserServiceObjectType", Response.Status.BAD_REQUEST);
        }
        FilteredResult<UserServiceObject> filteredObjects = new FilteredResult<>(limit);
        List<UserServiceObject> userServiceObjects;
        // User accounts are not kept in the object cache, so they are read from the users map with
        // the same state rules as getUsers.
        if (objectType == UserServiceObjectType.USER_ACCOUNT) {
            userServiceObjects = new ArrayList<>();
            for(UserAccount userAccount : users.values()) {
                if (userServiceId.equals(userAccount.getUserServiceId()) && (UserAccountState.ACTIVE.equals(userAccount.getUserAccountState()) ||
                        UserAccountState.DELETED.equals(userAccount.getUserAccountState()) && userServices.get(userAccount.getUserServiceId()).getIncludeDeletedUsers() ||
                        UserAccountState.INACTIVE.equals(userAccount.getUserAccountState()) && userServices.get(userAccount.getUserServiceId()).getIncludeInactiveUsers())) {
                    UserAccount renderedUserAccount = renderNameSuffixEmailPrefixFromStatus(userAccount);
                    ((List) userServiceObjects).add(renderedUserAccount);
                }
            }
        }
        else {
            userServiceObjects = new ArrayList<>(getUserServiceObjects(objectType, userServiceId).values());
        }
        // Sorted before filtering and limiting, so the limit keeps the first entries by sort key.
        SortingUtils.sortList(userServiceObjects, UserServiceObject::sortKey);
        if (filterText != null && !filterText.trim().isEmpty()) {
            // The filter is lower-cased but not trimmed, while each text is trimmed and
            // lower-cased; a plain substring match follows.
            filterText = filterText.toLowerCase();
            for (UserServiceObject userServiceObject : userServiceObjects) {
                String text = userServiceObject.getText();
                if (text != null && !text.trim().isEmpty()) {
                    text = text.trim().toLowerCase();
                    if (searchText(filterText, text)) {   
                        // FilteredResult applies the limit as items are added.
                        filteredObjects.add(userServiceObject);
                    }
                }
            }
        }
        else {
            // With no filter the limit slices the list directly; limit 50 over 120 objects returns
            // 50 with 70 remaining. A negative limit makes subList throw.
            int end = Math.min(limit, userServiceObjects.size());
            filteredObjects.setResult(userServiceObjects.subList(0, end));
            filteredObjects.setRemaining(userServiceObjects.size() - end);
        }
        String lastHash = ResponseCache.getInstance().hashObject(filteredObjects);
        try { 
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).
                    header("ETag", lastHash).
                    type(MediaType.APPLICATION_JSON_TYPE).
                    entity(filteredObjects).
                    build();
        }
    }

    /**
     * Searches for a text string within another text
     *
     * @param filterText the text to search for
     * @param text       the text to search in
     * @return true if the filter text is found within the text, false otherwise
     */
    private boolean searchText(String filterText, String text) {
        return text.contains(filterText);
    }

    @Operation(
        tags = { "Users" },
        operationId = "GetAuthenticationServices",
        summary = "Get Authentication Services",
        responses = {
            @ApiResponse(
                description = "The list of Authentication Services",
                content = @Content(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.userservice.UserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/userService")
    /**
     * Gets all user services
     *
     * @param user    the authenticated BearerUser
     * @param request the HttpServletRequest object
     * @return a Response object containing the list of user services
     */
    public Response getUserServices(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(hidden = true) @Context HttpServletRequest request) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        List<UserService> allowedUserServices = new ArrayList<>();
        for (UserService userService : userServices.values()) {
            UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedUserServices.add(result);
            }
        }
        UserService internalUserService = getInternalUserService();
        if (internalUserService.getEnabled()) {
            UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, internalUserService);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                // The internal service is always offered with VIEW only, whatever the policy
                // grants.
                result.getUserPermissions().clear();
                result.getUserPermissions().add(Permission.VIEW);
                allowedUserServices.add(result);
            }
        }
        SortingUtils.sortList(allowedUserServices, UserService::getName);
        String lastHash = ResponseCache.getInstance().hashObject(allowedUserServices);
        try { 
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).
                    header("ETag", lastHash).
                    type(MediaType.APPLICATION_JSON_TYPE).
                    entity(allowedUserServices).
                    build();
        }
    }

    @Operation(
        tags = { "Users" },
        operationId = "UpdateLDAPAuthenticationService",
        summary = "Update LDAP Authentication Service with the specified ID",
        responses = {
            @ApiResponse(
                description = "The updated LDAP Authentication Service",
                content = @Content(schema = @Schema(implementation = LdapUserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/ldap")
    /**
     * Updates an existing LDAP user service
     *
     * @param user                the authenticated BearerUser
     * @param force               whether to force modification if users are part of a Legal Hold
     * @param ldapUserService     the updated LdapUserService object
     * @return a Response object with the update result
     * @throws Exception if an error occurs during the update operation
     */
    public Response updateLdapUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
        @Parameter(description = "The service to update", schema = @Schema(implementation = LdapUserServiceUpdateSubmission.class)) LdapUserService ldapUserService) throws Exception {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        ldapUserService.normalize();
        LdapUserService originalLdapUserService = (LdapUserService) userServices.get(ldapUserService.getId());
        if (originalLdapUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", ldapUserService.getId());}}, Response.Status.NOT_FOUND);
        }
        // The licence limit applies only to a change from disabled to enabled, so an already
        // enabled service can still be edited.
        if (ldapUserService.getEnabled() == Boolean.TRUE && originalLdapUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED);
            if (userServiceLimited) {                
                int  ldapUserServiceCount = getEnabledUserServicesOfTypeCount(UserServiceType.LDAP);
                if (ldapUserServiceCount > 0){
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<>() { {                                put("type", "LDAP"); } }, Response.Status.BAD_REQUEST);                                  
                }
            }
        } 
        // Applies the shared fields and the permission and legal-hold checks first; the LDAP
        // fields below change only after it succeeds.
        Response errorResponse = verifyAndUpdateUserService(user, originalLdapUserService, ldapUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }
        // A null field in the update leaves the stored value unchanged.
        String ldapHost = ldapUserService.getLdapHost();
        if (ldapHost != null) {
            originalLdapUserService.setLdapHost(ldapHost);
        }
        Integer ldapPort = ldapUserService.getLdapPort();
        if (ldapPort != null) {
            originalLdapUserService.setLdapPort(ldapPort);
        }
        String domainDn = ldapUserService.getDomainDn();
        if (domainDn != null) {
            originalLdapUserService.setDomainDn(domainDn);
        }

        Boolean secureLdap = ldapUserService.getSecureLdap();
        if (secureLdap != null) {
            originalLdapUserService.setSecureLdap(secureLdap);
        }

        Set<String> whitelistedCertFingerprints = ldapUserService.getWhitelistedCertFingerprints();
        if (whitelistedCertFingerprints != null) {
            originalLdapUserService.setWhitelistedCertFingerprints(whitelistedCertFingerprints);
        }

        String userBaseDn = ldapUserService.getUserBaseDn();
        if (userBaseDn != null) {
            originalLdapUserService.setUserBaseDn(userBaseDn);
        }

        Integer userSearchScope = ldapUserService.getUserSearchScope();
        if (userSearchScope != null) {
            originalLdapUserService.setUserSearchScope(userSearchScope);
        }

        String computerBaseDn = ldapUserService.getComputerBaseDn();
        if (computerBaseDn != null) {
            originalLdapUserService.setComputerBaseDn(computerBaseDn);
        }

        Integer computerSearchScope = ldapUserService.getComputerSearchScope();
        if (computerSearchScope != null) {
            originalLdapUserService.setComputerSearchScope(computerSearchScope);
        }
        
        // An LDAP service whose client failed at load or add time has no client or worker; the
        // change is then only saved.
        UserServiceClient ldapClient = this.userServiceClients.get(originalLdapUserService.getId());
        if (ldapClient != null) {
            ldapClient.update(originalLdapUserService);
            this.userServiceWorkers.get(originalLdapUserService.getId()).reset();
        }
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalLdapUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalLdapUserService.getId());

        LdapUserService result = (LdapUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLdapUserService);
        // A disabled service reports no status, so stale errors are not shown.
        if (!result.getEnabled()) {
            result.getStatus().reset();
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
        tags = { "Users" },
        operationId = "AddLDAPAuthenticationService",
        summary = "Add LDAP Authentication Service",
        responses = {
            @ApiResponse(
                description = "The added LDAP Authentication Service",
                content = @Content(schema = @Schema(implementation = LdapUserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/ldap")
    /**
     * Adds a new LDAP user service
     *
     * @param user                the authenticated BearerUser
     * @param ldapUserService     the LdapUserService to add
     * @return a Response object with the result of the addition
     */
    public Response addLdapUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "The service to add", schema = @Schema(implementation = LdapUserServiceSubmission.class)) LdapUserService ldapUserService) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Called before the permission check and the name trim; it currently has no effect.
        verifyUserServiceLicenseUsage(ldapUserService);
        FormattingUtils.trimAllStrings(ldapUserService);
        ldapUserService.normalize();
        ldapUserService.setReadOnly(false);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),ldapUserService.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }        
        boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED);
        if (userServiceLimited){
            int ldapUserServiceCount = getEnabledUserServicesOfTypeCount(UserServiceType.LDAP);
            if (ldapUserServiceCount > 0){
                // Under the standard licence a second LDAP service is still added, but disabled.
                ldapUserService.setEnabled(false);     
            }
        }
        String name = ldapUserService.getName();
        if (name != null && name.trim().length() != 0) {
            ldapUserService.setName(name.trim());
            // Passing null excludes nothing; names are compared case-sensitively after trimming,
            // and "Internal" is always taken.
            Set<String> existingNames = this.getUserServiceNames(null);
            if (existingNames.contains(ldapUserService.getName())) {
                return ExceptionUtils.toResponse("authenticationServiceNameExists", Response.Status.BAD_REQUEST);
            }
            ldapUserService.setId(UidUtils.getRandom());
            ldapUserService.setStatus(new Status());
            ldapUserService.setUserServiceType(UserServiceType.LDAP);
            // getEnabled() is unboxed here; a body without "enabled" throws, unless normalize
            // fills it in.
            if (ldapUserService.getEnabled()) {
                schedulerApplication.getAuthScopeTypes().put(ldapUserService.getName(), AuthType.LDAP);
            }
            // Put in the map before the client is built, so the service is stored and listed even
            // when the client fails.
            this.userServices.put(ldapUserService.getId(), ldapUserService);
            try {
                this.userServiceClients.put(ldapUserService.getId(), new LdapClient(ldapUserService));
                this.userServiceWorkers.put(ldapUserService.getId(), new LdapUserServiceWorker(schedulerApplication, ldapUserService));
            } catch (GeneralSecurityException e) {
                LOGGER.error("Unable to create LDAP Client for " + ldapUserService.getName(), e);
            }
            ldapUserService.normalize();
            schedulerApplication.getSchedulerConfigurationDao().addUserService(ldapUserService);
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
            LdapUserService result = (LdapUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, ldapUserService);
            if (!result.getEnabled()) {
                result.getStatus().reset();
            }
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } else {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<>() {{put("name", name);}}, Response.Status.BAD_REQUEST);
        }
    }

    @Operation(
            tags = { "Users" },
            operationId = "AddRelativityUserImpersonationService",
            summary = "Add Relativity User Impersonation Service",
            responses = {
                    @ApiResponse(
                            description = "The added Relativity User Impersonation Service",
                            content = @Content(schema = @Schema(implementation = RelativityUserImpersonationService.class))
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/relativityImpersonation")
    /**
     * Adds a new Relativity User Impersonation service
     *
     * @param user                             the authenticated BearerUser
     * @param relativityUserImpersonationService the RelativityUserImpersonationService to add
     * @return a Response object with the result of the addition
     */
    public Response addRelativityUserImpersonationService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The service to add", schema = @Schema(implementation = RelativityUserImpersonationServiceSubmission.class)) RelativityUserImpersonationService relativityUserImpersonationService) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.RELATIVITY_ADVANCED);
        FormattingUtils.trimAllStrings(relativityUserImpersonationService);
        relativityUserImpersonationService.normalize();
        relativityUserImpersonationService.setReadOnly(false);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),relativityUserImpersonationService.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        String name = relativityUserImpersonationService.getName();
        if (name != null && name.trim().length() != 0) {
            relativityUserImpersonationService.setName(name.trim());
            Set<String> existingNames = this.getUserServiceNames(null);
            if (existingNames.contains(relativityUserImpersonationService.getName())) {
                return ExceptionUtils.toResponse("authenticationServiceNameExists", Response.Status.BAD_REQUEST);
            }
            relativityUserImpersonationService.setId(UidUtils.getRandom());
            relativityUserImpersonationService.setStatus(new Status());
            relativityUserImpersonationService.setUserServiceType(UserServiceType.RELATIVITY_IMPERSONATION);
            if (relativityUserImpersonationService.getSecret() == null) { 
                // A secret is generated only when none was given; an empty string is kept.
                relativityUserImpersonationService.setSecret(SecurityUtils.getSecureRandomSecret());
            }
            this.userServices.put(relativityUserImpersonationService.getId(), relativityUserImpersonationService);
            schedulerApplication.getSchedulerConfigurationDao().addUserService(relativityUserImpersonationService);
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
            RelativityUserImpersonationService result = (RelativityUserImpersonationService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, relativityUserImpersonationService);
            if (!result.getEnabled()) {
                result.getStatus().reset();
            }
            // The secret is returned once, in the creation response.
            result.setSecret(relativityUserImpersonationService.getSecret());
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } else {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<>() {{put("name", name);}}, Response.Status.BAD_REQUEST);
        }
    }

    @Operation(
            tags = { "Users" },
            operationId = "UpdateRelativityUserImpersonationService",
            summary = "Update Relativity User Impersonation Service",
            responses = {
                    @ApiResponse(
                            description = "The updated Relativity User Impersonation Service",
                            content = @Content(schema = @Schema(implementation = RelativityUserImpersonationService.class))
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/relativityImpersonation")
    /**
     * Updates an existing Relativity User Impersonation service
     *
     * @param user                             the authenticated BearerUser
     * @param relativityUserImpersonationService the updated RelativityUserImpersonationService object
     * @return a Response object with the update result
     * @throws Exception if an error occurs during the update operation
     */
    public Response updateRelativityUserImpersonationService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The service to update", schema = @Schema(implementation = RelativityUserImpersonationServiceUpdateSubmission.class)) RelativityUserImpersonationService updatedRelativityUserImpersonationService) throws Exception {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        FormattingUtils.trimAllStrings(updatedRelativityUserImpersonationService);
        updatedRelativityUserImpersonationService.normalize();
        RelativityUserImpersonationService originalRelativityUserImpersonationService  = (RelativityUserImpersonationService) userServices.get(updatedRelativityUserImpersonationService.getId());
        if (originalRelativityUserImpersonationService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", updatedRelativityUserImpersonationService.getId());}}, Response.Status.NOT_FOUND);
        }
        // force is false, so disabling is refused while any of the service's users are in an
        // active legal hold.
        Response errorResponse = verifyAndUpdateUserService(user, originalRelativityUserImpersonationService, updatedRelativityUserImpersonationService, false);
        if (errorResponse != null) {
            return errorResponse;
        }

        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalRelativityUserImpersonationService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalRelativityUserImpersonationService.getId());

        RelativityUserImpersonationService result = (RelativityUserImpersonationService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalRelativityUserImpersonationService);
        if (!result.getEnabled()) {
            result.getStatus().reset();
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
        tags = { "Users" },
        operationId = "UpdateUMSAuthenticationService",
        summary = "Update UMS Authentication Service with the specified ID",
        responses = {
            @ApiResponse(
                description = "The updated UMS Authentication Service",
                content = @Content(schema = @Schema(implementation = UmsUserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/ums")
    /**
     * Updates an existing UMS user service
     *
     * @param user           the authenticated BearerUser
     * @param force          whether to force modification if users are part of a Legal Hold
     * @param umsUserService the updated UmsUserService object
     * @return a Response object with the update result
     * @throws Exception if an error occurs during the update operation
     */
    public Response updateUmsUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
        @Parameter(description = "The service to update", schema = @Schema(implementation = UmsUserServiceUpdateSubmission.class)) UmsUserService umsUserService) throws Exception {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        FormattingUtils.trimAllStrings(umsUserService);
        umsUserService.normalize();
        UmsUserService originalUmsUserService  = (UmsUserService) userServices.get(umsUserService.getId());
        if (originalUmsUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", umsUserService.getId());}}, Response.Status.NOT_FOUND);
        }
        // Same licence rule as LDAP, counted over enabled UMS services.
        if (umsUserService.getEnabled() == Boolean.TRUE && originalUmsUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED);
            if (userServiceLimited) {                
                int umsUserServiceCount = getEnabledUserServicesOfTypeCount(UserServiceType.UMS);
                if (umsUserServiceCount > 0) {
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<>() {{put("type", "UMS");}}, Response.Status.BAD_REQUEST);
                }
            }
        }
        Response errorResponse = verifyAndUpdateUserService(user, originalUmsUserService, umsUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }
        this.userServiceClients.get(originalUmsUserService.getId()).update(originalUmsUserService);
        this.userServiceWorkers.get(originalUmsUserService.getId()).reset();
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalUmsUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalUmsUserService.getId());

        UmsUserService result = (UmsUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalUmsUserService);
        if (!result.getEnabled()) {
            result.getStatus().reset();
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
        tags = { "Users" },
        operationId = "AddUMSAuthenticationService",
        summary = "Add UMS Authentication Service",
        responses = {
            @ApiResponse(
                description = "The added UMS Authentication Service",
                content = @Content(schema = @Schema(implementation = UmsUserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/ums")
    /**
     * Adds a new UMS user service
     *
     * @param user           the authenticated BearerUser
     * @param umsUserService the UmsUserService to add
     * @return a Response object with the result of the addition
     */
    public Response addUmsUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "The service to add", schema = @Schema(implementation = UmsUserServiceSubmission.class)) UmsUserService umsUserService) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        FormattingUtils.trimAllStrings(umsUserService);
        umsUserService.normalize();
        umsUserService.setReadOnly(false);
        verifyUserServiceLicenseUsage(umsUserService);        
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), umsUserService.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }        
        boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED);
        if (userServiceLimited) {                
            int umsUserServiceCount = getEnabledUserServicesOfTypeCount(UserServiceType.UMS);
            if (umsUserServiceCount > 0) {
                umsUserService.setEnabled(false);
            }
        }
        String name = umsUserService.getName();
        if (name != null && name.trim().length() != 0) {
            umsUserService.setName(name.trim());
            Set<String> existingNames = this.getUserServiceNames(null);
            if (existingNames.contains(umsUserService.getName())) {
                return ExceptionUtils.toResponse("authenticationServiceNameExists", Response.Status.BAD_REQUEST);
            }
            umsUserService.setId(UidUtils.getRandom());
            umsUserService.setStatus(new Status());
            umsUserService.setUserServiceType(UserServiceType.UMS);
            if (umsUserService.getEnabled()) {
                schedulerApplication.getAuthScopeTypes().put(umsUserService.getName(), AuthType.UMS);
            }
            this.userServices.put(umsUserService.getId(), umsUserService);
            try {
                this.userServiceClients.put(umsUserService.getId(), new UmsUtil(umsUserService));
                this.userServiceWorkers.put(umsUserService.getId(), new UserServiceWorker(schedulerApplication, umsUserService));
            } catch (Exception e) {
                LOGGER.error("Unable to create UMS Client for " + umsUserService.getName(), e);
            }
            schedulerApplication.getSchedulerConfigurationDao().addUserService(umsUserService);
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
            UmsUserService result = (UmsUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, umsUserService);
            if (!result.getEnabled()) {
                result.getStatus().reset();
            }
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } else {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<>() {{put("name", name);}}, Response.Status.BAD_REQUEST);
        }
    }

    @Operation(
            tags = { "Users" },
            operationId = "UpdateMicrosoftMicrosoftService",
            summary = "Update Microsoft Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated Microsoft Authentication Service",
                            content = @Content(schema = @Schema(implementation = MicrosoftUserService.class))
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/microsoft")
    /**
     * Updates an existing Microsoft Authentication Service
     *
     * @param user                   the authenticated BearerUser
     * @param force                 whether to force modification if users are part of a Legal Hold
     * @param microsoftUserService the updated MicrosoftUserService object
     * @return a Response object with the update result
     * @throws Exception if an error occurs during the update operation
     */
    public Response updateMicrosoftUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @QueryParam("force") boolean force,
            @Parameter(description = "The service to update", schema = @Schema(implementation = MicrosoftUserServiceUpdateSubmission.class)) MicrosoftUserService microsoftUserService) throws Exception {
        // The Microsoft update is not normalized here, unlike the OIDC endpoint;
        // internalUpdateOidcUserService handles both.
        FormattingUtils.trimAllStrings(microsoftUserService);
        return internalUpdateOidcUserService(user, microsoftUserService, force);
    }

    @Operation(
            tags = { "Users" },
            operationId = "UpdateManagedAuthenticationService",
            summary = "Update Managed Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated Managed Authentication Service",
                            content = @Content(schema = @Schema(implementation = ManagedUserService.class))
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/managed")
    /**
     * Updates an existing Managed User Service
     *
     * @param user                   the authenticated BearerUser
     * @param force                 whether to force modification if users are part of a Legal Hold
     * @param updatedManagedUserService the updated ManagedUserService object
     * @return a Response object with the update result
     * @throws Exception if an error occurs during the update operation
     */
    public Response updateManagedUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            ManagedUserService updatedManagedUserService) throws Exception {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        FormattingUtils.trimAllStrings(updatedManagedUserService);
        updatedManagedUserService.normalize();
        ManagedUserService originalManagedUserService  = (ManagedUserService) userServices.get(updatedManagedUserService.getId());
        if (originalManagedUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", updatedManagedUserService.getId());}}, Response.Status.NOT_FOUND);
        }
        if (updatedManagedUserService.getEnabled() == Boolean.TRUE && originalManagedUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED);
            if (userServiceLimited) {
                int managedUserServiceCount = getEnabledUserServicesOfTypeCount(UserServiceType.MANAGED);
                if (managedUserServiceCount > 0) {
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<>() {{put("type", "Managed");}}, Response.Status.BAD_REQUEST);
                }
            }
        }
        Response errorResponse = verifyAndUpdateUserService(user, originalManagedUserService, updatedManagedUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }

        this.userServiceClients.get(originalManagedUserService.getId()).update(originalManagedUserService);
        this.userServiceWorkers.get(originalManagedUserService.getId()).reset();
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalManagedUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalManagedUserService.getId());

        ManagedUserService result = (ManagedUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalManagedUserService);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            tags = { "Users" },
            operationId = "AddManagedAuthenticationService",
            summary = "Add Managed Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The added Managed Authentication Service",
                            content = @Content(schema = @Schema(implementation = ManagedUserService.class))
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/managed")
    /**
     * Adds a new Managed User Service
     *
     * @param user                   the authenticated BearerUser
     * @param managedUserService the ManagedUserService to add
     * @return a Response object with the result of the addition
     */
    public Response addManagedUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            ManagedUserService managedUserService) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);
        FormattingUtils.trimAllStrings(managedUserService);
        managedUserService.normalize();
        managedUserService.setReadOnly(false);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), managedUserService.getId());
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        String name = managedUserService.getName();
        if (name != null && name.trim().length() != 0) {
            managedUserService.setName(name.trim());
            Set<String> existingNames = this.getUserServiceNames(null);
            if (existingNames.contains(managedUserService.getName())) {
                return ExceptionUtils.toResponse("authenticationServiceNameExists", Response.Status.BAD_REQUEST);
            }
            managedUserService.setId(UidUtils.getRandom());
            managedUserService.setStatus(new Status());
            managedUserService.setUserServiceType(UserServiceType.MANAGED);
            // Managed services always synchronize users and always use login links; they are only
            // ever filled in through the users endpoint.
            managedUserService.setSynchronizeUsers(true);
            managedUserService.setEnableLoginLinks(true);
            if (managedUserService.getLoginLinkScope() == null) {
                managedUserService.setLoginLinkScope(LoginLinkScope.LEGAL_HOLD);
            }
            // A missing or non-positive expiry interval becomes 4.
            if (managedUserService.getLoginLinkAutoExpireInterval() == null || managedUserService.getLoginLinkAutoExpireInterval() <= 0) {
                managedUserService.setLoginLinkAutoExpireInterval(4);
            }
            this.userServices.put(managedUserService.getId(), managedUserService);
            try {
                this.userServiceClients.put(managedUserService.getId(), new ManagedServiceUtil(managedUserService));
                this.userServiceWorkers.put(managedUserService.getId(), new UserServiceWorker(schedulerApplication, managedUserService));
            } catch (Exception e) {
                LOGGER.error("Unable to create Managed Client for " + managedUserService.getName(), e);
            }
            schedulerApplication.getSchedulerConfigurationDao().addUserService(managedUserService);
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
            ManagedUserService result = (ManagedUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, managedUserService);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } else {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<>() {{put("name", name);}}, Response.Status.BAD_REQUEST);
        }
    }

    @Operation(
            tags = { "Users" },
            operationId = "GetManagedAuthenticationServiceUsers",
            summary = "Get Managed Authentication Service Users",
            responses = {
                    @ApiResponse(
                            description = "The list of users",
                            content = @Content(array =
                            @ArraySchema(schema = @Schema(implementation = UserRecord.class))
                            )
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/userService/managed/{userServiceId}/users")
    /**
     * Gets all users for a Managed User Service
     *
     * @param user               the authenticated BearerUser
     * @param userServiceId the ID of the User Service
     * @return a Response object containing the list of user records
     */
    public Response getManagedServiceUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", userServiceId);}}, Response.Status.NOT_FOUND);
        }
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),userServiceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        List<UserRecord> result = new ArrayList<>();
        // Reads from the store, not the in-memory map; only ACTIVE users are returned.
        List<UserAccount> serviceUsers = schedulerApplication.getUsersDao().getUsers(userServiceId);
        for (UserAccount serviceUser : serviceUsers) {
            if (serviceUser.getUserAccountState().equals(UserAccountState.ACTIVE)) {
                UserRecord userRecord = new UserRecord();
                userRecord.setEmail(serviceUser.getEmail());
                userRecord.setName(serviceUser.getName());
                result.add(userRecord);
            }
        }

        result.sort(UserRecord::compareTo);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Checks if any of the specified users are part of an active legal hold
     *
     * @param userIds the set of user IDs to check
     * @return true if any user is part of an active legal hold, false otherwise
     */
    private boolean checkUsersPartOfActiveLegalHold(Set<String> userIds) {
        for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
            if (legalHold.getState().equals(LegalHoldState.ACTIVE)) {
                List<LegalHoldParticipation> participations = schedulerApplication.getLegalHoldResource().getParticipations(legalHold.getId());
                for (LegalHoldParticipation participation : participations) {
                    if (userIds.contains(participation.getUserId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if any users of a User Service are part of an active legal hold
     *
     * @param userService the User Service to check
     * @return true if any user is part of an active legal hold, false otherwise
     */
    private boolean checkUsersPartOfActiveLegalHold(UserService userService) {
        List<UserAccount> serviceUsers = getUserServiceUsers(userService.getId());
        Set<String> serviceUserIds = new HashSet<>();
        for (UserAccount userAccount : serviceUsers) {
            serviceUserIds.add(userAccount.getId());
        }
        return checkUsersPartOfActiveLegalHold(serviceUserIds);
    }

    /**
     * Checks if any of the specified users are part of any legal hold (active or not)
     *
     * @param userIds the set of user IDs to check
     * @return true if any user is part of a legal hold, false otherwise
     */
    private boolean checkUsersPartOfLegalHold(Set<String> userIds) {
        for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
            List<LegalHoldParticipation> participations = schedulerApplication.getLegalHoldResource().getParticipations(legalHold.getId());
            for (LegalHoldParticipation participation : participations) {
                if (userIds.contains(participation.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if any users of a User Service are part of any legal hold (active or not)
     *
     * @param userService the User Service to check
     * @return true if any user is part of a legal hold, false otherwise
     */
    private boolean checkUsersPartOfLegalHold(UserService userService) {
        List<UserAccount> serviceUsers = getUserServiceUsers(userService.getId());
        Set<String> serviceUserIds = new HashSet<>();
        for (UserAccount userAccount : serviceUsers) {
            serviceUserIds.add(userAccount.getId());
        }
        return checkUsersPartOfLegalHold(serviceUserIds);
    }

    @Operation(
            tags = { "Users" },
            operationId = "SetManagedAuthenticationServiceUsers",
            summary = "Set Managed Authentication Service Users",
            responses = {
                    @ApiResponse(
                            description = "The updated Managed Authentication Service",
                            content = @Content(schema = @Schema(implementation = ManagedUserService.class))
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/managed/{userServiceId}/users")
    /**
     * Sets the users for a Managed User Service (overwrites existing users)
     *
     * @param user               the authenticated BearerUser
     * @param userServiceId the ID of the User Service
     * @param userRecords   the set of user records to set
     * @return a Response object with the result of the operation
     */
    public Response setManagedUserServiceUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            @PathParam("userServiceId") String userServiceId,
            Set<UserRecord> userRecords) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),userServiceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", userServiceId);}}, Response.Status.NOT_FOUND);
        }
        List<UserAccount> serviceUsers = new ArrayList<>();
        Set<String> newUserIds = new HashSet<>();
        for (UserRecord userRecord : userRecords) {
            UserAccount userAccount = new UserAccount();
            userAccount.setEmail(userRecord.getEmail());
            userAccount.setName(userRecord.getName());
            userAccount.setPlatform(UserAccountPlatform.MANAGED);
            userAccount.setUserAccountState(UserAccountState.ACTIVE);
            userAccount.setUserServiceId(userServiceId);
            // Ids come from the service id and the lower-cased email, so the same address always
            // maps to the same account id; a null email throws.
            userAccount.setId(UidUtils.fromString(userServiceId + "_" + userRecord.getEmail().toLowerCase()).toString());
            serviceUsers.add(userAccount);
            newUserIds.add(userAccount.getId());
        }
        Set<String> previousUserIds = new HashSet<>();
        for (UserAccount userToRemove : this.users.values()) {
            if (userToRemove.getUserServiceId() != null && userToRemove.getUserServiceId().equals(userServiceId)) {
                previousUserIds.add(userToRemove.getId());
            }
        }
        Set<String> userIdsToRemove = new HashSet<>(previousUserIds);
        // Users kept in the new list are not removed; only those dropped from it are checked
        // against active legal holds.
        userIdsToRemove.removeAll(newUserIds);
        if (!force && checkUsersPartOfActiveLegalHold(userIdsToRemove)) {
            return ExceptionUtils.toResponse("usersPartOfActiveLegalHolds");
        }
        // All of the service's rows are deleted, and the full set, dropped users included, is
        // written back below.
        schedulerApplication.getUsersDao().deleteUserServiceUsers(userServiceId);
        for (String userIdToRemove : userIdsToRemove) {
            // Dropped users are kept as DELETED records rather than removed.
            UserAccount previousUser = this.users.remove(userIdToRemove);
            previousUser.setUserAccountState(UserAccountState.DELETED);
            if (!newUserIds.contains(userIdToRemove)) {
                serviceUsers.add(previousUser);
                newUserIds.add(userIdToRemove);
            }
        }
        schedulerApplication.getUsersDao().addOrUpdateUsers(serviceUsers);
        int activeUsersCount = 0;
        for (UserAccount serviceUser : serviceUsers) {
            this.users.put(serviceUser.getId(), serviceUser);
            if (serviceUser.getUserAccountState().equals(UserAccountState.ACTIVE)) {
                activeUsersCount++;
            }
        }
        // The object count counts ACTIVE users only, so DELETED records are excluded.
        userService.setObjectCount(activeUsersCount);
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(userService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USERS);

        ManagedUserService result = (ManagedUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
        tags = { "Users" },
        operationId = "UpdateOIDCAuthenticationService",
        summary = "Update OIDC Authentication Service with the specified ID",
        responses = {
            @ApiResponse(
                description = "The updated OIDC Authentication Service",
                content = @Content(schema = @Schema(implementation = OidcUserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/oidc")
    /**
     * Updates an existing OIDC user service
     *
     * @param user            the authenticated BearerUser
     * @param force           whether to force modification if users are part of a Legal Hold
     * @param oidcUserService the updated OidcUserService object
     * @return a Response object with the update result
     * @throws Exception if an error occurs during the update operation
     */
    public Response updateOidcUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
        @Parameter(description = "The service to update", schema = @Schema(implementation = OidcUserServiceUpdateSubmission.class)) OidcUserService oidcUserService) throws Exception {
        FormattingUtils.trimAllStrings(oidcUserService);
        oidcUserService.normalize();
        return internalUpdateOidcUserService(user, oidcUserService, force);
    }

    /**
     * Internal method to update an OIDC user service
     *
     * @param user            the authenticated BearerUser
     * @param oidcUserService the OidcUserService to update
     * @param force           whether to force modification if users are part of a Legal Hold
     * @return a Response object with the update result
     * @throws Exception if an error occurs during the update operation
     */
    private Response internalUpdateOidcUserService(BearerUser user, OidcUserService oidcUserService, boolean force) throws Exception { 
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        OidcUserService originalOidcUserService  = (OidcUserService) userServices.get(oidcUserService.getId());
        if (originalOidcUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", oidcUserService.getId());}}, Response.Status.NOT_FOUND);
        }
        if (oidcUserService.getEnabled() == Boolean.TRUE && originalOidcUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.SCHEDULER_ADVANCED);
            if (userServiceLimited) {
                int oidcUserServiceCount = getEnabledUserServicesOfTypeCount(originalOidcUserService.getUserServiceType());
                if (oidcUserServiceCount > 0) {
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<>() {
                        {
                            put("type", LocalizableEnumUtils.getLocalizedString("SchedulerText", originalOidcUserService.getUserServiceType()));
                        }
                    }, Response.Status.BAD_REQUEST);
                }
            }
        }
    
        Response errorResponse = verifyAndUpdateUserService(user, originalOidcUserService, oidcUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }
        // Checked against the submitted update; a null default-provider flag throws when unboxed.
        Response response = verifyDefaultAuthenticationProvider(oidcUserService);
        if (response != null) {
            return response;
        }
    
        // Tracks whether any change to the connection settings invalidates credentials held by
        // third-party services linked to this one.
        boolean thirdPartyUserCredentialStale = false;
        
        if (originalOidcUserService instanceof MicrosoftUserService) {
            MicrosoftUserService microsoftUserService = (MicrosoftUserService) oidcUserService;
            MicrosoftUserService originalMicrosoftUserService = (MicrosoftUserService) originalOidcUserService;
            String environment = microsoftUserService.getEnvironment();
            if (environment != null) {
                thirdPartyUserCredentialStale = !environment.equals(originalMicrosoftUserService.getEnvironment());
                originalMicrosoftUserService.setEnvironment(environment);
            }
            MicrosoftOAuthVersion oAuthVersion = microsoftUserService.getoAuthVersion();
            if (oAuthVersion != null) {
                thirdPartyUserCredentialStale = thirdPartyUserCredentialStale || !oAuthVersion.equals(originalMicrosoftUserService.getoAuthVersion());;
                originalMicrosoftUserService.setoAuthVersion(oAuthVersion);
            }
            String tenant = microsoftUserService.getTenant();
            if (tenant != null) {
                thirdPartyUserCredentialStale = thirdPartyUserCredentialStale || !tenant.equals(originalMicrosoftUserService.getTenant());;
                originalMicrosoftUserService.setTenant(tenant);
            }
            
        }
    
        if (originalOidcUserService.getUserServiceType() == UserServiceType.OIDC) {
            String wellKnownConfiguration = oidcUserService.getWellKnownConfiguration();
            if (wellKnownConfiguration != null) {
                // This assigns rather than ORs, so a well-known configuration left unchanged
                // clears the stale flag set by the Microsoft checks.
                thirdPartyUserCredentialStale = !wellKnownConfiguration.equals(originalOidcUserService.getWellKnownConfiguration());
                originalOidcUserService.setWellKnownConfiguration(wellKnownConfiguration);
            }
    
            String scope = oidcUserService.getScope();
            if (scope != null) {
                thirdPartyUserCredentialStale = thirdPartyUserCredentialStale || !scope.equals(originalOidcUserService.getScope());
                originalOidcUserService.setScope(scope);
            }
    
            String usernameClaim = oidcUserService.getUsernameClaim();
            if (usernameClaim != null) {
                thirdPartyUserCredentialStale = thirdPartyUserCredentialStale || !usernameClaim.equals(originalOidcUserService.getUsernameClaim());
                originalOidcUserService.setUsernameClaim(usernameClaim);
            }

            String groupClaim = oidcUserService.getGroupClaim();
            if (groupClaim != null) {
                // A change to the group claim counts only when a new non-blank value is set, or a
                // previous one is cleared.
                thirdPartyUserCredentialStale = thirdPartyUserCredentialStale || ( !groupClaim.equals(originalOidcUserService.getGroupClaim()) && ((!groupClaim.trim().equals("")) || originalOidcUserService.getGroupClaim() != null));
                originalOidcUserService.setGroupClaim(groupClaim);
            }
            // A blank group claim is stored as null.
            if (originalOidcUserService.getGroupClaim() != null && originalOidcUserService.getGroupClaim().trim().equals("")) {
                originalOidcUserService.setGroupClaim(null);
            }
            
            if (oidcUserService.getEnableAuthorizationCodeFlow() != null) {
                originalOidcUserService.setEnableAuthorizationCodeFlow(oidcUserService.getEnableAuthorizationCodeFlow());
            }

            if (oidcUserService.getEnableJwtAccessToken() != null) {
                originalOidcUserService.setEnableJwtAccessToken(oidcUserService.getEnableJwtAccessToken());
            }

            if (oidcUserService.getDefaultAuthenticationProvider() != null) {
                originalOidcUserService.setDefaultAuthenticationProvider(oidcUserService.getDefaultAuthenticationProvider());
            }

            if (oidcUserService.getLinkProfilesWithSyncedUsers() != null) {
                originalOidcUserService.setLinkProfilesWithSyncedUsers(oidcUserService.getLinkProfilesWithSyncedUsers());
            }
        }
        
        String clientId = oidcUserService.getClientId();
        if (clientId != null) {
            thirdPartyUserCredentialStale = thirdPartyUserCredentialStale || !clientId.equals(originalOidcUserService.getClientId());;
            originalOidcUserService.setClientId(clientId);
        }
    
        String clientSecret = oidcUserService.getClientSecret();
        if (clientSecret != null) {
            thirdPartyUserCredentialStale = thirdPartyUserCredentialStale || !clientSecret.equals(originalOidcUserService.getClientSecret());
            originalOidcUserService.setClientSecret(clientSecret);
        }

        Set<String> whitelistedCertFingerprints = oidcUserService.getWhitelistedCertFingerprints();
        if (whitelistedCertFingerprints != null) {
            originalOidcUserService.setWhitelistedCertFingerprints(whitelistedCertFingerprints);
        }
    
        // Every third-party service that uses this service has to sign in again after such a
        // change.
        if (thirdPartyUserCredentialStale) {
            for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServicesUsingOidcAuthenticationService(originalOidcUserService)) {
                schedulerApplication.getThirdPartyServiceResource().setUserCredentialsStale(thirdPartyService.getId());
            }
        }
    
        setWarningIfMissingGoogleVaultServiceForSync(originalOidcUserService);
        // The worker is rebuilt and the client updated before saving, so the new settings take
        // effect without a restart.
        resetUserServiceWellKnownConfigurationWorker(originalOidcUserService);
        this.userServiceClients.get(originalOidcUserService.getId()).update(originalOidcUserService);
        this.userServiceWorkers.get(originalOidcUserService.getId()).reset();
    
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalOidcUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalOidcUserService.getId());
        // The users cache is reset too, because these settings can change how users are shown.
        ResponseCache.getInstance().resetKeyId(CacheKey.USERS);
        
        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalOidcUserService);
        if (!result.getEnabled()) {
            result.getStatus().reset();
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }
        
    @Operation(
            tags = { "Users" },
            operationId = "AddMicrosoftAuthenticationService",
            summary = "Add Microsoft Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The added Microsoft Authentication Service",
                            content = @Content(schema = @Schema(implementation = MicrosoftUserService.class))
                    ),
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/microsoft")
    /**
     * Adds a new Microsoft Authentication Service
     *
     * @param user                the authenticated BearerUser
     * @param microsoftUserService the MicrosoftUserService to add
     * @return a Response object with the result of the addition
     */
    public Response addMicrosoftUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The service to add", schema = @Schema(implementation = MicrosoftUserServiceSubmission.class)) MicrosoftUserService microsoftUserService) {
        microsoftUserService.setUserServiceType(UserServiceType.MICROSOFT);
        FormattingUtils.trimAllStrings(microsoftUserService);
        microsoftUserService.normalize();
        microsoftUserService.setReadOnly(false);
        return internalAddOidcUserService(user, microsoftUserService);
    }

    /**
     * License usage check for a user service; currently performs no checks
     *
     * @param userService the UserService to verify
     */
    private void verifyUserServiceLicenseUsage(UserService userService) {
    }

    @Operation(
        tags = { "Users" },
        operationId = "AddOIDCAuthenticationService",
        summary = "Add OIDC Authentication Service",
        responses = {
            @ApiResponse(
                description = "The added OIDC Authentication Service",
                content = @Content(schema = @Schema(implementation = OidcUserService.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/oidc")
    /**
     * Adds a new OIDC user service
     *
     * @param user            the authenticated BearerUser
     * @param oidcUserService the OidcUserService to add
     * @return a Response object with the result of the addition
     */
    public Response addOidcUserService(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "The service to add", schema = @Schema(implementation = OidcUserServiceSubmission.class)) OidcUserService oidcUserService) {
        oidcUserService.setUserServiceType(UserServiceType.OIDC);
        oidcUserService.setOidcUserServiceType(OidcUserServiceType.GENERIC);
        FormattingUtils.trimAllStrings(oidcUserService);
        oidcUserService.normalize();
        oidcUserService.setReadOnly(false);
        return internalAddOidcUserService(user, oidcUserService);
    }

    /**
     * Internal method to add an OIDC user service
     *
     * @param user            the authenticated BearerUser
     * @param oidcUserService the OidcUserService to add
     * @return a Response object with the result of the addition
     */
    private Response internalAddOidcUserService(BearerUser user, OidcUserService oidcUserService) { 
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        verifyUserServiceLicenseUsage(oidcUserService);
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)){
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),"");
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        String name = oidcUserService.getName();
        if (name != null && name.trim().length() != 0) {
            oidcUserService.setName(name.trim());
            Set<String> existingNames = this.getUserServiceNames(null);
            if (existingNames.contains(oidcUserService.getName())) {
                return ExceptionUtils.toResponse("authenticationServiceNameExists", Response.Status.BAD_REQUEST);
            }            
            int oidcServicesCount = 0;
            for (UserService userService : userServices.values()) {
                if (userService.getUserServiceType().equals(UserServiceType.OIDC)) {
                    oidcServicesCount++;
                }
            }
            // The first OIDC service takes the fixed id of the configuration service when that id
            // is free, so links made to it keep working.
            if (oidcServicesCount == 0 && userServices.get("10009291-ab9b-4a4d-a6c7-356658be58c0") == null) {
                oidcUserService.setId("10009291-ab9b-4a4d-a6c7-356658be58c0");
            } else {
                oidcUserService.setId(UidUtils.getRandom());
            }
            oidcUserService.setStatus(new Status());
            if (oidcUserService.getGroupClaim() != null && oidcUserService.getGroupClaim().trim().equals("")) {
                oidcUserService.setGroupClaim(null);
            }
            Response response = verifyDefaultAuthenticationProvider(oidcUserService);
            if (response != null) {
                return response;
            }
            UserServiceClient client = null;
            UserServiceWorker worker;
            if (oidcUserService instanceof MicrosoftUserService) {
                try {
                    client = new MicrosoftOidcUserServiceClient(schedulerApplication, oidcUserService);
                } catch (Exception e) {
                    LOGGER.error("Unable to create Microsoft OIDC Client for " + oidcUserService.getName(), e);
                }
                worker = new MicrosoftUserServiceWorker(schedulerApplication, (MicrosoftUserService) oidcUserService);
            } else {
                try {
                    if (oidcUserService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
                        client = new GoogleOidcUserServiceClient(schedulerApplication, oidcUserService);
                    } else {
                        client = new GenericOidcUserServiceClient(schedulerApplication, oidcUserService);
                    }
                } catch (Exception e) {
                    LOGGER.error("Unable to create OIDC Client for " + oidcUserService.getName(), e);
                }
                if (oidcUserService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
                    worker = new GoogleUserServiceWorker(schedulerApplication, oidcUserService);
                } else {
                    worker = new UserServiceWorker(schedulerApplication, oidcUserService);
                }
            }
            // Run before registering, so the client lookup inside finds nothing and a syncing
            // Google service starts with the warning.
            setWarningIfMissingGoogleVaultServiceForSync(oidcUserService);
    
            this.userServices.put(oidcUserService.getId(), oidcUserService);
            // The client is put in even when null; ConcurrentHashMap rejects null values, so a
            // failed client build makes this line throw.
            this.userServiceClients.put(oidcUserService.getId(), client);
            wellKnownConfigurationWorkers.put(oidcUserService.getId(), new OidcWellKnownConfigurationWorker(schedulerApplication, oidcUserService));
            userServiceWorkers.put(oidcUserService.getId(), worker);
            schedulerApplication.getSchedulerConfigurationDao().addUserService(oidcUserService);
            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
            UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, oidcUserService);
            if (!result.getEnabled()) {
                result.getStatus().reset();
            }
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } else {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<>() {{put("name", name);}}, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Verifies there is not more than one default authentication provider
     *
     * @param oidcUserService the OIDC user service to verify
     * @return a Response if there is a multiple default authentication provider error, null otherwise
     */
    private Response verifyDefaultAuthenticationProvider(OidcUserService oidcUserService) {
        // Unboxed; a null default-provider flag throws.
        if (oidcUserService.getDefaultAuthenticationProvider()) {
            for (UserService userService : userServices.values()) {
                // Only OIDC-type services are compared; Microsoft services never conflict here.
                if (userService.getUserServiceType() == UserServiceType.OIDC && !userService.getId().equals(oidcUserService.getId()) && ((OidcUserService) userService).getDefaultAuthenticationProvider()) {
                    return ExceptionUtils.toResponse("multipleDefaultAuthentication", Response.Status.BAD_REQUEST);
                }
            }
        }
        return null;
    }

    @Operation(
        tags = { "Users", "Computers" },
        operationId = "ResolveUsersToComputers",
        summary = "Resolve Authentication Service Users to Computers",
        responses = {
            @ApiResponse(
                description = "The added OIDC Authentication Service",
                content = @Content(schema = @Schema(implementation = List.class))
            ),
        })  
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/{userServiceId}/resolveComputers")
    /**
     * Resolves users to computers for a specific user service
     *
     * @param user          the authenticated BearerUser
     * @param userServiceId the ID of the user service
     * @param userIds       the set of user IDs to resolve computers for
     * @return a Response object with the list of user-to-computer mappings
     */
    public Response resolveComputers(
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "The ID of the Authentication Service to query") @PathParam("userServiceId") String userServiceId,
        @Parameter(description = "The IDs of the users to resolve computers for") Set<String> userIds) { 
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", userServiceId);}}, Response.Status.NOT_FOUND);
        }
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),userServiceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        List<UserComputerMapping> mappings = new ArrayList<>();
        // Only LDAP can be resolved; other types return an empty list.
        switch(userService.getUserServiceType()) {
            case LDAP:
                mappings = resolveLdapUsersToComputers(userService.getId(), userIds);
                break;
        }
        SortingUtils.sortList(mappings, UserComputerMapping::getComputerName);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(mappings).build();
    }
    
    /**
     * Resolves LDAP users to computers for a specific user service
     *
     * @param userServiceId the ID of the LDAP user service
     * @param userIds       the set of user IDs to resolve computers for
     * @return a List of UserComputerMapping objects
     */
    private List<UserComputerMapping> resolveLdapUsersToComputers(String userServiceId, Set<String> userIds) {
        List<UserComputerMapping> mappings = new ArrayList<>();
        Map<String, LdapComputer> computers = new HashMap<>();
        Map<String, LdapComputer> ldapComputers = getUserServiceObjects(UserServiceObjectType.COMPUTER, userServiceId);
        for (LdapComputer computer : ldapComputers.values()) {
            if (computer.getManagedBy() != null && !computer.getManagedBy().trim().equals("")) {
                // Keyed by manager DN; when one user manages several computers, only the last one
                // seen is kept.
                computers.put(computer.getManagedBy(), computer);
            }
        }
        for (UserAccount userAccount : getUsers(userServiceId)) { 
            // A null id set resolves every active user of the service.
            if (userIds == null || userIds.contains(userAccount.getId())) {
                String userAccountDn = (String) userAccount.getAttributes().get("distinguishedName");
                if (userAccountDn != null && !userAccountDn.trim().equals("")) {
                    LdapComputer managedByComputerModel = computers.get(userAccountDn);
                    if (managedByComputerModel != null) {
                        mappings.add(new UserComputerMapping(userAccount.getId(), userAccount.getUserServiceId(), managedByComputerModel.getName(), managedByComputerModel.getId()));
                    }
                }
            }
        }
        return mappings;
    }

    @Operation(
        tags = { "Users" },
        operationId = "DeleteAuthenticationService",
        summary = "Delete Authentication Service",
        description = "Delete the Authentication Service with the specified ID",
        responses = {
            @ApiResponse(
                description = "The deletion status",
                content = @Content(schema = @Schema(implementation = ResponseStatus.class))
            ),
            @ApiResponse(
                responseCode="404",
                description = "Cannot find Authentication Service with the specified ID"
            ),
    })  
    @SecurityRequirement(name = "Bearer_Token")
    @DELETE
    @Path("/userService/{userServiceId}")
    /**
     * Deletes a user service
     *
     * @param user          the authenticated BearerUser
     * @param userServiceId the ID of the UserService to delete
     * @return a Response object with the deletion result
     */
    public Response deleteUserService( 
        @Parameter(hidden = true) @Auth BearerUser user,
        @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
        @Parameter(description = "The ID of the LDAP Authentication Service to delete") @PathParam("userServiceId") String userServiceId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{
                put("userServiceId", userServiceId);
            }}, Response.Status.NOT_FOUND);
        }
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), userServiceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        // Only OIDC services can be in use by third-party services, so only they are checked.
        if (userService.getUserServiceType() == UserServiceType.OIDC) {
            try {
                verifyNotUsedInThirdPartyServices(user, userService);
            } catch (ResponseException e) {
                return e.getResponse();
            }
        }

        // Deletion is blocked if any user is in a legal hold, active or not, unless force is
        // given.
        if (!force && checkUsersPartOfLegalHold(userService)) {
            return ExceptionUtils.toResponse("usersPartOfLegalHolds");
        }

        // The client, worker and well-known worker are shut down before the stored data is
        // removed.
        UserServiceClient userServiceClient = this.userServiceClients.remove(userServiceId);
        if (userServiceClient != null) { 
            userServiceClient.close();
        }
        UserServiceWorker userServiceWorker = this.userServiceWorkers.remove(userServiceId);
        if (userServiceWorker != null) { 
            try {
                userServiceWorker.cancel();
            } catch (Exception e) { 
                LOGGER.error("Cannot cancel " + userService.getUserServiceType() + " Authentication Service worker" + userService.getName(), e);
            }
        }
        OidcWellKnownConfigurationWorker worker = wellKnownConfigurationWorkers.remove(userServiceId);
        if (worker != null) {
            try {
                worker.close();
            } catch (IOException e) {
                LOGGER.error("Cannot close worker, ", e);
            }
        }
        schedulerApplication.getUsersDao().deleteUserServiceUsers(userService.getId());
        schedulerApplication.getUsersDao().deleteUserServiceObjects(userService.getId());
        schedulerApplication.getAuthScopeTypes().remove(userService.getName());
        schedulerApplication.getSchedulerConfigurationDao().deleteUserService(userService.getId());
        // The synced accounts are removed from memory after being deleted from the store.
        users.values().removeIf(userAccount -> userService.getId().equals(userAccount.getUserServiceId()));
        this.userServices.remove(userServiceId);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, userService.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.USERS);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Verifies that the user service is not used in third-party services
     *
     * @param user        the authenticated BearerUser
     * @param userService the user service to check
     * @throws ResponseException if the user service is used in third-party services
     */
    private void verifyNotUsedInThirdPartyServices(BearerUser user, UserService userService) throws ResponseException { 
        Set<String> serviceNames = new TreeSet<>();
        for (ThirdPartyService thirdPartyService : schedulerApplication.getThirdPartyServiceResource().getThirdPartyServicesUsingOidcAuthenticationService(userService)) {
            Set<Permission> servicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, thirdPartyService).getUserPermissions();
            if (servicePermissions.contains(Permission.VIEW)) {
                serviceNames.add(thirdPartyService.getName());
            } else {
                // Services the caller may not view are shown under one generic name; the TreeSet
                // collapses duplicates and sorts the names.
                serviceNames.add(iu.getString("Job.Name.Other"));
            }
        }
        if (serviceNames.isEmpty()) {
            return;
        }
        String errorKey;
        if (serviceNames.size() == 1) {
            errorKey = "cannotDeleteUserServiceUsedInThirdPartyService";
        } else {
            errorKey = "cannotDeleteUserServiceUsedInThirdPartyServices";
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("names", String.join(", ", serviceNames));
        throw new ResponseException(ExceptionUtils.toResponse(errorKey, properties));
    }

    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/userService/{userServiceId}/csv")
    /**
     * Exports a user service's data to a CSV file. The user is authorized via an OAuth Bearer token.
     *
     * @param user          the authenticated BearerUser
     * @param userServiceId the ID of the UserService to export
     * @return a Response object containing the CSV file as a zipped stream
     */
    public Response exportUserServiceCsv(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{
                put("userServiceId", userServiceId);
            }}, Response.Status.NOT_FOUND);
        }
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), userServiceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC"));
        String fileName = FormattingUtils.sanitizeFilename(fileDateTimeFormatter.format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis())) + " " + userService.getName() + " (" + UidUtils.getShortId(userService.getId()) + ")");
        StreamingOutput stream = outputStream -> {
            // The whole archive is built while streaming; one CSV entry per synced kind.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8)) {
                zipOutputStream.setLevel(Deflater.BEST_SPEED);
                if (userService.getSynchronizeUsers() == Boolean.TRUE) {
                    ZipEntry userEntry = new ZipEntry("Users.csv");
                    zipOutputStream.putNextEntry(userEntry);
                    // A BOM goes before each CSV so that spreadsheet tools read it as UTF-8.
                    FormattingUtils.appendBOM(zipOutputStream);
                    // Each CSV is built in memory first; a failure is logged and leaves that entry
                    // holding only the BOM.
                    try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                        List<UserAccount> userAccounts = getUserServiceUsers(userServiceId);
                        if (userAccounts == null) {
                            userAccounts = new ArrayList<>();
                        }
                        switch (userService.getUserServiceType()) {
                            case LDAP -> writeLdapUsersCsv(csvWriter, userAccounts);
                            case UMS -> writeUmsUsersCsv(csvWriter, userAccounts);
                            case MANAGED -> {
                                writeManagedUsersCsv(csvWriter, userAccounts);
                            }
                            case OIDC -> {
                                if (userService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
                                    writeGoogleUsersCsv(csvWriter, userAccounts);
                                }
                            }
                            case MICROSOFT -> writeMicrosoftUsersCsv(csvWriter, userAccounts);
                            default -> {
                            }
                        }
                        zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        LOGGER.error("Failed to create user accounts csv for" + userService.getUserServiceType() + "authentication service: " + userService.getName(), e);
                    }
                }
                if (userService.getSynchronizeObjects() == Boolean.TRUE) {
                    switch (userService.getUserServiceType()) {
                        case LDAP -> writeLdapComputersCsv(zipOutputStream, userService);
                        case OIDC -> {
                            if (userService.getAuthMethodType() == AuthMethodType.OIDC_GOOGLE) {
                                writeGoogleGroupsCsv(zipOutputStream, userService);
                                writeGoogleOrgUnitsCsv(zipOutputStream, userService);
                                writeGoogleSharedDrivesCsv(zipOutputStream, userService);
                                writeGoogleChatSpacesCsv(zipOutputStream, userService);
                            }
                        }
                        case MICROSOFT -> {
                            writeMicrosoftSharePointsCsv(zipOutputStream, userService);
                            writeMicrosoftUnifiedGroupsCsv(zipOutputStream, userService);
                        }
                        default -> {
                        }
                    }
                }
            }
        };
        return ResponseUtils.buildStreamingOutputResponse(stream, fileName + ".zip");
    }

    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/{userServiceId}/csv")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    /**
     * Exports a user service's data to a CSV file. The user is authorized via a UI session token.
     *
     * @param req           the HttpServletRequest object
     * @param token         the UI session token for authentication
     * @param userServiceId the ID of the UserService to export
     * @return a Response object containing the CSV file as a zipped stream
     * @throws AuthenticationException if authentication fails
     */
    public Response exportUserServiceCsv(
            @Parameter(hidden = true) @Context HttpServletRequest req,
            @FormParam("token") String token,
            @PathParam("userServiceId") String userServiceId) throws AuthenticationException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The form-post variant exists for browser downloads that cannot send a bearer header.
        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);
        if (user.isPresent()) {
            return exportUserServiceCsv(user.get(), userServiceId);
        }
        return ExceptionUtils.buildForbiddenResponse();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/userService/{userServiceId}/csv")
    @PUT
    /**
     * Uploads and imports user data from a CSV file into a user service
     *
     * @param user          the authenticated BearerUser
     * @param request       the HttpServletRequest object
     * @param userServiceId the ID of the user service
     * @param fileContentsModel the CSV file to upload
     * @return a Response object with the update result
     * @throws IOException if an error occurs during file processing
     */
    public Response uploadUserServiceCsv(
        @Parameter(hidden = true) @Auth BearerUser user, 
        @Parameter(hidden = true) @Context HttpServletRequest request, 
        @PathParam("userServiceId") String userServiceId, 
        @Parameter(description = "The CSV with the list of users") FileContents fileContentsModel) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        UserService userService = this.userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<>() {{put("userServiceId", userServiceId);}}, Response.Status.NOT_FOUND);
        }
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(),userServiceId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",Response.Status.FORBIDDEN);
        }
        String fileContents = fileContentsModel.getContents();

        LOGGER.info("Loading Users from CSV file");
        UpdateUsersResponse response = new UpdateUsersResponse();

        List<Object[]> records = FileUtils.loadVariableColumnCsv(fileContents);
        // The first row is the header; an empty file makes this throw.
        Object[] header = records.get(0);
        records.remove(0);
        Map<String, Integer> columnIndex = new HashMap<>();
        for (int i = 0; i < header.length; i++) {
            columnIndex.put(header[i].toString(), i);
        }
        List<String> missingColumns = new ArrayList<String>();
        // Columns the CSV header must contain
        String[] requiredColumns = new String[] {
                "ExchangeGuid",
                "ExternalDirectoryObjectId",
                "UserPrincipalName",
                "DisplayName",
                "PrimarySmtpAddress",
        };
        for (String requiredColumn : requiredColumns) {
            if (!columnIndex.containsKey(requiredColumn)) {
                missingColumns.add(requiredColumn);
            }
        }
        if (missingColumns.size() > 0) {
            return Response.status(Response.Status.BAD_REQUEST).
            entity(iu.getFormattedString("UserService.CSV.missingColumn", String.join(", ", missingColumns))).build();
        }

        // Assumes a worker exists for the service; false means another sync is running.
        boolean syncResult = this.userServiceWorkers.get(userService.getId()).tryUpdateUsers(columnIndex, records, response);
        if (!syncResult) { 
            return ExceptionUtils.toResponse("userServiceExecutionError", new HashMap<>() {{put("error", iu.getString("UserServiceWorker.AnotherSyncInProgress"));}});
        }

        return Response.status(Response.Status.OK).
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(response).
                build();
    }

    /**
     * Verifies and updates a user service
     *
     * @param user               the authenticated BearerUser
     * @param originalUserService the original UserService object to update
     * @param userServiceUpdate the updated UserService object
     * @param force              whether to force modification if users are part of a Legal Hold
     * @return a Response if there is an error, null otherwise
     */
    private Response verifyAndUpdateUserService(BearerUser user, UserService originalUserService, UserService userServiceUpdate, boolean force) { 
        verifyUserServiceLicenseUsage(userServiceUpdate);
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userServiceUpdate).getUserPermissions();
        // The system user skips the MODIFY check; permissions are read from the submitted update,
        // not the stored service.
        if (!(user instanceof SystemBearerUser)) { 
            if (!permissions.contains(Permission.MODIFY)) {
                ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalUserService.getId());
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
        }
        if (userServiceUpdate.getEnabled() != null && !userServiceUpdate.getEnabled()) { 
            if (user instanceof UserServiceUser) { 
                String userServiceId = ((UserServiceUser) user).getUserServiceId();
                // Users signed in through this service cannot disable it.
                if (userServiceId.equals(userServiceUpdate.getId())) { 
                    return ExceptionUtils.toResponse("cannotRemoveCurrentUserServiceAccess", Response.Status.FORBIDDEN);
                }
            }
            if (!force && checkUsersPartOfActiveLegalHold(originalUserService)) {
                return ExceptionUtils.toResponse("usersPartOfActiveLegalHolds");
            }
        }
        String name = userServiceUpdate.getName();
        if (name != null) { 
            name = name.trim();
        }
        if (name != null && name.length() > 0) {
            // Excludes this service's own id, so keeping its name is allowed.
            Set<String> existingNames = this.getUserServiceNames(userServiceUpdate.getId());
            if (existingNames.contains(name)) {
                return ExceptionUtils.toResponse("authenticationServiceNameExists", Response.Status.BAD_REQUEST);
            }
        }
        // The search delay must be positive when given.
        if (userServiceUpdate.getSearchDelay() != null && userServiceUpdate.getSearchDelay() <= 0) {
            return ExceptionUtils.toResponse("authenticationServiceInvalidSearchDelay", Response.Status.BAD_REQUEST);
        }
        String oldName = originalUserService.getName();
        originalUserService.update(userServiceUpdate);      
        // The old name is removed before re-adding, so a rename or a disable leaves no stale auth
        // scope.
        schedulerApplication.getAuthScopeTypes().remove(oldName);  
        if (originalUserService.getEnabled() == Boolean.TRUE) {
            switch (originalUserService.getUserServiceType()) {
                case LDAP -> schedulerApplication.getAuthScopeTypes().put(originalUserService.getName(), AuthType.LDAP);
                case UMS -> schedulerApplication.getAuthScopeTypes().put(originalUserService.getName(), AuthType.UMS);
                default -> { }
            }
        }
        return null;
    }

    /**
     * Tests a user service
     *  
     * @param userService the UserService to test
     * @param userServiceClient the UserServiceClient for the user service
     * @return a Response object with the test result
     */
    private Response testUserService(UserService userService, UserServiceClient userServiceClient) {
        try {
            if (!userServiceClient.supportsPasswordAuthentication()) { 
                return ExceptionUtils.toResponse("cantTestUserService", Response.Status.BAD_REQUEST);
            }
            // Dummy credentials: a rejected login proves the service is reachable.
            PasswordAuthenticationSubmission passwordAuthenticationSubmission = new PasswordAuthenticationSubmission("test", "test");
            try {       
                userServiceClient.authenticateUser(passwordAuthenticationSubmission);
            } catch (LDAPException e) {
                // LDAP errors other than a failure to connect mean the server answered, which
                // counts as success.
                if (e.getResultCode() == ResultCode.CONNECT_ERROR) {
                    throw e;
                }
            } catch (com.ralravia.automate.utils.exceptions.AuthenticationException e) {
                // This is OK
            }
            if (userService.getStatus().getCode() == State.ERROR) { 
                // A successful test clears an earlier error.
                userService.getStatus().reset();
            }
            Map<String, String> keys = new HashMap<>();
            keys.put("type", LocalizableEnumUtils.getLocalizedString("SchedulerText", userService.getUserServiceType()));
            return Response.status(Response.Status.OK).
                type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("userServiceTestOk", keys)).build();
        } catch (Exception e) {
            LOGGER.error(userService.getUserServiceType() + " authentication service configuration test failed", e);
            // The message key is built from the type, for example
            // UserService.LDAP.UnableToConnect.
            String translationString = "UserService." + userService.getUserServiceType().name() + ".UnableToConnect";
            userService.getStatus().setError(iu.getFormattedString(translationString, e));
            return ExceptionUtils.toResponse("userServiceTestError", e, Response.Status.BAD_REQUEST);
        }
    }
    
    /**
     * Writes a list of LDAP users to a CSV file
     *
     * @param csvWriter A CSVWriter object to write the CSV data
     * @param userAccounts A collection of UserAccount objects representing the users
     */
    private void writeLdapUsersCsv(CSVWriter csvWriter, Collection<UserAccount> userAccounts) {
        String[] headers = new String[]{"ID", "State", "Distinguished Name", "SAM Account Name", "Name", "Email"};
        csvWriter.writeNext(headers);
        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", "", "", userAccount.getName(), userAccount.getEmail()};
            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());
            line[2] = String.valueOf(userAccount.getNonNullAttributeValue("distinguishedName"));
            line[3] = String.valueOf(userAccount.getNonNullAttributeValue("sAMAccountName"));
            csvWriter.writeNext(line);            
        }
    }
    
    /**
     * Writes a list of UMS users to a CSV file
     *
     * @param csvWriter A CSVWriter object to write the CSV data
     * @param userAccounts A collection of UserAccount objects representing the users
     */
    private void writeUmsUsersCsv(CSVWriter csvWriter, Collection<UserAccount> userAccounts) {
        String[] headers = new String[]{"ID", "State", "Name", "Email"};
        csvWriter.writeNext(headers);
        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", userAccount.getName(), userAccount.getEmail()};
            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());
            csvWriter.writeNext(line);            
        }
    }

    /**
     * Writes a list of Managed users to a CSV file
     *
     * @param csvWriter A CSVWriter object to write the CSV data
     * @param userAccounts A collection of UserAccount objects representing the users
     */
    private void writeManagedUsersCsv(CSVWriter csvWriter, Collection<UserAccount> userAccounts) {
        String[] headers = new String[]{"ID", "State", "Name", "Email"};
        csvWriter.writeNext(headers);
        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", userAccount.getName(), userAccount.getEmail()};
            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());
            csvWriter.writeNext(line);
        }
    }

    /**
     * Writes a list of Microsoft users to a CSV file
     *
     * @param csvWriter A CSVWriter object to write the CSV data
     * @param userAccounts A collection of UserAccount objects representing the users
     */
    private void writeMicrosoftUsersCsv(CSVWriter csvWriter, Collection<UserAccount> userAccounts) {
        String[] headers = new String[]{"ID", "State", "User Type", "User Principal Name", "Display Name", "Email"};
        csvWriter.writeNext(headers);
        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", "", userAccount.getName(), "", userAccount.getEmail()};
            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());
            line[2] = String.valueOf(userAccount.getNonNullAttributeValue("userType"));
            line[4] = String.valueOf(userAccount.getNonNullAttributeValue("displayName"));
            csvWriter.writeNext(line);
        }
    }

    /**
     * Writes a list of Google users to a CSV file
     *
     * @param csvWriter A CSVWriter object to write the CSV data
     * @param userAccounts A collection of UserAccount objects representing the users
     */
    private void writeGoogleUsersCsv(CSVWriter csvWriter, Collection<UserAccount> userAccounts) {
        String[] headers = new String[]{"ID", "State", "Name", "Display Name", "Email", "Org Unit Path"};
        csvWriter.writeNext(headers);
        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", userAccount.getName(), "", userAccount.getEmail(), ""};
            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());
            line[3] = String.valueOf(userAccount.getNonNullAttributeValue("displayName"));
            line[5] = String.valueOf(userAccount.getNonNullAttributeValue("orgUnitPath"));
            csvWriter.writeNext(line);
        }
    }

    /**
     * Writes LDAP computers to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService A UserService object representing the LDAP user service
     * @throws IOException If an I/O error occurs
     */
    private void writeLdapComputersCsv(ZipOutputStream zipOutputStream, UserService userService) throws IOException {
        writeUserServiceObjectsCsv(zipOutputStream, userService, UserServiceObjectType.COMPUTER, "Computers",
                new String[]{"ID", "SAM Account Name", "Name", "Distinguished Name", "Managed By"},
                (userServiceObject) -> {
                    LdapComputer computer = (LdapComputer) userServiceObject;
                    return new String[]{computer.getId(), computer.getSAMAccountName(), computer.getName(), computer.getDN(), computer.getManagedBy()};
                });
    }

    /**
     * Writes Microsoft SharePoint sites to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService A UserService object representing the Microsoft user service
     * @throws IOException If an I/O error occurs
     */
    private void writeMicrosoftSharePointsCsv(ZipOutputStream zipOutputStream, UserService userService) throws IOException {
        writeUserServiceObjectsCsv(zipOutputStream, userService, UserServiceObjectType.SHARE_POINT_SITE, "SharePoint Sites",
                new String[]{"ID", "Web URL"},
                (userServiceObject) -> {
                    MicrosoftSharePointSite sharePointSite = (MicrosoftSharePointSite) userServiceObject;
                    return new String[]{sharePointSite.getId(), sharePointSite.getWebUrl()};
                });
    }

    /**
     * Writes Microsoft unified groups to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService A UserService object representing the Microsoft user service
     * @throws IOException If an I/O error occurs
     */
    private void writeMicrosoftUnifiedGroupsCsv(ZipOutputStream zipOutputStream, UserService userService) throws IOException {
        writeUserServiceObjectsCsv(zipOutputStream, userService, UserServiceObjectType.UNIFIED_GROUP, "Unified Groups",
                new String[]{"ID", "Email"},
                (userServiceObject) -> {
                    MicrosoftUnifiedGroup unifiedGroup = (MicrosoftUnifiedGroup) userServiceObject;
                    return new String[]{unifiedGroup.getId(), unifiedGroup.getEmail()};
                });
    }

    /**
     * Writes Google groups to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService A UserService object representing the Google user service
     * @throws IOException If an I/O error occurs
     */
    private void writeGoogleGroupsCsv(ZipOutputStream zipOutputStream, UserService userService) throws IOException {
        writeUserServiceObjectsCsv(zipOutputStream, userService, UserServiceObjectType.GOOGLE_GROUP, "Groups",
                new String[]{"ID", "Name", "Email"},
                (userServiceObject) -> {
                    GoogleGroup group = (GoogleGroup) userServiceObject;
                    return new String[]{group.getId(), group.getName(), group.getEmail()};
                });
    }

    /**
     * Writes Google organizational units to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService A UserService object representing the Google user service
     * @throws IOException If an I/O error occurs
     */
    private void writeGoogleOrgUnitsCsv(ZipOutputStream zipOutputStream, UserService userService) throws IOException {
        writeUserServiceObjectsCsv(zipOutputStream, userService, UserServiceObjectType.GOOGLE_ORG_UNIT, "Org Units",
                new String[]{"ID", "Name", "Path"},
                (userServiceObject) -> {
                    GoogleOrgUnit orgUnit = (GoogleOrgUnit) userServiceObject;
                    return new String[]{orgUnit.getId(), orgUnit.getName(), orgUnit.getPath()};
                });
    }

    /**
     * Writes Google shared drives to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService A UserService object representing the Google user service
     * @throws IOException If an I/O error occurs
     */
    private void writeGoogleSharedDrivesCsv(ZipOutputStream zipOutputStream, UserService userService) throws IOException {
        writeUserServiceObjectsCsv(zipOutputStream, userService, UserServiceObjectType.GOOGLE_SHARED_DRIVE, "Shared Drives",
                new String[]{"ID", "Name"},
                (userServiceObject) -> {
                    GoogleDrive drive = (GoogleDrive) userServiceObject;
                    return new String[]{drive.getId(), drive.getName()};
                });
    }

    /**
     * Writes Google chat spaces to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService A UserService object representing the Google user service
     * @throws IOException If an I/O error occurs
     */
    private void writeGoogleChatSpacesCsv(ZipOutputStream zipOutputStream, UserService userService) throws IOException {
        writeUserServiceObjectsCsv(zipOutputStream, userService, UserServiceObjectType.GOOGLE_CHAT_SPACE, "Chat Spaces",
                new String[]{"ID", "Name", "Display Name"},
                (userServiceObject) -> {
                    GoogleChatSpace chatSpace = (GoogleChatSpace) userServiceObject;
                    return new String[]{chatSpace.getId(), chatSpace.getName(), chatSpace.getDisplayName()};
                });
    }

    /**
     * Writes user service objects of a specific type to a CSV file
     *
     * @param zipOutputStream A ZipOutputStream object to write the CSV data
     * @param userService The UserService object representing the user service
     * @param objectType The type of objects to write (e.g., COMPUTER, SHARE_POINT_SITE)
     * @param csvFileName The base name of the CSV file to create
     * @param csvHeaders An array of headers to write to the CSV file
     * @param csvLineGenerator A function that generates a CSV line for each UserServiceObject
     * @throws IOException If an I/O error occurs
     */
    private void writeUserServiceObjectsCsv(ZipOutputStream zipOutputStream, UserService userService, UserServiceObjectType objectType, String csvFileName, String[] csvHeaders, Function<UserServiceObject, String[]> csvLineGenerator) throws IOException {
        ZipEntry computerEntry = new ZipEntry(csvFileName + ".csv");
        zipOutputStream.putNextEntry(computerEntry);
        FormattingUtils.appendBOM(zipOutputStream);
        Map<String, UserServiceObject> userServiceObjects = getUserServiceObjects(objectType, userService.getId());
        try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
            csvWriter.writeNext(csvHeaders);
            for (UserServiceObject userServiceObject : userServiceObjects.values()) {
                String[] line = csvLineGenerator.apply(userServiceObject);
                csvWriter.writeNext(line);
            }
            zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.error("Failed to create " + csvFileName + " CSV for " + userService.getUserServiceType() + " authentication service: " + userService.getName(), e);
        }
    }
    
    /**
     * Gets an LdapClient for a specific scope and URL
     *
     * @param scope      The LDAP user service name
     * @param requestUrl The request URL
     * @return The LdapClient or null if not available
     */
    public LdapClient getLdapClientForScope(String scope, String requestUrl) {
        for (UserService service : getUserServicesOfType(UserServiceType.LDAP)) {
            // Matched by exact name and only when the service allows user-triggered logins for
            // this URL.
            if (service.getEnabledForUserTriggerdAuth() && service.getName().equals(scope) && service.getAvailableForUrl(requestUrl)) {
                return (LdapClient) userServiceClients.get(service.getId());
            }
        }
        return null;
    }

    /**
     * Gets an UmsUtils for a specific scope and URL
     *
     * @param scope      The UMS user service name
     * @param requestUrl The request URL
     * @return The UmsUtils or null if not available
     */
    public UmsUtil getUmsClientForScope(String scope, String requestUrl) {
        for (UserService service : getUserServicesOfType(UserServiceType.UMS)) {
            if (service.getEnabledForUserTriggerdAuth() && service.getName().equals(scope) && service.getAvailableForUrl(requestUrl)) {
                return (UmsUtil) userServiceClients.get(service.getId());
            }
        }
        return null;
    }

    /**
     * Checks if LDAP authentication is enabled
     *
     * @return true if any LDAP user service is enabled
     */
    public boolean isLdapAuthenticationEnabled() { 
        for (UserService userService : userServices.values()) { 
            if (userService.getEnabled() == Boolean.TRUE && userService.getUserServiceType() == UserServiceType.LDAP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if UMS authentication is enabled
     *
     * @return true if any UMS user service is enabled
     */
    public boolean isUmsAuthenticationEnabled() { 
        for (UserService userService : userServices.values()) { 
            if (userService.getEnabled() == Boolean.TRUE && userService.getUserServiceType() == UserServiceType.UMS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if OIDC authentication is enabled
     *
     * @return true if any OIDC user service is enabled
     */
    public boolean isOidcAuthenticationEnabled() { 
        for (UserService userService : userServices.values()) { 
            if (userService.getEnabled() == Boolean.TRUE && userService.getUserServiceType() == UserServiceType.OIDC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets all user services
     *
     * @return A collection of UserService objects
     */
    public Collection<UserService> getUserServices() { 
        return this.userServices.values();
    }

    /**
     * Creates and returns the internal user service
     *
     * @return The internal UserService object
     */
    private UserService getInternalUserService() { 
        UserService internalUserService = new InternalUserService();
        // The internal service id is derived from the platform name, so it stays the same across
        // restarts and matches getUserService.
        internalUserService.setId(UidUtils.fromString(UserAccountPlatform.INTERNAL.name()).toString());
        internalUserService.setUserServiceType(UserServiceType.INTERNAL);
        InternalCredentialsConfiguration internalCredentials = this.schedulerApplication.getConfiguration().getInternalCredentials();
        if (internalCredentials != null) { 
            internalUserService.setName(internalCredentials.getDisplayName());
            internalUserService.setEnabled(true);
            internalUserService.setUsersEligibleLegalHoldAdministrator(internalCredentials.getUsersEligibleLegalHoldAdministrator());
            internalUserService.setUsersEligibleLegalHoldCustodian(internalCredentials.getUsersEligibleLegalHoldCustodian());
            internalUserService.setSynchronizeUsers(true);
            internalUserService.setEnableAuthentication(true);
            internalUserService.setObjectCount(0);
            if (internalCredentials.getCredentials() != null) {
                internalUserService.setObjectCount(internalCredentials.getCredentials().size());
            }
        } else {
            internalUserService.setEnabled(false);
            internalUserService.setName("Internal");
        }
        return internalUserService;
    }

    /**
     * Gets a user service by its ID
     *
     * @param userServiceId The ID of the user service
     * @return The UserService object or null if not found
     */
    public UserService getUserService(String userServiceId) {
        if (userServiceId != null) {
            // The internal id is answered with a fresh object, not one from the map.
            if (userServiceId.equals(UidUtils.fromString(UserAccountPlatform.INTERNAL.name()).toString())) {
                return getInternalUserService();
            }
            return this.userServices.get(userServiceId);
        }
        return null;
    }
    
    /**
     * Gets all LDAP user services
     *
     * @return A collection of LdapUserService objects
     */
    public Collection<LdapUserService> getLdapUserServices() {
        List<LdapUserService> ldapUserServices = new ArrayList<>();
        for (UserService userService : this.userServices.values()) {
            if (userService.getUserServiceType() == UserServiceType.LDAP) {
                ldapUserServices.add((LdapUserService) userService);
            }
        }
        return ldapUserServices;
    }

    /**
     * Gets the client for a specific user service
     *
     * @param userServiceId The ID of the user service
     * @return The UserServiceClient or null if not found
     */
    public UserServiceClient getUserServiceClient(String userServiceId) {
        return userServiceClients.get(userServiceId);
    }

    /**
     * Gets the OIDC client for a specific user service
     *
     * @param oidcUserServiceId The ID of the OIDC user service
     * @return The OidcUserServiceClient or null if not found
     */
    public OidcUserServiceClient getOidcUserServiceClient(String oidcUserServiceId) {
        UserServiceClient userServiceClient = userServiceClients.get(oidcUserServiceId);
        if (userServiceClient instanceof OidcUserServiceClient) {
            return (OidcUserServiceClient) userServiceClient;
        }
        return null;
    }

    /**
     * Gets an enabled OIDC user service ID for a specific display name and URL
     *
     * @param displayName The display name of the OIDC user service
     * @param requestUrl  The request URL
     * @return The user service ID or null if not found
     */
    public String getEnabledOidcUserServiceIdForDisplayName(String displayName, String requestUrl) { 
        for (UserService userService : this.userServices.values()) {
                if (userService instanceof OidcUserService) {
                    if (userService.getName().equals(displayName) && userService.getEnabledForUserTriggerdAuth() && userService.getAvailableForUrl(requestUrl)) {
                        return userService.getId();
                    }
                }
            }
        return null;
    }

    /**
     * Gets all enabled Microsoft OIDC client services
     *
     * @return A collection of MicrosoftOidcUserServiceClient objects
     */
    public Collection<MicrosoftOidcUserServiceClient> getEnabledMicrosoftOidcClients() {
        List<MicrosoftOidcUserServiceClient> microsoftClients = new ArrayList<>();
        for (UserService service : this.userServices.values()) {
            if (service.getEnabled() == Boolean.TRUE && service.getUserServiceType() == UserServiceType.MICROSOFT) {
                // The cast yields null when there is no client, so the list may contain nulls.
                MicrosoftOidcUserServiceClient client = (MicrosoftOidcUserServiceClient) userServiceClients.get(service.getId());
                microsoftClients.add(client);
            }
        }
        return microsoftClients;
    }

    /**
     * Gets all enabled Microsoft user services
     *
     * @return A collection of MicrosoftUserService objects
     */
    public Collection<MicrosoftUserService> getEnabledMicrosoftUserServices() {
        List<MicrosoftUserService> microsoftUserServices = new ArrayList<>();
        for (UserService service : this.userServices.values()) {
            if (service.getEnabled() == Boolean.TRUE && service.getUserServiceType() == UserServiceType.MICROSOFT) {
                microsoftUserServices.add((MicrosoftUserService) service);
            }
        }
        return microsoftUserServices;
    }

    /**
     * Gets all enabled Relativity User Impersonation services
     *
     * @return A collection of RelativityUserImpersonationService objects
     */
    public Collection<RelativityUserImpersonationService> getEnabledRelativityUserImpersonationService() {
        List<RelativityUserImpersonationService> relativityUserImpersonationServices = new ArrayList<>();
        for (UserService service : this.userServices.values()) {
            if (service.getEnabled() == Boolean.TRUE && service.getUserServiceType() == UserServiceType.RELATIVITY_IMPERSONATION) {
                relativityUserImpersonationServices.add((RelativityUserImpersonationService) service);
            }
        }
        return relativityUserImpersonationServices;
    }

    /**
     * Gets the OIDC well-known configuration worker for a specific user service ID
     *
     * @param id The ID of the user service
     * @return The OidcWellKnownConfigurationWorker or null if not found
     */
    public OidcWellKnownConfigurationWorker getOidcWellKnownConfigurationWorker(String id) { 
        return wellKnownConfigurationWorkers.get(id);
    }

    /**
     * Gets the names of all user services except the specified one
     *
     * @param id The ID of the user service to exclude
     * @return A Set of user service names
     */
    private Set<String> getUserServiceNames(String id) {
        Set<String> existingNames = new HashSet<>();
        for (UserService userService : this.userServices.values()) {
            // A null id excludes nothing.
            if (userService.getId().equals(id)) {
                continue;
            }
            existingNames.add(userService.getName());
        }
        // "Internal" is always reserved as a name.
        existingNames.add("Internal");
        return existingNames;
    }

    /**
     * Gets all user services of a specific type
     *
     * @param type The type of user service
     * @return A List of UserService objects
     */
    private List<UserService> getUserServicesOfType(UserServiceType type) {
        List<UserService> userServiceTypeList = new ArrayList<>();
        for (UserService userService : this.userServices.values()) {
            if (userService.getUserServiceType() == type) {
                userServiceTypeList.add(userService);
            }
        }
        return userServiceTypeList;
    }

    /**
     * Gets the count of enabled user services of a specific type
     *
     * @param type The type of user service
     * @return The count of enabled user services
     */
    private int getEnabledUserServicesOfTypeCount(UserServiceType type) {
        int count = 0;
        for (UserService userService : this.userServices.values()) {
            if (userService.getUserServiceType() == type &&  userService.getEnabled() == Boolean.TRUE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Gets all authentication scope types
     *
     * @return A Map of authentication scope names to their types (LDAP, UMS, etc.)
     */
    public Map<String, AuthType> getAuthScopeTypes() { 
        // Kept in insertion order so the internal scope comes first.
        Map<String, AuthType> authScopeTypes = new LinkedHashMap<>();
        InternalCredentialsConfiguration internalCredentials = schedulerApplication.getConfiguration().getInternalCredentials();
        if (internalCredentials != null) { 
            authScopeTypes.put(internalCredentials.getDisplayName(), AuthType.INTERNAL);
        }
        for (UserService userService : userServices.values()) { 
            if (userService.getEnabledForUserTriggerdAuth()) {
                switch (userService.getUserServiceType()) {
                    case LDAP:
                        authScopeTypes.put(userService.getName(),  AuthType.LDAP);
                        break;
                    case UMS:
                        authScopeTypes.put(userService.getName(), AuthType.UMS);
                        break;
                    default:
                }
            }
        }
        return authScopeTypes;
    }

    /**
     * If the user account state is inactive or deleted, returns a copy whose email and name are prefixed with a dot
     * and whose display name carries the state suffix
     *
     * @param userAccount the user account to render
     * @return the original UserAccount, or a rendered copy for inactive or deleted accounts
     */
    public UserAccount renderNameSuffixEmailPrefixFromStatus(UserAccount userAccount) { 
        if (!UserAccountState.INACTIVE.equals(userAccount.getUserAccountState()) &&
            !UserAccountState.DELETED.equals(userAccount.getUserAccountState())) {
            return userAccount;
        }
        UserAccount clone = userAccount.clone();
        // The leading dot sorts inactive and deleted users apart and marks them; the clone leaves
        // the stored account unchanged.
        clone.setEmail("." + userAccount.getEmail());
        clone.setName("." + userAccount.getName());
        Object displayName = userAccount.getAttributes().get("displayName");
        if (displayName != null) { 
            // The clone's attribute map is assumed to be its own; the suffix comes from a
            // translation keyed by the state.
            clone.getAttributes().put("displayName", iu.getFormattedString("User.SuffixName." + userAccount.getUserAccountState().name(),displayName));
        }
        return clone;
    }
}

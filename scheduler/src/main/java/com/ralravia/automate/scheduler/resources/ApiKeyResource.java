/*
 * Keeps the scheduler's API keys in memory, backed by the configuration store, and uses them both
 * to serve the REST endpoints that list, add and delete keys and to authenticate callers who
 * present a key id and secret. Persistent keys live in one concurrent map filled by
 * initializeFromStore, while ephemeral keys live in a second map and are never written to the
 * store. Authentication looks up the key, recomputes its status through refreshApiKeyStatus and,
 * when that status is OK, records the day of use through trackLogin. Each change to a persistent
 * key writes the store, fires a webhook event, adds an audit event and resets the API_KEYS
 * response cache so listings are rebuilt.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.OfflineBearerUser;
import com.ralravia.automate.scheduler.security.bearer.OfflineUser;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.workers.ApiKeyWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.apikey.ApiKey;
import com.ralravia.automate.utils.models.api.apikey.ApiKeySubmission;
import com.ralravia.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.apikey.EphemeralApiKeyWithSecret;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.SecurityUtils;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This resource represents an endpoint for api keys that users can use when making external requests to the Scheduler server
 */
@Path("/v1/scheduler/security/apiKey")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ApiKeyResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ApiKeyResource.class);

    /**
     * Resolves the message keys used for status errors and audit details, such as
     * ApiKey.Error.Expired, from the SchedulerText bundle.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;
    /**
     * Persistent keys indexed by id, in a ConcurrentHashMap so request threads can read and update
     * it at the same time without extra locking.
     */
    private final Map<String, ApiKeyWithSecret> apiKeys;
    /**
     * Ephemeral keys indexed by id, held only here and never passed to the configuration store.
     */
    private final Map<String, EphemeralApiKeyWithSecret> ephemeralApiKeys;
    private ApiKeyWorker apiKeyWorker;

    public ApiKeyResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;

        // Both maps start empty, so every lookup returns null until initializeFromStore has loaded
        // the stored keys.
        apiKeys = new ConcurrentHashMap<>();
        ephemeralApiKeys = new ConcurrentHashMap<>();

        apiKeyWorker = new ApiKeyWorker(schedulerApplication);
    }

    /**
     * Copies every stored key into the map by its id; calling it again overwrites entries that
     * have the same id rather than adding duplicates.
     */
    public void initializeFromStore() {
        LOGGER.info("Initializing API Keys from store");
        List<ApiKeyWithSecret> apiKeys = schedulerApplication.getSchedulerConfigurationDao().getApiKeys();
        for (ApiKeyWithSecret ApiKey : apiKeys) {
            this.apiKeys.put(ApiKey.getId(), ApiKey);
        }
    }

    /**
     * Records the current UTC day as the key's last used day. It is called from
     * authenticateWithApiKey only after the key was found there, so the id is expected to be
     * present in the map.
     */
    public void trackLogin(String id) {
        ApiKeyWithSecret key = apiKeys.get(id);
        // Integer division by 24, 3600 and 1000 turns UTC epoch milliseconds into a whole day
        // number, e.g. 172,800,000 ms becomes day 2. Because only day numbers are compared, a key
        // used many times in one UTC day is persisted, audited and announced only on its first use
        // that day.
        long currentDay = DateTime.now(DateTimeZone.UTC).getMillis() / 24 / 3600 / 1000;
        if (key.getLastUsedDay() != currentDay) {
            key.setLastUsedDay(currentDay);
            schedulerApplication.getSchedulerConfigurationDao().updateApiKey(key);
            // The audit event names the key owner's identifier as the actor and puts N/A where
            // other events record remote addresses, since no request is available here.
            schedulerApplication.getAuditLogDao()
                    .addAuditEvent(new AuditEvent(UidUtils.getRandom(), key.getId(),
                            DateTime.now(DateTimeZone.UTC).getMillis(), key.getUser().getIdentifierName(),
                            EventType.Type.API_KEY_UPDATE_LAST_USED_DAY, "", "N/A"));
            // Resetting the cache makes the next GET listing be rebuilt instead of served from the
            // cached response.
            ResponseCache.getInstance().resetKeyId(CacheKey.API_KEYS, "");
            // trackLogin receives only the key id, so the webhook payload's permissions are
            // computed for a SystemBearerUser.
            ApiKey eventResult = new ApiKey(schedulerApplication.getSecurityPolicyUtil()
                    .setUserPermissions(new SystemBearerUser(), key));
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.API_KEY_UPDATE_LAST_USED_DAY, eventResult);
        }
    }

    /**
     * Retrieves the api key with the given id, returning null if it is not found
     * @param id api key id
     * @return api key if found, null otherwise
     */
    public ApiKeyWithSecret getApiKey(String id) {
        return apiKeys.get(id);
    }

    /**
     * Retrieves the ephemeral api key with the given id, returning null if it is not found
     * @param id ephemeral api key id
     * @return ephemeral api key if found, null otherwise
     */
    public EphemeralApiKeyWithSecret getEphemeralApiKey(String id) {
        return ephemeralApiKeys.get(id);
    }

    /**
     * Retrieves all api keys
     * @return all api keys
     */
    public Collection<ApiKeyWithSecret> getApiKeys() {
        // Returns the map's live values view, so later additions and removals show through to
        // callers that iterate it.
        return apiKeys.values();
    }

    /**
     * Retrieves all ephemeral api keys
     * @return all ephemeral api keys
     */
    public Map<String, EphemeralApiKeyWithSecret> getEphemeralApiKeys() {
        // Returns the backing map itself, not a copy; callers that put or remove entries change
        // which keys authenticateWithEphemeralApiKey accepts.
        return ephemeralApiKeys;
    }

    /**
     * Determines whether the given api key is expired or not
     *
     * @param apiKey api key to check
     * @return true if it is expired, false otherwise
     */
    public boolean isApiKeyExpired(ApiKeyWithSecret apiKey) {
        // Counts whole UTC days since creation and treats the key as expired once that count
        // reaches validityDays. A key created on day 100 with 30 validity days is valid on day 129
        // and expired from day 130; a validity of 0 expires it at once.
        long elapsedDays = DateTime.now(DateTimeZone.UTC).getMillis() / 24 / 3600 / 1000 - apiKey.getCreatedDay();
        if (elapsedDays >= apiKey.getValidityDays()) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes the status of the given api key
     *
     * @param apiKey api key to refresh status
     */
    public void refreshApiKeyStatus(ApiKeyWithSecret apiKey) {
        // Update the status
        apiKey.setStatus(new Status());

        // Checks run in a fixed order and stop at the first failure: expiry (same day formula as
        // isApiKeyExpired), then a null or empty secret, then the API_ADVANCED licence. Only a key
        // that passes all three reaches the OK reset, which is the state authenticateWithApiKey
        // requires.
        long elapsedDays = DateTime.now(DateTimeZone.UTC).getMillis() / 24 / 3600 / 1000 - apiKey.getCreatedDay();
        if (elapsedDays >= apiKey.getValidityDays()) {
            apiKey.getStatus().setError(iu.getString("ApiKey.Error.Expired"));
            return;
        }

        if (apiKey.getSecret() == null || apiKey.getSecret().length() == 0) {
            apiKey.getStatus().setError(iu.getString("ApiKey.Error.InvalidSecret"));
            return;
        }

        try {
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.API_ADVANCED);
        } catch (LicenceValidationException e) {
            // The licence exception's localized message is itself used as the key for looking up
            // the status text.
            apiKey.getStatus().setError(iu.getString(e.getLocalizedMessage()));
            return;
        }

        // Replaces the fresh status with an OK state and an empty message. getApiKeys and
        // addApiKey also call this method, so listed keys show expired or unlicensed states as
        // well.
        apiKey.getStatus().resetOkMessage("");
    }

    /**
     * Attempts to authenticate using the (id, secret) pair from an api key
     *
     * @param keyId api key id
     * @param keySecret api key secret
     * @return valid user from api key, null if key is invalid
     */
    public BearerUser authenticateWithApiKey(String keyId, String keySecret) {
        // Returns null for an unknown id, a secret that does not match, or a status other than OK
        // after the refresh. Only a matching secret triggers the refresh, and only an OK status
        // calls trackLogin.
        ApiKeyWithSecret key = getApiKey(keyId);

        if (key != null && keySecret.equals(key.getSecret())) {
            refreshApiKeyStatus(key);

            if (key.getStatus().getCode().equals(State.OK)) {
                trackLogin(keyId);
                OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(key.getUserId());
                // When the security store has no offline user for the key's owner, a new
                // OfflineUser is built from the key, with the key's identifier as both its main
                // and its only identifier.
                if (offlineUser == null) {
                    offlineUser = new OfflineUser();
                    offlineUser.setId(key.getUserId());
                    offlineUser.setMainIdentifier(key.getUser());

                    Set<Identifier> identifiers = new HashSet<>();
                    identifiers.add(key.getUser());
                    offlineUser.setIdentifiers(identifiers);
                }

                return new OfflineBearerUser(offlineUser);
            }
        }

        return null;
    }

    /**
     * Attempts to authenticate using the (id, secret) pair from an ephemeral api key
     *
     * @param keyId ephemeral api key id
     * @param keySecret ephemeral api key secret
     * @return valid user from api key, null if key is invalid
     */
    public BearerUser authenticateWithEphemeralApiKey(String keyId, String keySecret) {
        // Ephemeral keys skip refreshApiKeyStatus and trackLogin; validity is decided by the key's
        // own isValid, and the offline user is taken from the security store unchanged.
        EphemeralApiKeyWithSecret key = getEphemeralApiKey(keyId);

        if (key != null && keySecret.equals(key.getSecret()) && key.isValid()) {
            OfflineUser offlineUser = schedulerApplication.getSecurityDao().getOfflineUser(key.getUserId());
            return new OfflineBearerUser(offlineUser);
        }

        return null;
    }

    @Operation(tags = "Security",
            operationId = "GetApiKeys",
            summary = "Get API Keys",
            description = "Get full information of all API Keys",
            responses = {
                @ApiResponse(description = "The list of API Keys",
                        content = @Content(array = @ArraySchema(schema = @Schema(implementation = ApiKey.class))))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getApiKeys(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(hidden = true) @Context HttpServletRequest request) {
        // The licence check runs before the cache lookup, so a failed check stops the request even
        // when a cached listing exists.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // The cached response is looked up by the API_KEYS last-modified value plus the caller's
        // short session id, because the visible list depends on each user's VIEW permission. A
        // CacheException means no reusable response exists, so the list is rebuilt.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.API_KEYS, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<ApiKey> allowedApiKeys = new ArrayList<>();
            for (ApiKeyWithSecret ApiKey : getApiKeys()) {
                // Permissions are computed for the requesting user; only keys that grant VIEW are
                // returned, converted to the ApiKey model and then sorted by name.
                ApiKeyWithSecret result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, ApiKey);

                refreshApiKeyStatus(result);

                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedApiKeys.add(new ApiKey(result));
                }
            }

            SortingUtils.sortList(allowedApiKeys, ApiKey::getName);

            // The ETag joins the last-modified value and the session id, e.g. 12345-ab, matching
            // the pair used for the cache lookup above.
            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedApiKeys)
                    .build();
        }
    }

    @Operation(tags = "Security",
            operationId = "AddApiKey",
            summary = "Add API Key",
            description = "Add a new API Key",
            responses = {
                @ApiResponse(description = "The API key that was added",
                        content = @Content(schema = @Schema(implementation = ApiKeyWithSecret.class)))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addApiKey(@Parameter(hidden = true) @Auth BearerUser user,
                              @Parameter(hidden = true) @Context HttpServletRequest request,
                              @Parameter(description = "The API Key to add") ApiKeySubmission apiKeySubmission) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Creating a key is allowed when the user holds MODIFY on either built-in scope, all API
        // keys or API keys, since no key exists yet whose own permissions could be checked.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));

        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), apiKeySubmission);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Strings in the submission are trimmed first. The id and secret are generated on the
        // server and the owner comes from the authenticated user, so only the name and validity
        // days come from the request body.
        FormattingUtils.trimAllStrings(apiKeySubmission);
        ApiKeyWithSecret apiKey = new ApiKeyWithSecret();
        apiKey.setName(apiKeySubmission.getName());
        apiKey.setValidityDays(apiKeySubmission.getValidityDays());
        apiKey.setId(UidUtils.getRandom());
        apiKey.setSecret(SecurityUtils.getSecureRandomSecret());
        apiKey.setUser(user.getIdentifier());
        apiKey.setUserId(user.getId());
        // The creation day uses the same whole UTC day number as isApiKeyExpired, so validity is
        // counted from this day.
        apiKey.setCreatedDay(DateTime.now(DateTimeZone.UTC).getMillis() / 24 / 3600 / 1000);

        //Persist and keep in memory
        schedulerApplication.getSchedulerConfigurationDao().addApiKey(apiKey);
        // The store is written before the map, so if the store write throws, the key is not put
        // into memory either.
        apiKeys.put(apiKey.getId(), apiKey);

        //Trigger webhook event
        ApiKey eventResult = new ApiKey(schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, apiKey));
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.API_KEY_ADDED, eventResult, user.getName());

        // Resetting the cache makes the next listing include the new key.
        ResponseCache.getInstance().resetKeyId(CacheKey.API_KEYS, "");

        // The response entity is the stored ApiKeyWithSecret, with permissions for the creator and
        // a freshly computed status.
        ApiKeyWithSecret result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, apiKey);
        refreshApiKeyStatus(result);

        // Add an audit event with details
        StringBuilder details = new StringBuilder();
        // The first length check always sees an empty builder, so no newline comes before the
        // name. With name ci and 30 days the details hold two lines; with no name they hold only
        // the validity line.
        if (result.getName() != null) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("ApiKey.Details.Name", result.getName()));
        }
        if (details.length() > 0) details.append("\n");
        details.append(iu.getFormattedString("ApiKey.Details.Validity", result.getValidityDays()));

        // Unlike trackLogin, this audit event names the requesting user and records the caller's
        // remote addresses.
        schedulerApplication.getAuditLogDao()
                .addAuditEvent(new AuditEvent(UidUtils.getRandom(), result.getId(),
                        DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
                        EventType.Type.API_KEY_ADDED, details.toString(), ResourceUtils.getRemoteIpAddresses(request)));

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Adds an ephemeral api key associated to the given user
     *
     * @param user current user
     * @return ephemeral api key
     */
    public EphemeralApiKeyWithSecret addEphemeralApiKey(BearerUser user) {
        // Ephemeral keys take their validity duration from configuration and store a creation time
        // in milliseconds, unlike the whole day counts of stored keys; the name embeds the current
        // millisecond count.
        EphemeralApiKeyWithSecret apiKey = new EphemeralApiKeyWithSecret();
        apiKey.setName("Ephemeral " + DateTime.now().getMillis());
        apiKey.setValidityDuration(schedulerApplication.getConfiguration().getEphemeralApiKeysValidity());
        apiKey.setId(UidUtils.getRandom());
        apiKey.setSecret(SecurityUtils.getSecureRandomSecret());
        apiKey.setUser(user.getIdentifier());
        apiKey.setUserId(user.getId());
        apiKey.setCreatedDate(DateTime.now(DateTimeZone.UTC).getMillis());

        //Only keep in memory
        ephemeralApiKeys.put(apiKey.getId(), apiKey);

        // No audit event, webhook or cache reset happens for ephemeral keys, and the object
        // returned is the same instance that is held in the map.
        return apiKey;
    }
    
    @Operation(tags = "Security", 
            operationId = "DeleteApiKey",
            summary = "Delete API Key",
            description = "Delete the API Key with the specified ID",
            responses = {
                @ApiResponse(description = "The deletion status", content = @Content(
                        schema = @Schema(implementation = ResponseStatus.class))),
                @ApiResponse(responseCode = "404", description = "Cannot find API Key with the specified ID")
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{apiKeyId}")
    @DELETE
    public Response deleteApiKey(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(description = "The ID of the API key to delete") @PathParam("apiKeyId") String apiKeyId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // An unknown id gives 404 with the id passed as the apiKeyId message parameter. A known id
        // is then checked for MODIFY on that specific key, not on the built-in scopes used when
        // adding.
        ApiKeyWithSecret originalApiKey = getApiKey(apiKeyId);
        if (originalApiKey == null) {
            return ExceptionUtils.toResponse("cannotFindApiKey", new HashMap<String, String>(){{
                put("apiKeyId", apiKeyId);
            }}, Response.Status.NOT_FOUND);
        }

        Set<Permission> smtpServerPermissions = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, originalApiKey).getUserPermissions();

        if (!smtpServerPermissions.contains(Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), apiKeyId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The store is written before the map, as in addApiKey. originalApiKey is still held after
        // removal, so the webhook payload can describe the deleted key.
        schedulerApplication.getSchedulerConfigurationDao().deleteApiKey(apiKeyId);
        apiKeys.remove(apiKeyId);

        //Trigger webhook event
        ApiKey eventResult = new ApiKey(schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, originalApiKey));
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.API_KEY_DELETED, eventResult, user.getName());

        schedulerApplication.getAuditLogDao()
                .addAuditEvent(new AuditEvent(UidUtils.getRandom(), apiKeyId,
                        DateTime.now(DateTimeZone.UTC).getMillis(),
                        user.getName(), EventType.Type.API_KEY_DELETED, "",
                        ResourceUtils.getRemoteIpAddresses(request)));

        // The reset drops the deleted key from the next listing; the OK response carries no body.
        ResponseCache.getInstance().resetKeyId(CacheKey.API_KEYS, "");

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }
}

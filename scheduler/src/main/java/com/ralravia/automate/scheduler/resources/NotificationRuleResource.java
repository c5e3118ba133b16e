/*
 * Serves the REST endpoints that list, add, update, test and delete email and webhook notification
 * rules, and keeps them in an in-memory map that mirrors the scheduler's configuration store.
 * initializeNotificationRulesFromStore fills that map, and migrateDeprecatedEmailNotificationRules
 * rewrites old email rules in the store so that they point at SmtpService entries. The add, update
 * and delete paths check MODIFY permission through the security policy, persist through the
 * configuration DAO, keep the map in step, fire a webhook event, reset the NOTIFICATION_RULES
 * cache key and call resetVersion. The list endpoints serve from ResponseCache when they can, and
 * otherwise build a permission-filtered list sorted by name.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.SmtpServiceSession;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.notificationrule.DeprecatedEmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRuleSubmission;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.RuleType;
import com.ralravia.automate.utils.models.api.notificationrule.WebhookNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.WebhookNotificationRuleSubmission;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.resources.Versionable;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource rooted at the notification rules path. JSON is the default media type for both
 * requests and responses, and the email and webhook variants branch off as /email and /webhook
 * sub-paths.
 */
@Path("/v1/scheduler/resources/notificationRules")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class NotificationRuleResource extends Versionable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotificationRuleResource.class);

    // Localized strings come from the SchedulerText bundle. They are used for migrated service
    // names, "tested by" labels and the status messages written onto rules.
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    // Gives access to the DAO, the security policy, licensing, the notifications handler, the
    // webhook worker and the execution profile resource. Every endpoint goes through it.
    private final SchedulerApplication schedulerApplication;

    // Rules keyed by their id. A LinkedHashMap keeps insertion order, so iteration follows load
    // order and then add order. The whole map is replaced by initializeNotificationRulesFromStore,
    // which is why the field is not final.
    private Map<String, NotificationRule> notificationRules;

    // Starts with an empty map, so the resource serves no rules until
    // initializeNotificationRulesFromStore is called.
    public NotificationRuleResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.notificationRules = new LinkedHashMap<String, NotificationRule>();
        // Marks a fresh version for Versionable. Every later change to the map is followed by the
        // same call.
        resetVersion();
    }

    // Plain map lookup. It returns null when no rule has this id.
    public NotificationRule getNotificationRule(String id) {
        return this.notificationRules.get(id);
    }

    // Rebuilds the map from the DAO's stored rules and discards whatever was held before.
    public void initializeNotificationRulesFromStore() {
        LOGGER.info("Initializing Notification Rules from store");
        List<NotificationRule> notificationRules = schedulerApplication.getSchedulerConfigurationDao()
                .getNotificationRules();
        // A new map is built instead of clearing the old one. If the DAO call above throws, the
        // previous map stays in place.
        this.notificationRules = new LinkedHashMap<>();
        for (NotificationRule notificationRule : notificationRules) {
            // Null entries from the store are skipped, so the map never holds a null value.
            if (notificationRule != null) {
                this.notificationRules.put(notificationRule.getId(), notificationRule);
                // Clears any status left on the loaded rule, so a freshly loaded rule starts with
                // no ok or error message.
                notificationRule.getStatus().reset();
            }
        }
        // Called once after the whole load rather than once per rule.
        resetVersion();
    }

    // Converts each stored DeprecatedEmailNotificationRule, which carries its own SMTP settings,
    // into an EmailNotificationRule that refers to an SmtpService by id. It creates and stores
    // those services, plus a credential when the old rule used authentication. The result is
    // written only to the store; this method does not touch the in-memory map.
    @SuppressWarnings("deprecation")
    public void migrateDeprecatedEmailNotificationRules() {
        List<com.ralravia.automate.utils.models.api.notificationrule.DeprecatedEmailNotificationRule> deprecatedNotificationRules = 
            schedulerApplication.getSchedulerConfigurationDao().getDeprecatedEmailNotificationRules();
        // Drops null entries so the loop below can call getters without checks. This also lets an
        // all-null list take the empty branch and log nothing.
        deprecatedNotificationRules.removeIf(Objects::isNull);
        if (!deprecatedNotificationRules.isEmpty()) {
            LOGGER.info("Migrating deprecated Email Notification Rules to use SMTP Service");
            // Maps an SMTP settings key to the service already created during this run, so rules
            // with identical settings share one service. The map lives only for this call, so
            // services are not reused across separate runs.
            Map<String, SmtpService> addedSmtpServices = new HashMap<>();
            deprecatedNotificationRules.forEach(deprecatedRule -> {
                try {
                    // The key is the plain string concatenation of server, port, authentication
                    // flag, username and password. For example, "mailhost", 25, true, "ops" and
                    // "x" give "mailhost25trueopsx". A null part is written as the text "null".
                    String smtpServiceKey = deprecatedRule.getSmtpServer() + deprecatedRule.getSmtpPort()
                            + deprecatedRule.getSmtpAuthentication() + deprecatedRule.getSmtpUsername()
                            + deprecatedRule.getSmtpPassword();
                    // A hit means an earlier rule in this run had the same settings; the service
                    // creation below is skipped and that service's id is reused.
                    SmtpService smtpService = addedSmtpServices.get(smtpServiceKey);
                    if (smtpService == null) {
                        smtpService = new SmtpService();
                        smtpService.setId(UUID.randomUUID().toString());
                        // The name and description come from the first deprecated rule that needed
                        // this service.
                        smtpService.setName(iu.getFormattedString("NotificationRule.MigratedSmtpServiceName", deprecatedRule.getName()));
                        smtpService.setDescription(iu.getFormattedString("NotificationRule.MigratedSmtpServiceDescription", deprecatedRule.getName()));
                        smtpService.setEnabled(true);
                        smtpService.setHost(deprecatedRule.getSmtpServer());
                        smtpService.setPort(deprecatedRule.getSmtpPort());
                        smtpService.setFrom(deprecatedRule.getFrom());
                        smtpService.setTls(deprecatedRule.getTls());
                        // Retry interval and maximum attempts are not carried by the deprecated
                        // rule, so the scheduler configuration supplies them.
                        smtpService.setEmailRetryInterval(schedulerApplication.getConfiguration().getSmtpServiceEmailRetryInterval());
                        smtpService.setEmailMaxAttempts(schedulerApplication.getConfiguration().getSmtpServiceEmailMaxAttempts());
                        // Service scope with availableByDefault false. The credential below is
                        // likewise created with service scope and the system user id.
                        smtpService.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
                        smtpService.setAvailableByDefault(false);
                        // Boolean.TRUE.equals treats a null authentication flag the same as false,
                        // so such rules get authentication method NONE and no credential.
                        if (Boolean.TRUE.equals(deprecatedRule.getSmtpAuthentication())) {
                            smtpService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
                            SmtpUserCredential userCredential = new SmtpUserCredential();
                            userCredential.setThirdPartyServiceId(smtpService.getId());
                            // The credential belongs to the system user rather than to any real
                            // user, and it is linked to the service through the new service id.
                            userCredential.setUserId(SmtpServiceSession.SYSTEM_USER_ID);
                            userCredential.setAuthenticationScope(ThirdPartyAuthenticationScope.SERVICE);
                            userCredential.setUsername(deprecatedRule.getSmtpUsername());
                            userCredential.setPassword(deprecatedRule.getSmtpPassword());
                            // The credential is stored before the service itself.
                            schedulerApplication.getSchedulerConfigurationDao().addThirdPartyUserCredential(userCredential);
                        } else {
                            smtpService.setAuthenticationMethod(ThirdPartyAuthenticationMethod.NONE);
                        }
                        // The service is stored only after its credential, and it is remembered
                        // under its key only after both stores succeed.
                        schedulerApplication.getSchedulerConfigurationDao().addThirdPartyService(smtpService);
                        addedSmtpServices.put(smtpServiceKey, smtpService);
                    }

                    // Converts the deprecated object into an EmailNotificationRule by serializing
                    // it to JSON and reading it back as the new class. The id stays the same, so
                    // the update call below replaces the stored rule in place.
                    EmailNotificationRule updatedRule = SerializationUtils.fromJson(
                            SerializationUtils.toJson(deprecatedRule), 
                            EmailNotificationRule.class);
                    // The converted rule refers to the shared SMTP service instead of holding
                    // server settings itself.
                    updatedRule.setSmtpServiceId(smtpService.getId());
                    schedulerApplication.getSchedulerConfigurationDao().updateNotificationRule(updatedRule);
                    LOGGER.info("Migrated deprecated Email Notification Rule: " + deprecatedRule.getName()
                            + " (" + deprecatedRule.getId() + ")");
                } catch (Exception e) {
                    // A failure is logged with the rule's name and id, and the loop moves on to
                    // the next rule. A service and credential stored before the failure stay
                    // stored.
                    LOGGER.error("Error migrating deprecated Email Notification Rule: " + deprecatedRule.getName()
                            + " (" + deprecatedRule.getId() + ")");
                }
            });
        }
   }

    // Returns the map's live values view, in map order, with no permission filtering. Later
    // changes to the map show through it.
    public Collection<NotificationRule> getNotificationRules() {
        return notificationRules.values();
    }

    // Lists every rule the caller may VIEW, of both types, sorted by name. When the cached
    // response cannot be used, the list is rebuilt. For a webhook rule the caller may neither
    // MODIFY nor VIEW_SENSITIVE, the URL path and parameters are anonymized rather than removed.
    @Operation(tags = "Resources",
            operationId = "GetNotificationRules",
            summary = "Get Notification Rules",
            description = "Get full information of all notification rules",
            responses = {
                    @ApiResponse(
                            description = "The list of notification rules",
                            content = @Content(
                                    array = @ArraySchema(schema = @Schema(implementation = NotificationRule.class))
                            )
                    )
            }
    )
    @GET
    public Response getNotificationRules(@Auth @Parameter(hidden = true) BearerUser user,
                                         @Context @Parameter(hidden = true) HttpServletRequest request) {

        // The licence is asserted before any cache or map access; the other endpoints start the
        // same way.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The last-modified stamp of the NOTIFICATION_RULES cache key, with an empty sub-key. Each
        // write endpoint resets this key through resetKeyId.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTIFICATION_RULES, "");
        try {
            // ResponseCache signals with a CacheException when it will not serve this request from
            // cache. Only then is the list below computed.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<NotificationRule> allowedNotificationRules = new ArrayList<>();
            for (NotificationRule notificationRule : notificationRules.values()) {
                // Annotates the rule with the caller's permissions. The result, not the raw map
                // entry, is tested and returned.
                NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
                // Rules without VIEW are left out altogether, so the response carries no trace of
                // them.
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    // The webhook URL is masked with anonymizeUrlPathAndParams, unlike the
                    // /webhook list, which sets the URL to null.
                    if (result instanceof WebhookNotificationRule
                            && !result.getUserPermissions().contains(Permission.MODIFY)
                            && !result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
                        String url = ((WebhookNotificationRule) result).getUrl();
                        ((WebhookNotificationRule) result).setUrl(FormattingUtils.anonymizeUrlPathAndParams(url));
                    }
                    allowedNotificationRules.add(result);
                }
            }
            // Sorted by rule name, so the response order does not depend on the map's insertion
            // order.
            SortingUtils.sortList(allowedNotificationRules, NotificationRule::getName);
            // The ETag joins the cache stamp and the caller's short session id with a dash. For
            // example, stamp 42 and session "ab" give "42-ab", so a tag only matches for the same
            // session and the same rule state.
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedNotificationRules)
                    .build();
        }
    }

    // Same flow as the full list, filtered to EmailNotificationRule instances the caller may VIEW.
    // No field is masked here.
    @Operation(tags = "Resources",
            operationId = "GetEmailNotificationRules",
            summary = "Get Email Notification Rules",
            description = "Get full information of all email notification rules",
            responses = {
                    @ApiResponse(
                            description = "The list of email notification rules",
                            content = @Content(
                                    array = @ArraySchema(schema = @Schema(implementation = EmailNotificationRule.class))
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/email")
    @GET
    public Response getEmailNotificationRules(@Auth @Parameter(hidden = true) BearerUser user,
                                              @Context @Parameter(hidden = true) HttpServletRequest request) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTIFICATION_RULES, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<EmailNotificationRule> allowedNotificationRules = new ArrayList<>();
            for (NotificationRule notificationRule : notificationRules.values()) {
                NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
                // Both the VIEW permission and the instanceof test must pass, so webhook rules
                // never appear in this list.
                if (result.getUserPermissions().contains(Permission.VIEW) && result instanceof EmailNotificationRule) {
                    allowedNotificationRules.add((EmailNotificationRule) result);
                }
            }
            SortingUtils.sortList(allowedNotificationRules, NotificationRule::getName);
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedNotificationRules)
                    .build();
        }
    }

    // Same flow as the full list, filtered to WebhookNotificationRule instances the caller may
    // VIEW. Here the URL is blanked to null instead of being anonymized.
    @Operation(tags = "Resources",
            operationId = "GetWebhookNotificationRules",
            summary = "Get Webhook Notification Rules",
            description = "Get full information of all webhook notification rules",
            responses = {
                    @ApiResponse(
                            description = "The list of webhook notification rules",
                            content = @Content(
                                    array = @ArraySchema(schema = @Schema(implementation = WebhookNotificationRule.class))
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/webhook")
    @GET
    public Response getWebhookNotificationRules(@Auth @Parameter(hidden = true) BearerUser user,
                                                @Context @Parameter(hidden = true) HttpServletRequest request) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTIFICATION_RULES, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<WebhookNotificationRule> allowedNotificationRules = new ArrayList<>();
            for (NotificationRule notificationRule : notificationRules.values()) {
                NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
                // The cast that follows is guarded by this instanceof test.
                if (result.getUserPermissions().contains(Permission.VIEW) && result instanceof WebhookNotificationRule) {
                    WebhookNotificationRule webhookNotificationRule = (WebhookNotificationRule) result;
                    // Hide the URL from users who may neither modify nor view sensitive data
                    if (!result.getUserPermissions().contains(Permission.MODIFY)
                            && !result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
                        webhookNotificationRule.setUrl(null);
                    }
                    allowedNotificationRules.add(webhookNotificationRule);
                }
            }
            // Sorted by name like the other lists.
            SortingUtils.sortList(allowedNotificationRules, NotificationRule::getName);
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedNotificationRules)
                    .build();
        }
    }

    // Adds an email rule. The rule type is forced to EMAIL_SMTP whatever the body says, and the
    // rest of the work is done by addNotificationRule.
    @Operation(tags = "Resources",
            operationId = "AddEmailNotificationRule",
            summary = "Add Email Notification Rule",
            description = "Add a new email notification rule",
            responses = {
                    @ApiResponse(
                            description = "The notification rule that was added",
                            content = @Content(schema = @Schema(implementation = EmailNotificationRule.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "A notification rule with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/email")
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response addEmailNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                             @Parameter(
                                                     description = "The notification rule to add",
                                                     schema = @Schema(implementation = EmailNotificationRuleSubmission.class)
                                             ) EmailNotificationRule notificationRuleModel) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Setting the type from the endpoint means the stored type always matches the path the
        // rule was added through.
        notificationRuleModel.setRuleType(RuleType.EMAIL_SMTP);
        // The cache key is reset before delegating, so list responses cached before this request
        // are not served again, even if the add is then refused.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
        return addNotificationRule(user, notificationRuleModel);
    }

    // Adds a webhook rule. The rule type is forced to WEBHOOK, and the rest of the work is done by
    // addNotificationRule.
    @Operation(tags = "Resources",
            operationId = "AddWebhookNotificationRule",
            summary = "Add Webhook Notification Rule",
            description = "Add a new webhook notification rule",
            responses = {
                    @ApiResponse(
                            description = "The notification rule that was added",
                            content = @Content(schema = @Schema(implementation = WebhookNotificationRule.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "A notification rule with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/webhook")
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    public Response addWebhookNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                               @Parameter(
                                                       description = "The notification rule to add",
                                                       schema = @Schema(implementation = WebhookNotificationRuleSubmission.class)
                                               ) WebhookNotificationRule notificationRuleModel) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The type is fixed from the endpoint, just as the email variant fixes EMAIL_SMTP.
        notificationRuleModel.setRuleType(RuleType.WEBHOOK);
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
        return addNotificationRule(user, notificationRuleModel);
    }

    // Shared add logic. It checks MODIFY on the built-in scopes, assigns a new id, applies
    // defaults, trims strings, and requires a non-blank name that no existing rule already has. It
    // then persists, maps, fires the ADDED event and returns the rule annotated with the caller's
    // permissions. This method does not check the licence itself; the endpoints do that before
    // calling it.
    public Response addNotificationRule(BearerUser user, NotificationRule notificationRule) {
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Only built-in scope identifiers are checked, since the new rule has no id yet to scope a
        // policy to.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), notificationRule);
            // Refused adds return 403 and change neither the store nor the map.
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Any id sent by the client is overwritten, so a client cannot choose or collide with an
        // existing id.
        notificationRule.setId(UidUtils.getRandom());
        // Defaults are applied before trimming and before validation, so the checks below see the
        // final values.
        notificationRule.setDefaults();
        FormattingUtils.trimAllStrings(notificationRule);
        // After trimming, a name made only of whitespace is empty, so it is refused with 400 here
        // just like a missing name.
        if (notificationRule.getName() == null || notificationRule.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("errorAddingNotificationRule", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }
        // The duplicate check is a case-sensitive String.equals on trimmed names, so "Ops" and
        // "ops" can both exist.
        for (NotificationRule existingNotificationRule : notificationRules.values()) {
            if (existingNotificationRule.getName().equals(notificationRule.getName())) {
                return ExceptionUtils.toResponse("notificationRuleNameExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
            }
        }
        
        // Add notification rule 
        schedulerApplication.getSchedulerConfigurationDao().addNotificationRule(notificationRule);
        // The rule goes into the map only after the DAO add returns. If the store throws, the map
        // is not changed.
        notificationRules.put(notificationRule.getId(), notificationRule);

        // trigger event
        NotificationRule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
        // The ADDED event carries the permission-annotated rule and the acting user's name.
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NOTIFICATION_RULE_ADDED, eventResult, user.getName());

        // Set user permissions for response only
        NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
        // The version is reset only on success; both early error returns leave it alone.
        resetVersion();
        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    // Partial update of an email rule through updateNotificationRule. The body's type is not
    // forced here; the stored rule's type picks the branch there. A body of the wrong class for
    // that type ends in an IllegalArgumentException.
    @Operation(tags = "Resources",
            operationId = "UpdateEmailNotificationRule",
            summary = "Update Email Notification Rule",
            description = "Update the email notification rule with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated notification rule",
                            content = @Content(schema = @Schema(implementation = EmailNotificationRule.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/email/{notificationRuleId}")
    @PUT
    public Response updateEmailNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                                @Parameter(description = "The ID of the notification rule to update") @PathParam("notificationRuleId") String notificationRuleId,
                                                @Parameter(
                                                description = "The information to update the notification rule with", 
                                                schema = @Schema(implementation = EmailNotificationRuleSubmission.class)
                                            ) EmailNotificationRule notificationRule) {
        
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // Reset before delegating; updateNotificationRule resets the same key again after a
        // successful update.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
        
        return updateNotificationRule(user, notificationRuleId, notificationRule);
    }

    // Partial update of a webhook rule through updateNotificationRule, with the same type rules as
    // the email variant.
    @Operation(tags = "Resources",
            operationId = "UpdateWebhookNotificationRule",
            summary = "Update Webhook Notification Rule",
            description = "Update the Webhook Notification Rule with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated notification rule",
                            content = @Content(schema = @Schema(implementation = WebhookNotificationRule.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/webhook/{notificationRuleId}")
    @PUT
    public Response updateWebhookNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                                @Parameter(description = "The ID of the notification rule to update") @PathParam("notificationRuleId") String notificationRuleId,
                                                @Parameter(
                                                description = "The information to update the notification rule with", 
                                                schema = @Schema(implementation = WebhookNotificationRuleSubmission.class)
                                            ) WebhookNotificationRule notificationRule) {
        
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);                                                
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");

        // The path id, not any id in the body, selects which rule is updated.
        return updateNotificationRule(user, notificationRuleId, notificationRule);
    }

    // Sends a test notification for a stored rule and records the outcome on that rule's status.
    // Returns 200 with either a plain or a message-bearing translation status, or 400 when sending
    // throws.
    @Operation(tags = "Resources",
            operationId = "TestNotificationRule",
            summary = "Test Notification Rule",
            description = "Trigger the notification rule with the specified ID with test data",
            responses = {
                    @ApiResponse(
                            description = "The trigger response",
                            content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{notificationRuleId}/test")
    @PUT
    public Response testNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                         @Parameter(description = "The ID of the notification rule to test") @PathParam("notificationRuleId") String notificationRuleId) {
        
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check user permissions
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
        // Unlike the add check, this set also includes the rule's own id, so a policy scoped to
        // this single rule can grant the test.
        resourceIdentifiers.add(new Identifier(IdentifierType.NOTIFICATION_RULE_ID, notificationRuleId));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), notificationRuleId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Check that the notification rule exists
        NotificationRule originalNotificationRule =  notificationRules.get(notificationRuleId);
        // An unknown id gives 400, not 404.
        if (originalNotificationRule == null) {
            return ExceptionUtils.toResponse("invalidNotificationRuleId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }
        // Reset here because the status change below alters what the list endpoints would return.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");

        // Test the notification rule
        try {
            // Insertion order is kept, so the "tested by" entry keeps its position in the
            // properties passed to the handler.
            LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
            // The label is localized through the bundle, and the value is the acting user's name.
            notificationProperties.put(iu.getString("JobResource.ModificationLabel.TestedBy"), user.getName());
            String response = schedulerApplication.getNotificationsHandler().testNotificationRule(originalNotificationRule, notificationProperties, user.getName());
            // On success the stored rule's status is overwritten with the localized "notification
            // sent" message.
            originalNotificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));

            // A non-empty handler response is passed back under the "message" key. An empty one
            // gives the plain "notificationSent" status.
            if (response.length() > 0) {
                HashMap<String, String> messages = new HashMap<>();
                messages.put("message", response);
                return Response
                        .status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("notificationSentWithMessage", messages))
                        .build();
            } else {
                return Response
                        .status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("notificationSent"))
                        .build();
            }
        } catch (Exception e) {
            // On failure the error, with the exception's printable message, is stored on the
            // rule's status so later list calls show it.
            originalNotificationRule.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
            LOGGER.error("Cannot send test notification", e);
            // Handler failures are reported as 400 rather than 500.
            return ExceptionUtils.toResponse("cannotSendNotification", e, Response.Status.BAD_REQUEST);
        }

    }

    // Tests an email rule from the request body without saving it. If the body carries the id of a
    // stored email rule, that stored rule's status is updated with the outcome, although the
    // notification itself is built from the body.
    @Operation(tags = "Resources",
            operationId = "TestDraftEmailNotificationRule",
            summary = "Test Draft Email Notification Rule",
            description = "Trigger the specified draft notification rule with test data",
            responses = {
                    @ApiResponse(
                            description = "The trigger response",
                            content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/email/test")
    @POST
    public Response testEmailNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                              @Parameter(
                                                    description = "The notification rule to test",
                                                    schema = @Schema(implementation = EmailNotificationRuleSubmission.class)
                                                ) EmailNotificationRule notificationRule) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check user permissions
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            // The denied case uses buildForbiddenResponse here, while the other endpoints log and
            // call toResponse separately.
            return ExceptionUtils.buildForbiddenResponse(user.toString(), notificationRule);
        }

        // Stays null when the body has no id, when the id is unknown, or when the stored rule is
        // not an email rule. In each of those cases no stored status is touched.
        EmailNotificationRule originalEmailNotificationRule = null;
        if (notificationRule.getId() != null) {
            NotificationRule originalNotificationRule = notificationRules.get(notificationRule.getId());
            if (originalNotificationRule instanceof EmailNotificationRule) {
                originalEmailNotificationRule = (EmailNotificationRule) originalNotificationRule;
            }
        }
        // Test the notification rule
        try {
            LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
            notificationProperties.put(iu.getString("JobResource.ModificationLabel.TestedBy"), user.getName());
            // The draft from the body is sent, not the stored rule, so unsaved edits can be tried
            // out.
            String response = schedulerApplication.getNotificationsHandler().testNotificationRule(notificationRule, notificationProperties, user.getName());
            if (originalEmailNotificationRule != null) {
                originalEmailNotificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
            }

            // isEmpty and length() > 0 used elsewhere are the same test.
            if (!response.isEmpty()) {
                HashMap<String, String> messages = new HashMap<>();
                messages.put("message", response);
                return Response
                        .status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("notificationSentWithMessage", messages))
                        .build();
            } else {
                return Response
                        .status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("notificationSent"))
                        .build();
            }
        } catch (Exception e) {
            // A failed test records the error only on the matching stored email rule, if one was
            // found.
            if (originalEmailNotificationRule != null) {
                originalEmailNotificationRule.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
            }
            LOGGER.error("Cannot send test notification", e);
            return ExceptionUtils.toResponse("cannotSendNotification", e, Response.Status.BAD_REQUEST);
        }
    }

    // Tests a webhook rule from the request body without saving it. If the body carries an id of a
    // stored rule, that rule's status records the outcome.
    @Operation(tags = "Resources",
            operationId = "TestDraftWebhookNotificationRule",
            summary = "Test Draft Webhook Notification Rule",
            description = "Trigger the specified draft notification rule with test data",
            responses = {
                    @ApiResponse(
                            description = "The trigger response",
                            content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/webhook/test")
    @POST
    public Response testWebhookNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                                @Parameter(
                                                        description = "The notification rule to test",
                                                        schema = @Schema(implementation = WebhookNotificationRuleSubmission.class)
                                                ) WebhookNotificationRule notificationRule) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check user permissions
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), notificationRule);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Null unless the body has an id; an unknown id also leaves it null through the map
        // lookup.
        WebhookNotificationRule originalWebhookNotificationRuleModel = null;
        if (notificationRule.getId() != null) {
            originalWebhookNotificationRuleModel = (WebhookNotificationRule) notificationRules.get(notificationRule.getId());
        }

        // Test the notification rule
        try {
            LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
            notificationProperties.put(iu.getString("JobResource.ModificationLabel.TestedBy"), user.getName());
            // Like the email draft test, the body is sent rather than the stored rule.
            String response = schedulerApplication.getNotificationsHandler().testNotificationRule( notificationRule, notificationProperties, user.getName());

            // Only a stored rule found by id gets its status updated.
            if (originalWebhookNotificationRuleModel != null) {
                originalWebhookNotificationRuleModel.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
            }

            if (response.length() > 0) {
                HashMap<String, String> messages = new HashMap<>();
                messages.put("message", response);
                return Response
                        .status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("notificationSentWithMessage", messages))
                        .build();
            } else {
                return Response
                        .status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("notificationSent"))
                        .build();
            }
        } catch (Exception e) {
            // As in the email draft test, the error is recorded only on the stored rule, if one
            // was found.
            if (originalWebhookNotificationRuleModel != null) {
                originalWebhookNotificationRuleModel.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
            }
            LOGGER.error("Cannot send test notification", e);
            return ExceptionUtils.toResponse("cannotSendNotification", e, Response.Status.BAD_REQUEST);
        }
    }

    // Shared partial-update logic. Fields left null in the body keep their stored values, and
    // non-null fields overwrite the stored rule in place. The stored rule's type chooses which
    // type-specific fields are copied. It then persists, fires the MODIFIED event and returns the
    // annotated rule.
    public Response updateNotificationRule(BearerUser user, String notificationRuleId, NotificationRule notificationRule) {
        // check that the modifying user has permission to modify the notification rule
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
        // Includes the rule's own id, so a policy scoped to this rule alone can allow the update.
        resourceIdentifiers.add(new Identifier(IdentifierType.NOTIFICATION_RULE_ID, notificationRuleId));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), notificationRule);
            // This and the next error use the toResponse overload without a message map.
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The update is applied to this stored object itself, so the map does not need a put
        // afterwards.
        NotificationRule originalNotificationRule = notificationRules.get(notificationRuleId);
        if (originalNotificationRule == null) {
            return ExceptionUtils.toResponse("invalidNotificationRuleId", Response.Status.BAD_REQUEST);
        }

        // Strings are trimmed before the name comparison, so a name differing from another rule's
        // only by surrounding spaces counts as a duplicate.
        FormattingUtils.trimAllStrings(notificationRule);
        // A null name means the name is left unchanged. An empty name after trimming is not
        // refused here, unlike on add.
        if (notificationRule.getName() != null) {
            // check if the new name already belongs to a different rule
            for (NotificationRule existingNotificationRule : notificationRules.values()) {
                // The rule being updated is skipped, so keeping its current name is not a
                // conflict.
                if (existingNotificationRule.getId().equals(notificationRuleId)) {
                    continue;
                }
                if (notificationRule.getName().equals(existingNotificationRule.getName())) {
                    return ExceptionUtils.toResponse("notificationRuleNameExists", Response.Status.BAD_REQUEST);
                }
            }
            // The name is written only after the whole duplicate scan has passed.
            originalNotificationRule.setName(notificationRule.getName());
        }
        if (notificationRule.getDescription() != null) {
            originalNotificationRule.setDescription(notificationRule.getDescription());
        }
        // The trigger collection is replaced as a whole, not merged.
        if (notificationRule.getTriggers() != null) {
            originalNotificationRule.setTriggers(notificationRule.getTriggers());
        }

        // Update the rule specific fields
        switch (originalNotificationRule.getRuleType()) {
            // EMAIL_SMTP needs both the stored and the submitted rule to be email rules before the
            // fields are copied.
            case EMAIL_SMTP:
                if (!(originalNotificationRule instanceof EmailNotificationRule)) {
                    throw new IllegalArgumentException("Original notification is not of type " + RuleType.EMAIL_SMTP);
                }
                if (!(notificationRule instanceof EmailNotificationRule)) {
                    throw new IllegalArgumentException("Updated notification is not of type " + RuleType.EMAIL_SMTP);
                }
                EmailNotificationRule emailOriginalNotificationRule = (EmailNotificationRule)originalNotificationRule;
                EmailNotificationRule emailNotificationRule = (EmailNotificationRule)notificationRule;
                // Each email field is copied only when non-null, so sending only "to" leaves the
                // SMTP service id, cc and htmlFormat untouched.
                if (emailNotificationRule.getSmtpServiceId() != null) {
                    emailOriginalNotificationRule.setSmtpServiceId(emailNotificationRule.getSmtpServiceId());
                }
                if (emailNotificationRule.getCc() != null) {
                    emailOriginalNotificationRule.setCc(emailNotificationRule.getCc());
                }
                if (emailNotificationRule.getHtmlFormat() != null) {
                    emailOriginalNotificationRule.setHtmlFormat(emailNotificationRule.getHtmlFormat());
                }
                if (emailNotificationRule.getTo() != null) {
                    emailOriginalNotificationRule.setTo(emailNotificationRule.getTo());
                }
                // Any changed settings make the old ok or error message stale, so the status is
                // cleared.
                emailOriginalNotificationRule.getStatus().reset();
                break;
            // WEBHOOK copies only the URL and the platform, each only when non-null.
            case WEBHOOK:
                if (!(originalNotificationRule instanceof WebhookNotificationRule)) {
                    throw new IllegalArgumentException("Original notification is not of type " + RuleType.WEBHOOK);
                }
                if (!(notificationRule instanceof WebhookNotificationRule)) {
                    throw new IllegalArgumentException("Updated notification is not of type " + RuleType.WEBHOOK);
                }
                WebhookNotificationRule webhookOriginalNotificationRule = (WebhookNotificationRule)originalNotificationRule;
                WebhookNotificationRule webhookNotificationRule = (WebhookNotificationRule)notificationRule;
                if (webhookNotificationRule.getUrl() != null) {
                    webhookOriginalNotificationRule.setUrl(webhookNotificationRule.getUrl());
                }
                if (webhookNotificationRule.getWebhookPlatform() != null) {
                    webhookOriginalNotificationRule.setWebhookPlatform(webhookNotificationRule.getWebhookPlatform());
                }
                // Cleared for the same reason as the email status above.
                webhookOriginalNotificationRule.getStatus().reset();
                break;
            // A rule type with no branch here is refused with IllegalArgumentException.
            default:
            throw new IllegalArgumentException("Unsupported notification rule type " + originalNotificationRule.getRuleType());
        }

        // Update the notification rule
        schedulerApplication.getSchedulerConfigurationDao().updateNotificationRule(originalNotificationRule);

        // trigger modification event
        NotificationRule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNotificationRule);
        // The MODIFIED event carries the updated, permission-annotated rule.
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NOTIFICATION_RULE_MODIFIED, eventResult, user.getName());

        // Set user permissions for response only
        NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNotificationRule);
        // Reset again after the change, because the endpoints' earlier reset came before the rule
        // was modified.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
        // Marks the new version only once the update is stored and the event is sent.
        resetVersion();
        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    // Deletes a rule from the store and the map, fires the DELETED event, and strips its id from
    // the execution profiles. Returns a translated "notificationRuleDeleted" status.
    @Operation(tags = "Resources",
            summary = "Delete Notification Rule",
            operationId = "DeleteNotificationRule",
            description = "Delete the notification rule with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find Notification Rule with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{notificationRuleId}")
    @DELETE
    public Response deleteNotificationRule(@Auth @Parameter(hidden = true) BearerUser user,
                                           @Parameter(description = "The ID of the notification rule to delete") @PathParam("notificationRuleId") String notificationRuleId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // check that user has permission to delete the notification rule
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
        // Only the two built-in scopes are checked here, without the per-rule identifier that
        // update and test include.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), notificationRuleId);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // delete notification rule from config and in memory map
        schedulerApplication.getSchedulerConfigurationDao().deleteNotificationRule(notificationRuleId);
        // Map removal comes after the store delete and returns the removed rule, which the event
        // below uses.
        NotificationRule notificationRule = notificationRules.remove(notificationRuleId);

        // trigger delete event
        NotificationRule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
        // The event is fired after the rule is gone from both the store and the map.
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NOTIFICATION_RULE_DELETED, eventResult, user.getName());

        // Remove this notification rule id from all execution profiles
        schedulerApplication.getExecutionProfileResource().removeNotificationRuleId(notificationRuleId);
        // The cache key is reset only after the profiles are updated, so lists rebuilt afterwards
        // reflect the completed delete.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
        // Version reset comes last, as in add and update.
        resetVersion();
        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("notificationRuleDeleted"))
                .build();
    }
}

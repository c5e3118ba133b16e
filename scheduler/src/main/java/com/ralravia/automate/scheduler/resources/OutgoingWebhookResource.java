/*
 * Serves the scheduler's webhook REST API and holds its in-memory state: a map of registrations by
 * id and a map of event lists by webhook id. Both maps are empty until initializeFromStore fills
 * them from the DAOs. Create, update, delete and soft-delete requests check permissions, change
 * the map, write the change through the configuration or audit-log DAO, notify the webhook worker
 * and record an audit event. GET endpoints answer from the shared ResponseCache when they can and
 * rebuild the result on a CacheException, so every write resets the matching cache keys. The event
 * and status methods called from other scheduler code take the lock on the registrations map
 * before changing anything.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.webhook.Webhook;
import com.ralravia.automate.utils.models.api.webhook.WebhookCall;
import com.ralravia.automate.utils.models.api.webhook.WebhookEvent;
import com.ralravia.automate.utils.models.api.webhook.WebhookSubmission;
import com.ralravia.automate.utils.models.api.webhook.WebhookWithImplicitTriggerSubmission;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.event.EventType.Kind;
import com.ralravia.automate.utils.models.internal.event.EventType.Type;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Every endpoint sits under this path and exchanges JSON. Cached GET results are keyed by
 * CacheKey.WEBHOOKS for the list, WEBHOOK_TRIGGERS for the trigger catalogue and WEBHOOK plus the
 * webhook id for one webhook's events.
 */
@Path("/v1/scheduler/resources/webhook")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class OutgoingWebhookResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OutgoingWebhookResource.class);
  /**
   * Localized texts from the "SchedulerText" bundle, used for audit-event details and for the
   * warning and error messages written into a webhook's status.
   */
  private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  private final SchedulerApplication schedulerApplication;
  /**
   * Live registrations keyed by webhook id; this is the copy every endpoint reads and changes. Its
   * monitor is also the lock used by delete, soft delete and the event and status methods.
   */
  private final Map<String, Webhook> webhookRegistrations;
  /**
   * Events per webhook id, oldest first. addWebhookEvent appends to the end and trims from index
   * 0, so each list stays within the configured history count.
   */
  private final Map<String, List<WebhookEvent>> webhookEvents;

  /**
   * Both maps start empty; initializeFromStore must run before the endpoints can see any stored
   * webhook.
   */
  public OutgoingWebhookResource(SchedulerApplication schedulerApplication) {
    this.schedulerApplication = schedulerApplication;
    webhookRegistrations = new HashMap<>();
    webhookEvents = new HashMap<>();
  }

  /**
   * Loads registrations first, then events. Events are grouped under their webhookId whether or
   * not a registration with that id was loaded. Calls are repaired only on the loaded objects;
   * this method writes nothing back to either DAO.
   */
  public void initializeFromStore() {
    LOGGER.info("Initializing Webhooks from store");
    List<Webhook> webhooks = schedulerApplication.getSchedulerConfigurationDao().getWebhookRegistrations();
    for (Webhook webhook : webhooks) {
      webhookRegistrations.put(webhook.getId(), webhook);
    }

    List<WebhookEvent> storeWebhookEvents = schedulerApplication.getAuditLogDao().getWebhookEvents();
    for (WebhookEvent webhookEvent : storeWebhookEvents) {
      // Builds the per-webhook list on first use, so the list order follows the order the
      // audit-log DAO returned the events in.
      List<WebhookEvent> eventsList = webhookEvents.get(webhookEvent.getWebhookId());
      if (eventsList == null) {
        eventsList = new ArrayList<>();
        webhookEvents.put(webhookEvent.getWebhookId(), eventsList);
      }
      eventsList.add(webhookEvent);
      if (webhookEvent.getCalls() != null) {
        for (WebhookCall call : webhookEvent.getCalls()) {
          // A call with no response time never finished. Giving it a time, a 502 status and empty
          // body means later readers see a completed, failed attempt.
          if (call.getResponseEpoch() == null) {
            // Reset a "dangling" WebhookCall that didn't finish in the last execution of the Scheduler
            call.setResponseEpoch(DateTime.now().getMillis());
            call.setResponseStatus(502);
            call.setResponseHeaders("Exception: call reset");
            call.setResponseBody("");
            LOGGER.error("Webhook Event " + webhookEvent.getTriggerType() + " " + webhookEvent.getId() + " call #" + call.getAttemptNumber() + " reset");
          }
        }
      }
    }
  }

  /**
   * Returns the live object from the map, or null for an unknown id; callers such as
   * softDeleteWebhook change it in place.
   */
  public Webhook getWebhookRegistration(String id) {
    return webhookRegistrations.get(id);
  }

  /**
   * Returns the map's values view, so it reflects later additions and removals rather than a
   * snapshot.
   */
  public Collection<Webhook> getWebhooks() {
    return webhookRegistrations.values();
  }

  /**
   * Lists the webhooks the user may VIEW, with detail depending on further permissions. The result
   * is cached per last-modified stamp and session, and it is rebuilt only when the cache lookup
   * throws.
   */
  @Operation(tags = "Resources",
             operationId = "GetWebhooks",
             summary = "Get Webhooks",
             description = "Get full information of all webhooks",
             responses = {@ApiResponse(
               description = "The list of webhooks",
               content = @Content(array = @ArraySchema(schema = @Schema(implementation = Webhook.class)))
             )})
  @SecurityRequirement(name = "Bearer_Token")
  @javax.ws.rs.GET
  public Response getWebhooks(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    // The stamp for the webhook list; storeUpdatedWebhook, add and delete reset this key, so a
    // cached answer is never older than the last change made here.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WEBHOOKS, "");
    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      List<Webhook> allowedWebhookRegistrations = new ArrayList<>();
      for (Webhook webhook : getWebhooks()) {
        // Permissions are worked out per webhook for this user; entries without VIEW are left out
        // of the answer entirely.
        Webhook result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook);
        if (result.getUserPermissions().contains(Permission.VIEW)) {
          if (result.getUserPermissions().contains(Permission.MODIFY) || result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
            // Modify or sensitive-view permission gets the whole audit log
            List<AuditEvent> auditLog = result.getAuditLog();
            // Stored audit events are appended to the webhook's own audit log and sorted by date,
            // so older and newer entries come out interleaved in time order.
            auditLog.addAll(schedulerApplication.getAuditLogDao().getAuditEvents(result.getId()));
            auditLog.sort(Comparator.comparing(AuditEvent::getDate));
          } else {
            // View-only users get an anonymized callback address and no audit log
            String callbackAddress = result.getCallbackAddress();
            // The address is replaced by a form that FormattingUtils anonymizes in its path and
            // parameters, so view-only users can tell webhooks apart without seeing the full
            // callback target.
            result.setCallbackAddress(FormattingUtils.anonymizeUrlPathAndParams(callbackAddress));
            result.setAuditLog(null);
          }
          // The signature key is removed for every returned webhook, whatever the user's
          // permissions.
          result.setSignatureKey(null);
          allowedWebhookRegistrations.add(result);
        }
      }

      // Case-insensitive name order, so "alpha" comes before "Beta" even though 'B' sorts before
      // 'a' in plain String order.
      allowedWebhookRegistrations.sort(Comparator.comparing(Webhook::getName, String.CASE_INSENSITIVE_ORDER));
      // The ETag joins the cache stamp and the short session id, e.g. stamp 42 and session "s1"
      // give "42-s1", because the filtered list differs per user.
      return Response.status(Response.Status.OK).header("ETag",
          lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedWebhookRegistrations).build();
    }

  }

  /**
   * Returns every trigger type grouped by kind. Enum keys in a TreeMap and enums in a TreeSet sort
   * by declaration order, so both kinds and types come out in a stable order.
   */
  @Operation(tags = "Resources",
             operationId = "GetEventTriggers",
             summary = "Get Event Triggers",
             description = "Get the list triggers that can be used to call webhooks",
             responses = {@ApiResponse(
               description = "The list of Triggers",
               content = @Content(schema = @Schema(ref = "#/components/schemas/EventKindsTypes"))
             )})
  @SecurityRequirement(name = "Bearer_Token")
  @javax.ws.rs.GET
  @javax.ws.rs.Path("/trigger")
  public Response getEventTriggers(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(hidden = true) @Context UriInfo uriInfo) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WEBHOOK_TRIGGERS, "");
    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      // Grouping walks every EventType.Type once and creates a kind's set the first time one of
      // its types appears.
      SortedMap<EventType.Kind, SortedSet<EventType.Type>> results = new TreeMap<>();
      for (EventType.Type type : EventType.Type.values()) {
        EventType.Kind eventKind = type.getKind();
        SortedSet<EventType.Type> kind = results.get(eventKind);
        if (kind == null) {
          kind = new TreeSet<>();
          results.put(eventKind, kind);
        }
        kind.add(type);
      }
      // LEGACY triggers are not offered
      results.remove(EventType.Kind.LEGACY);
      return Response.status(Response.Status.OK).header("ETag",
          lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(results).build();
    }
  }

  /**
   * Adds a webhook whose only trigger comes from the path; any triggers in the body are replaced
   * by a one-element set before the shared add logic runs.
   */
  @Operation(tags = "Resources",
             operationId = "AddWebhookWithTrigger",
             summary = "Add Webhook With Trigger",
             description = "Add a new webhook for the specified trigger event type",
             responses = {@ApiResponse(responseCode = "201",
                                       description = "The Webhook that was added",
                                       content = @Content(schema = @Schema(implementation = Webhook.class))),
                          @ApiResponse(responseCode = "400", description = "Webhook name is missing")
             })
  @SecurityRequirement(name = "Bearer_Token")
  @javax.ws.rs.POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("/utils/{triggerEventType}")
  public Response addWebhookWithTrigger(@Parameter(hidden = true) @Auth BearerUser user,
                                        @Parameter(description = "The Webhook to add", schema = @Schema(implementation = WebhookWithImplicitTriggerSubmission.class)) Webhook webhook,
                                        @PathParam("triggerEventType") EventType.Type triggerEventType,
                                        @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(hidden = true) @Context UriInfo uriInfo) {
    TreeSet<Type> triggers = new TreeSet<>();
    triggers.add(triggerEventType);
    webhook.setTriggers(triggers);

    return addWebhookRegistrationInternal(user, webhook, request, uriInfo);
  }

  /**
   * Adds a webhook with the triggers given in the body; the shared add logic later drops
   * LEGACY-kind triggers.
   */
  @Operation(tags = "Resources",
             operationId = "AddWebhook",
             summary = "Add Webhook",
             description = "Add a new webhook with one or more triggers",
             responses = {@ApiResponse(responseCode = "201",
                                       description = "The Webhook that was added",
                                       content = @Content(schema = @Schema(implementation = Webhook.class))),
                          @ApiResponse(responseCode = "400", description = "Webhook name is missing")})
  @SecurityRequirement(name = "Bearer_Token")
  @javax.ws.rs.POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response addWebhook(
                             @Parameter(hidden = true) @Auth BearerUser user,
                             @Parameter(description = "The Webhook to add", schema = @Schema(implementation = WebhookSubmission.class)) Webhook webhook,
                             @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(hidden = true) @Context UriInfo uriInfo) {
    return addWebhookRegistrationInternal(user, webhook, request, uriInfo);
  }

  /**
   * Shared add path for both POST endpoints: fill defaults, check the licence, require MODIFY on
   * the built-in WEBHOOKS scope, require a name, then either answer with a matching existing
   * webhook or create, store and announce a new one.
   */
  private Response addWebhookRegistrationInternal(
                                                  @Parameter(hidden = true) @Auth BearerUser user,
                                                  @Parameter(description = "The Webhook to add") Webhook webhook,
                                                  @Parameter(hidden = true) @Context HttpServletRequest request,
                                                  @Parameter(hidden = true) @Context UriInfo uriInfo) {
    // Defaults are applied before any check, so the duplicate comparison and the stored record
    // both see the body with its defaults filled in.
    webhook.setDefaults();
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    Set<Identifier> resourceIdentifiers = new HashSet<>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.WEBHOOKS));
    // No webhook exists yet to check against, so creating one is judged on the user's identifiers
    // against the built-in WEBHOOKS scope only.
    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), webhook);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    // A null or empty name is rejected before anything is stored or compared.
    if (webhook.getName() == null || webhook.getName().length() == 0) {
      return ExceptionUtils.toResponse("webhookNameMissing", (HashMap<String, String>) null);
    }

    // A registration that matches an existing one on name, callback address and triggers is
    // answered with that existing webhook and still returns 201; no new id or signature key is
    // created.
    existingLoop:
    for (Webhook existingWebhook : webhookRegistrations.values()) {
      // Names and callback addresses must be exactly equal, case included. Trigger sets must both
      // be non-null, equal in size and hold the same members. For example, an existing {A, B}
      // matches a new {B, A}, but not {A} or {A, C}.
      if (existingWebhook.getName().equals(webhook.getName())
          && existingWebhook.getCallbackAddress().equals(webhook.getCallbackAddress())
          && (existingWebhook.getTriggers() != null)
          && (webhook.getTriggers() != null)
          && existingWebhook.getTriggers().size() == webhook.getTriggers().size()) {
        // Any trigger of the existing webhook missing from the new set moves on to the next
        // candidate; with equal sizes, this makes the two sets equal.
        for (EventType.Type trigger : existingWebhook.getTriggers()) {
          if (!webhook.getTriggers().contains(trigger)) {
            continue existingLoop;
          }
        }
        // Only an inactive match is changed; an active match is returned as it is, with no audit
        // event or worker notification.
        if (existingWebhook.getActive().equals(false)) {
          // An existing webhook with the same name, callback address and number
          // of triggers is being added again: reactivate it instead
          existingWebhook.setActive(true);
          // A fresh status clears any error that failWebhook or a warning left behind, so the
          // webhook restarts in a clean state.
          existingWebhook.setStatus(new Status());
          existingWebhook.getStatus().resetOkMessage("");
          StringBuilder details = new StringBuilder();
          details.append(iu.getFormattedString("WebhookRegistration.Details.Active", true));
          schedulerApplication.getAuditLogDao().addAuditEvent(
              new AuditEvent(UidUtils.getRandom(), existingWebhook.getId(),
                  DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
                  Type.WEBHOOK_MODIFIED, details.toString(), ResourceUtils.getRemoteIpAddresses(request)));
          // Writes the reactivated webhook to the map and the configuration DAO and resets both
          // cache keys before the worker is told about the change.
          storeUpdatedWebhook(existingWebhook);
          Webhook eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, existingWebhook);
          eventResult.setSignatureKey(null);
          // Passes the permission-filtered copy with no signature key, so the event payload never
          // carries the secret.
          schedulerApplication.getWebhookWorker().triggerEvent(Type.WEBHOOK_MODIFIED, eventResult, user.getName());
        }
        Webhook result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, existingWebhook);
        result.setSignatureKey(null);
        // Replying 201 with the existing id lets a client that re-registers the same webhook treat
        // the call as a normal add. The Location header points at the soft-delete route for that
        // id.
        return Response.status(Response.Status.CREATED)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .header("Location", ResourceUtils.getBaseUriPath(request, uriInfo) + "v1/scheduler/resources/webhook/soft/" + result.getId())
                       .entity(result)
                       .build();
      }
    }
    // A new webhook gets a random id, a clean status and a fresh secure random signature key.
    webhook.setId(UidUtils.getRandom());
    webhook.setStatus(new Status());
    webhook.getStatus().resetOkMessage("");
    webhook.setSignatureKey(SecurityUtils.getSecureRandomSecret());

    // Triggers are normalized only after the duplicate check. A body carrying a LEGACY trigger
    // therefore never matches a stored webhook, because stored triggers were already filtered.
    normalizeTriggers(webhook);

    // The configuration DAO receives the webhook before the map does; after that the worker
    // announces WEBHOOK_ADDED and the list cache is reset.
    schedulerApplication.getSchedulerConfigurationDao().addWebhookRegistration(webhook);
    webhookRegistrations.put(webhook.getId(), webhook);
    Webhook eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook);
    eventResult.setSignatureKey(null);
    schedulerApplication.getWebhookWorker().triggerEvent(Type.WEBHOOK_ADDED, eventResult, user.getName());
    ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");
    Webhook result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook);
    // The audit text has one line per field that is set, with "\n" only between entries. With name
    // and active set it reads "<name line>\n<active line>", with no leading or trailing newline.
    StringBuilder details = new StringBuilder();
    if (result.getName() != null) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.Name", result.getName()));
    }
    if (result.getActive() != null) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.Active", result.getActive()));
    }
    if (result.getTriggers() != null) {
      if (details.length() > 0) {
        details.append("\n");
      }
      // Triggers are written in sorted text order so the audit line is the same for any set order.
      details.append(iu.getFormattedString("WebhookRegistration.Details.Triggers", triggersToString(result.getTriggers())));
    }
    if (result.getCallbackAddress() != null) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.CallbackAddress", result.getCallbackAddress()));
    }
    if (result.getHistoryEnabled() != null) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.HistoryEnabled", result.getHistoryEnabled()));
    }
    if (result.getWhitelistedCertFingerprints() != null) {
      if (details.length() > 0) {
        details.append("\n");
      }
      // Fingerprints are listed comma-separated in their stored order.
      details.append(iu.getFormattedString("WebhookRegistration.Details.WhitelistedCertFingerprints", String.join(", ", result.getWhitelistedCertFingerprints())));
    }
    // The audit event records a random id, the webhook id, the UTC time in milliseconds, the
    // user's name and the request's remote addresses.
    schedulerApplication.getAuditLogDao().addAuditEvent(
        new AuditEvent(UidUtils.getRandom(), result.getId(),
            DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
            Type.WEBHOOK_ADDED, details.toString(), ResourceUtils.getRemoteIpAddresses(request)));
    return Response.status(Response.Status.CREATED)
                   .type(MediaType.APPLICATION_JSON_TYPE)
                   .header("Location", ResourceUtils.getBaseUriPath(request, uriInfo) + "v1/scheduler/resources/webhook/soft/" + result.getId())
                   .entity(result)
                   .build();
  }

  /**
   * Replaces the triggers with a new sorted set that holds every non-LEGACY trigger. A null set
   * becomes empty, and a set of one LEGACY trigger and one other becomes a set with only the
   * other.
   */
  private void normalizeTriggers(Webhook registrationModel) {
    SortedSet<EventType.Type> triggers = registrationModel.getTriggers();
    SortedSet<Type> allowedTriggers = new TreeSet<>();
    if (triggers != null) {
      for (Type trigger : triggers) {
        // LEGACY triggers are dropped
        if (!trigger.getKind().equals(Kind.LEGACY)) {
          allowedTriggers.add(trigger);
        }
      }
    }
    registrationModel.setTriggers(allowedTriggers);
  }

  /**
   * Merges a partial update into the stored webhook: null fields keep their stored value. An
   * unknown id returns BAD_REQUEST, unlike the delete endpoints, which return NOT_FOUND.
   */
  @Operation(tags = "Resources",
             operationId = "UpdateWebhook",
             summary = "Update Webhook",
             description = "Update the webhook with the specified ID",
             responses = {@ApiResponse(description = "The updated Webhook",
                                       content = @Content(schema = @Schema(implementation = Webhook.class))),
                          @ApiResponse(responseCode = "400", description = "Webhook name is missing")})
  @SecurityRequirement(name = "Bearer_Token")
  @javax.ws.rs.Path("/{webhookId}")
  @javax.ws.rs.PUT
  public Response updateWebhook(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(description = "The ID of the webhook to update") @PathParam("webhookId") String webhookId,
                                @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The information to update the webhook with", schema = @Schema(implementation = WebhookSubmission.class)) Webhook webhookRegistration) {
    Webhook originalWebhook = webhookRegistrations.get(webhookId);
    if (originalWebhook == null) {
      return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotFindWebhook", new HashMap<String, String>() {
        {
          put("webhookId", webhookId);
        }
      })).build();
    }
    // The path id wins over any id in the body, and permissions are evaluated on the submitted
    // object once it carries that id.
    webhookRegistration.setId(webhookId);
    Webhook result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhookRegistration);
    if (!result.getUserPermissions().contains(Permission.MODIFY)) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), webhookId);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }
    // A null name keeps the stored one, while an empty name passes the merge and is rejected by
    // the length check below.
    if (webhookRegistration.getName() == null) {
      webhookRegistration.setName(originalWebhook.getName());
    }
    if (webhookRegistration.getActive() == null) {
      webhookRegistration.setActive(originalWebhook.getActive());
    } else {
      // Only a false-to-true change gets a fresh status, clearing earlier errors; any other
      // explicit value keeps the stored status.
      if (originalWebhook.getActive() == false && webhookRegistration.getActive() == true) {
        webhookRegistration.setStatus(new Status());
        webhookRegistration.getStatus().resetOkMessage("");
      } else {
        webhookRegistration.setStatus(originalWebhook.getStatus());
      }
    }
    if (webhookRegistration.getTriggers() == null) {
      webhookRegistration.setTriggers(originalWebhook.getTriggers());
    }
    if (webhookRegistration.getCallbackAddress() == null) {
      webhookRegistration.setCallbackAddress(originalWebhook.getCallbackAddress());
    }
    if (webhookRegistration.getHistoryEnabled() == null) {
      webhookRegistration.setHistoryEnabled(originalWebhook.getHistoryEnabled());
    }
    if (webhookRegistration.getWhitelistedCertFingerprints() == null) {
      webhookRegistration.setWhitelistedCertFingerprints(originalWebhook.getWhitelistedCertFingerprints());
    }

    // The check runs after the merge, so an update that leaves the name out keeps working while an
    // explicit empty string is rejected.
    if (webhookRegistration.getName().length() == 0) {
      return ExceptionUtils.toResponse("webhookNameMissing", (HashMap<String, String>) null);
    }

    // The stored signature key is always kept; a key sent in the body is overwritten, so this
    // endpoint cannot change it.
    webhookRegistration.setSignatureKey(originalWebhook.getSignatureKey());

    // Normalizing after the merge also filters triggers copied from the stored webhook.
    normalizeTriggers(webhookRegistration);

    // The submitted object replaces the stored one in the map and in the configuration DAO.
    storeUpdatedWebhook(webhookRegistration);
    Webhook eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhookRegistration);
    eventResult.setSignatureKey(null);
    schedulerApplication.getWebhookWorker().triggerEvent(Type.WEBHOOK_MODIFIED, eventResult, user.getName());

    // Past events are deleted only when history goes from enabled to disabled; keeping it disabled
    // or enabling it deletes nothing.
    if (!webhookRegistration.getHistoryEnabled() && originalWebhook.getHistoryEnabled()) {
      // the webhook history has been disabled, let's delete all events
      LOGGER.info(webhookRegistration.toString() + " deleting past stored events");
      webhookEvents.remove(webhookId);
      schedulerApplication.getAuditLogDao().deleteWebhookEvents(webhookId);
    }

    // The audit text lists only fields that differ from the stored webhook, and the event is
    // written only if at least one line results.
    StringBuilder details = new StringBuilder();
    if (webhookRegistration.getName() != null && !webhookRegistration.getName().equals(originalWebhook.getName())) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.Name", webhookRegistration.getName()));
    }
    if (webhookRegistration.getActive() != null && !webhookRegistration.getActive().equals(originalWebhook.getActive())) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.Active", webhookRegistration.getActive()));
    }
    // Triggers are compared through their sorted text form, so a reordered but equal set counts as
    // unchanged.
    if (webhookRegistration.getTriggers() != null &&
        !(triggersToString(webhookRegistration.getTriggers()).equals(triggersToString(originalWebhook.getTriggers())))) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.Triggers", triggersToString(webhookRegistration.getTriggers())));
    }
    if (webhookRegistration.getCallbackAddress() != null && !webhookRegistration.getCallbackAddress().equals(originalWebhook.getCallbackAddress())) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.CallbackAddress", webhookRegistration.getCallbackAddress()));
    }
    if (webhookRegistration.getHistoryEnabled() != null && !webhookRegistration.getHistoryEnabled().equals(originalWebhook.getHistoryEnabled())) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.HistoryEnabled", webhookRegistration.getHistoryEnabled()));
    }
    // Fingerprints compare as joined text, with null treated as empty. Order therefore matters:
    // ["a", "b"] and ["b", "a"] count as a change.
    String textWhitelistedCertFingerprints = "";
    if (webhookRegistration.getWhitelistedCertFingerprints() != null) {
      textWhitelistedCertFingerprints = String.join(", ", webhookRegistration.getWhitelistedCertFingerprints());
    }
    String originalTextWhitelistedCertFingerprints = "";
    if (originalWebhook.getWhitelistedCertFingerprints() != null) {
      originalTextWhitelistedCertFingerprints = String.join(", ", originalWebhook.getWhitelistedCertFingerprints());
    }
    if (!textWhitelistedCertFingerprints.equals(originalTextWhitelistedCertFingerprints)) {
      if (details.length() > 0) {
        details.append("\n");
      }
      details.append(iu.getFormattedString("WebhookRegistration.Details.WhitelistedCertFingerprints", textWhitelistedCertFingerprints));
    }

    if (details.length() > 0) {
      schedulerApplication.getAuditLogDao().addAuditEvent(
          new AuditEvent(UidUtils.getRandom(), webhookId,
              DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
              Type.WEBHOOK_MODIFIED, details.toString(), ResourceUtils.getRemoteIpAddresses(request)));
    }

    // Permissions are recomputed on the merged object and the signature key is stripped before it
    // is returned with 200.
    result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhookRegistration);
    result.setSignatureKey(null);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
  }

  /**
   * Writes a changed webhook to the map and the configuration DAO. It then resets both the list
   * cache key and this webhook's own key, so both GET endpoints rebuild.
   */
  private void storeUpdatedWebhook(Webhook webhookRegistration) {
    webhookRegistrations.put(webhookRegistration.getId(), webhookRegistration);
    schedulerApplication.getSchedulerConfigurationDao().updateWebhookRegistration(webhookRegistration);
    ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, webhookRegistration.getId());
  }

  /**
   * Turns a trigger set into comma-separated text sorted by each trigger's string form, not enum
   * order. {B, A} gives "A, B", and null or empty gives "".
   */
  private String triggersToString(Set<EventType.Type> triggers) {
    StringBuilder result = new StringBuilder();
    if (triggers != null) {
      List<Type> sortedTriggers = new ArrayList<>(triggers);
      sortedTriggers.sort(Comparator.comparing(Objects::toString));
      for (Type trigger : sortedTriggers) {
        if (result.length() > 0) {
          result.append(", ");
        }
        result.append(trigger.toString());
      }
    }
    return result.toString();
  }

  /**
   * Deletes the webhook together with its stored and in-memory events. The lookup, permission
   * check and removal run under the registrations lock, so no event method can touch the webhook
   * halfway through.
   */
  @Operation(tags = "Resources",
             operationId = "DeleteWebhook",
             summary = "Delete Webhook",
             description = "Delete the webhook with the specified ID",
             responses = {@ApiResponse(description = "The deletion status",
                                       content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                          @ApiResponse(responseCode = "404", description = "Cannot find Webhook with the specified ID")})
  @SecurityRequirement(name = "Bearer_Token")
  @javax.ws.rs.Path("/{webhookId}")
  @javax.ws.rs.DELETE
  public Response deleteWebhook(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @PathParam("webhookId") String webhookId) {
    synchronized (webhookRegistrations) {
      schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
      Webhook originalWebhook = getWebhookRegistration(webhookId);
      if (originalWebhook == null) {
        return ExceptionUtils.toResponse("cannotFindWebhookRegistration", new HashMap<String, String>() {
          {
            put("webhookRegistrationId", webhookId);
          }
        }, Response.Status.NOT_FOUND);
      }

      // MODIFY on this particular webhook is required; VIEW alone returns FORBIDDEN.
      Set<Permission> webhookPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook)
                                                               .getUserPermissions();
      if (!webhookPermissions.contains(Permission.MODIFY)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), webhookId);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }

      schedulerApplication.getSchedulerConfigurationDao().deleteWebhookRegistration(webhookId);
      webhookRegistrations.remove(webhookId);
      // The worker gets the removed webhook's data without its signature key for the
      // WEBHOOK_DELETED event.
      Webhook eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook);
      eventResult.setSignatureKey(null);
      schedulerApplication.getWebhookWorker().triggerEvent(Type.WEBHOOK_DELETED, eventResult, user.getName());
      schedulerApplication.getAuditLogDao().deleteWebhookEvents(webhookId);
      webhookEvents.remove(webhookId);
    }
    // The audit event and cache resets run after the lock is released, and the audit details are
    // empty because nothing remains to describe.
    schedulerApplication.getAuditLogDao().addAuditEvent(
        new AuditEvent(UidUtils.getRandom(), webhookId,
            DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
            Type.WEBHOOK_DELETED, "", ResourceUtils.getRemoteIpAddresses(request)));
    ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, webhookId);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
  }

  /**
   * Deactivates a webhook but keeps its registration, history and status. Adding the same name,
   * callback address and triggers again reactivates it through the add path.
   */
  @javax.ws.rs.Path("/soft/{webhookId}")
  @javax.ws.rs.DELETE
  public Response softDeleteWebhook(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @PathParam("webhookId") String webhookId) {
    synchronized (webhookRegistrations) {
      schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
      Webhook originalWebhook = getWebhookRegistration(webhookId);
      if (originalWebhook == null) {
        return ExceptionUtils.toResponse("cannotFindWebhookRegistration", new HashMap<String, String>() {
          {
            put("webhookRegistrationId", webhookId);
          }
        }, Response.Status.NOT_FOUND);
      }
      Set<Permission> webhookPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook).getUserPermissions();
      if (!webhookPermissions.contains(Permission.MODIFY)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), webhookId);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      // Deactivating an already inactive webhook returns 200 without an audit event or worker
      // notification.
      if (originalWebhook.getActive() == false) {
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
      }
      // The live object from the map is changed in place and then stored through
      // storeUpdatedWebhook.
      originalWebhook.setActive(false);
      StringBuilder details = new StringBuilder();
      details.append(iu.getFormattedString("WebhookRegistration.Details.Active", false));
      schedulerApplication.getAuditLogDao().addAuditEvent(
          new AuditEvent(UidUtils.getRandom(), webhookId,
              DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
              Type.WEBHOOK_MODIFIED, details.toString(), ResourceUtils.getRemoteIpAddresses(request)));
      storeUpdatedWebhook(originalWebhook);
      Webhook eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook);
      eventResult.setSignatureKey(null);
      schedulerApplication.getWebhookWorker().triggerEvent(Type.WEBHOOK_MODIFIED, eventResult, user.getName());
    }
    ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, webhookId);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
  }

  /**
   * Returns the live map itself, so callers see and can change the same lists this resource trims.
   */
  public Map<String, List<WebhookEvent>> getWebhookEvents() {
    return webhookEvents;
  }

  /**
   * Lists a webhook's stored events for users with VIEW. Events are read from the audit-log DAO
   * rather than the in-memory map, so only events stored while history was enabled appear.
   */
  @Operation(tags = "Resources",
             operationId = "GetWebhookEvents",
             summary = "Get Webhook Events",
             description = "Get full information of all past webhooks events, if the webhook history is enabled",
             responses = {@ApiResponse(
               description = "The list of webhook events",
               content = @Content(array = @ArraySchema(schema = @Schema(implementation = WebhookEvent.class)))
             )})
  @SecurityRequirement(name = "Bearer_Token")
  @javax.ws.rs.Path("/{webhookId}/event")
  @javax.ws.rs.GET
  public Response getWebhookEvents(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @PathParam("webhookId") String webhookId) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    // The per-webhook key is the one reset by storeUpdatedWebhook, deletion and
    // persistWebhookEvent.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WEBHOOK, webhookId);
    try {
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      Webhook originalWebhook = getWebhookRegistration(webhookId);
      if (originalWebhook == null) {
        return ExceptionUtils.toResponse("cannotFindWebhookRegistration", new HashMap<String, String>() {
          {
            put("webhookRegistrationId", webhookId);
          }
        }, Response.Status.NOT_FOUND);
      }
      Set<Permission> webhookPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook)
                                                               .getUserPermissions();
      if (!webhookPermissions.contains(Permission.VIEW)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), webhookId);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      List<WebhookEvent> allowedWebhookEvents = new ArrayList<>();
      for (WebhookEvent webhookEvent : schedulerApplication.getAuditLogDao().getWebhookEvents(webhookId)) {
        // Masking is done on a clone, and users without VIEW_SENSITIVE get the event body and
        // every call's response body set to null.
        WebhookEvent copiedWebhookEvent = webhookEvent.clone();
        if (!webhookPermissions.contains(Permission.VIEW_SENSITIVE)) {
          copiedWebhookEvent.setBody(null);
          if (copiedWebhookEvent.getCalls() != null) {
            for (WebhookCall call : copiedWebhookEvent.getCalls()) {
              call.setResponseBody(null);
            }
          }
        }
        allowedWebhookEvents.add(copiedWebhookEvent);
      }
      return Response.status(Response.Status.OK).header("ETag",
          lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedWebhookEvents).build();
    }

  }

  /**
   * Records an event for a registered webhook; unknown ids are ignored. The event always joins the
   * in-memory list but is stored only when history is enabled.
   */
  public void addWebhookEvent(String webhookId, WebhookEvent event) {
    synchronized (webhookRegistrations) {
      Webhook webhook = webhookRegistrations.get(webhookId);
      if (webhook != null) {
        List<WebhookEvent> events = webhookEvents.get(webhookId);
        if (events == null) {
          events = new ArrayList<>();
          webhookEvents.put(webhookId, events);
        }
        events.add(event);
        if (webhook.getHistoryEnabled()) {
          // store history event
          schedulerApplication.getAuditLogDao().addWebhookEvent(event);
        }
        // Trims from the oldest end until the list fits the configured maximum. With a maximum of
        // 3 and 3 events held, a fourth is added and the first is removed and deleted from the
        // store by id.
        while (events.size() > schedulerApplication.getConfiguration().getMaxWebhookEventsHistoryCount()) {
          // remove older events
          WebhookEvent eventToRemove = events.remove(0);
          schedulerApplication.getAuditLogDao().deleteWebhookEvent(eventToRemove.getId());
        }
      }
    }
  }

  /**
   * Replaces the status with a fresh, reset one and stores the webhook; unknown ids are ignored.
   */
  public void clearWebhookErrors(String webhookId) {
    synchronized (webhookRegistrations) {
      Webhook webhook = webhookRegistrations.get(webhookId);
      if (webhook != null) {
        webhook.setStatus(new Status());
        webhook.getStatus().reset();
        storeUpdatedWebhook(webhook);
      }
    }
  }

  /**
   * Creates a status if missing, resets it and sets the last-callback warning text, then stores
   * the webhook and resets its cache keys.
   */
  public void setWebhookWarning(String webhookId) {
    synchronized (webhookRegistrations) {
      Webhook webhook = webhookRegistrations.get(webhookId);
      if (webhook != null) {
        if (webhook.getStatus() == null) {
          webhook.setStatus(new Status());
        }
        webhook.getStatus().reset();
        webhook.getStatus().setWarningMessage(iu.getString("WebhookRegistration.Warning.LastCallbackWarning"));
        storeUpdatedWebhook(webhook);
      }
    }
  }

  /**
   * Writes an updated event to the store only when history is enabled. The per-webhook cache key
   * is reset either way, so the events GET rebuilds.
   */
  public void persistWebhookEvent(WebhookEvent event) {
    synchronized (webhookRegistrations) {
      Webhook webhook = webhookRegistrations.get(event.getWebhookId());
      if (webhook != null) {
        if (webhook.getHistoryEnabled()) {
          schedulerApplication.getAuditLogDao().updateWebhookEvent(event);
        }
        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, event.getWebhookId());
      }
    }
  }

  /**
   * Deactivates a webhook and sets the callback-errors error message. An already inactive webhook
   * is left as it is, status included.
   */
  public void failWebhook(String webhookId) {
    synchronized (webhookRegistrations) {
      Webhook webhook = webhookRegistrations.get(webhookId);
      if (webhook != null) {
        if (!webhook.getActive()) {
          LOGGER.info(webhook + " is already disabled");
          return;
        }
        webhook.setActive(false);
        if (webhook.getStatus() == null) {
          webhook.setStatus(new Status());
        }
        webhook.getStatus().setError(iu.getString("WebhookRegistration.Error.DisabledForCallbackErrors"));
        StringBuilder details = new StringBuilder();
        details.append(iu.getFormattedString("WebhookRegistration.Details.Active", false));
        // The audit event names "N/A" as both user and address because no request is involved.
        // Unlike softDeleteWebhook, no WEBHOOK_MODIFIED event goes to the webhook worker.
        if (details.length() > 0) {
          schedulerApplication.getAuditLogDao().addAuditEvent(
              new AuditEvent(UidUtils.getRandom(), webhookId,
                  DateTime.now(DateTimeZone.UTC).getMillis(), "N/A",
                  Type.WEBHOOK_MODIFIED, details.toString(), "N/A"));
        }
        storeUpdatedWebhook(webhook);
      }
    }
  }
}

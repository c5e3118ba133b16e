package com.ralravia.automate.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.UserImportResult;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class LegalHoldResource {
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private final SchedulerApplication schedulerApplication;
    // Holds keyed by ID. getLegalHolds lists every value and filters by per-user view permission.
    private final Map<String, LegalHold> legalHolds;

    @Operation(tags = "Legal Hold",
            operationId = "GetLegalHolds",
            summary = "Get Legal Holds",
            description = "Get legal holds",
            responses = @ApiResponse(description = "The list of legal holds",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = LegalHold.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getLegalHolds(@Parameter(hidden=true) @Auth BearerUser user,
                                  @Parameter(hidden=true) @Context HttpServletRequest request) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // A cache hit returns the stored response. On a cache miss, getResponse throws
        // CacheException and the list is rebuilt below.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLDS, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<LegalHold> viewableLegalHolds = new ArrayList<>();
            for (LegalHold legalHold : legalHolds.values()) {
                // Permissions are computed per user, which is why the cache key and ETag include
                // the short session ID.
                LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                if (result.canView()) {
                    result.normalize();
                    viewableLegalHolds.add(result);
                }
            }
            // Sorted by name so the response order is stable across calls.
            SortingUtils.sortList(viewableLegalHolds, LegalHold::getName);

            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(viewableLegalHolds)
                    .build();
        }
    }

    @Operation(tags = {"Legal Hold"},
            operationId = "GetLegalHoldAuditLog",
            description = "Get Legal Hold Audit Log",
            summary = "Get legal holds audit log",
            responses = @ApiResponse(description = "The audit log",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuditEvent.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/auditLog")
    @GET
    public Response getAuditLogs(@Parameter(hidden=true) @Auth BearerUser user,
                                 @Parameter(hidden=true) @Context HttpServletRequest request,
                                 @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        // The hold's existence is checked before any cached response is used, so an unknown ID is
        // always rejected.
        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if (originalLegalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        // Cached per hold ID, and the ETag pairs the last-modified value with the session, because
        // the event list depends on this user's permissions.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<AuditEvent> auditEvents = new ArrayList<>();
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            Set<Permission> permissions = legalHold.getUserPermissions();
            // Both VIEW and VIEW_SENSITIVE are needed. Otherwise an empty list is returned with
            // 200, not a 403.
            if (permissions.contains(Permission.VIEW) && permissions.contains(Permission.VIEW_SENSITIVE)) {
                auditEvents.addAll(schedulerApplication.getAuditLogDao().getAuditEvents(legalHoldId));
            }

            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(auditEvents)
                    .build();
        }
    }

    @Operation(tags = "Legal Hold",
            operationId = "AddLegalHoldParticipations",
            summary = "Add Legal Hold Participations",
            description = "Add legal hold participations",
            responses = @ApiResponse(description = "The custodian import result",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = UserImportResult.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/participations")
    @POST
    public Response addLegalHoldParticipations(@Parameter(hidden = true) @Auth BearerUser user,
                                              @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
                                              @Parameter(description = "The identifier type") @QueryParam("identifier") String identifierType,
                                              @Parameter(description = "The identifier type") @QueryParam("role") LegalHoldRole legalHoldRole,
                                              @Parameter(description = "The list of user identifiers") List<String> userIdentifiers) throws IOException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LegalHold legalHold = getLegalHold(legalHoldId);
        if (legalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        // Either MODIFY or MANAGE is enough to import participants.
        if (!result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MANAGE)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        Set<String> userSyncEnabledUserServiceIds = schedulerApplication.getUserServiceResource().getUserSyncEnabledUserServiceIds();

        // Maps each normalized identifier to the synced user accounts it may refer to
        Map<String, Set<UserAccount>> identifierToUsers = new HashMap<>();
        String normalizedIdentifierType;
        // A null identifier query parameter makes this switch on a String throw
        // NullPointerException rather than return the unknown-type response.
        switch (identifierType) {
            case "id":
                Map<String, UserAccount> users = schedulerApplication.getUserServiceResource().getImmutableUsers();
                for (Map.Entry<String, UserAccount> userEntry : users.entrySet()) {
                    if (userEntry.getValue().getUserServiceId() != null	&& userSyncEnabledUserServiceIds.contains(userEntry.getValue().getUserServiceId())) {
                        // Keys are trimmed and lower-cased here and the request identifiers get
                        // the same treatment before lookup, so matching ignores case and
                        // surrounding spaces. Only accounts from user-sync-enabled services with a
                        // non-null service ID are indexed; any other identifier ends up as not
                        // found.
                        Set<UserAccount> existingMapping = identifierToUsers.computeIfAbsent(userEntry.getKey().trim().toLowerCase(), k -> new HashSet<>());
                        existingMapping.add(userEntry.getValue());
                    }
                }
                normalizedIdentifierType = "id";
                break;
            case "name":
                for (UserAccount userAccount : schedulerApplication.getUserServiceResource().getImmutableUsers().values()) {
                    if (userAccount.getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userAccount.getUserServiceId())) {
                        Set<UserAccount> existingMapping = identifierToUsers.computeIfAbsent(userAccount.getName().trim().toLowerCase(), k -> new HashSet<>());
                        existingMapping.add(userAccount);
                    }
                }
                normalizedIdentifierType = "name";
                break;
            case "email":
                for (UserAccount userAccount : schedulerApplication.getUserServiceResource().getImmutableUsers().values()) {
                    if (userAccount.getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userAccount.getUserServiceId()) && userAccount.hasEmail()) {
                        Set<UserAccount> existingMapping = identifierToUsers.computeIfAbsent(userAccount.getEmail().trim().toLowerCase(), k -> new HashSet<>());
                        existingMapping.add(userAccount);
                    }
                }
                normalizedIdentifierType = "email";
                break;
            default:
                return ExceptionUtils.toResponse("unknownIdentifierType");
        }

        // The date stamp is in UTC, so the file name does not depend on the server's zone.
        String currentDate = DateTimeFormatter
                .ofPattern("yyyyMMdd")
                .withZone(ZoneId.of("UTC"))
                .format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis()));
        // substring(0, 5) assumes the hold ID has at least five characters. A shorter ID throws
        // StringIndexOutOfBoundsException. Example file name: "20240101 Hold A (ab12c) - Custodian
        // Import.csv", before sanitizing.
        String fileName = FormattingUtils.sanitizeFilename(currentDate + " " + legalHold.getName() + " (" + legalHold.getId().substring(0, 5) + ") - Custodian Import.csv");
        UserImportResult importResult = new UserImportResult(fileName, userIdentifiers.size());
        List<LegalHoldParticipation> newLegalHoldParticipations = new ArrayList<>();
        try (Writer writer = new StringWriter();
             CSVWriter csvWriter = new CSVWriter(writer)) {
            csvWriter.writeNext(new String[]{StringUtils.capitalize(normalizedIdentifierType), "Status", "Details"});

            // One array is reused for every row. Both status and details are written on every path
            // before writeNext, so no value leaks from the previous row.
            String[] values = new String[3];
            Set<String> addedUserIds = new HashSet<>();
            for (String identifier : userIdentifiers) {
                values[0] = identifier;
                UserAccount userAccount;
                UserService userService;
                boolean userAdded = false;
                // Stays null for a null identifier, which then takes the "not found" branch and is
                // never dereferenced.
                Set<UserAccount> userAccounts = null;
                if(identifier != null){
                    userAccounts = identifierToUsers.get(identifier.trim().toLowerCase());
                }
                if (userAccounts != null) {
                    // One identifier can map to several accounts, for example a shared name across
                    // services. Candidates are tried in set order until one is added; the CSV row
                    // shows the outcome of the last candidate tried.
                    for(UserAccount candidate: userAccounts){
                        userAccount = candidate;
                        // The details column is cleared for each candidate so a rejection reason
                        // from an earlier candidate does not block a later one.
                        values[2] = null;
                        if (userAccount == null) {
                            values[2] = iu.getString("LegalHoldResource.UserImport.CustodianNotFound");
                        } else if (userAccount.getId() == null) {
                            values[2] = iu.getString("LegalHoldResource.UserImport.UserMissingId");
                        } else if (userAccount.getUserAccountState() == UserAccountState.DELETED) {
                            values[2] = iu.getString("LegalHoldResource.UserImport.UserDeleted");
                        } else if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                                // Runs only when the user is incompatible with the hold, so the
                                // inner compatibility checks always hold and the message depends
                                // only on the role. A role other than ADMINISTRATOR or CUSTODIAN
                                // leaves the details null, and the user may still be added.
                                switch (legalHoldRole) {
                                    case ADMINISTRATOR:
                                        if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                                            values[2] = iu.getString("LegalHoldResource.UserImport.ManagedUserAdminRequiresSsoLinks");
                                        }
                                        break;
                                    case CUSTODIAN:
                                        if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                                            values[2] = iu.getString("LegalHoldResource.UserImport.ManagedUserCustodianRequiresSsoLinks");
                                        }
                                        break;
                            default:
                                break;
                        }
                    } else {
                            userService = schedulerApplication.getUserServiceResource()
                                    .getUserService(userAccount.getUserServiceId());
                            if (userService == null) {
                                values[2] = iu.getString("LegalHoldResource.UserImport.UserServiceNotFound");
                            } else {
                                switch (legalHoldRole) {
                                    case ADMINISTRATOR:
                                        // Null or FALSE eligibility both reject, because only
                                        // Boolean.TRUE passes this comparison.
                                        if (userService.getUsersEligibleLegalHoldAdministrator() != Boolean.TRUE) {
                                            values[2] = iu.getString("LegalHoldResource.UserImport.UserNotEligibleAdmin");
                                        }
                                        break;
                                    case CUSTODIAN:
                                        if (userService.getUsersEligibleLegalHoldCustodian() != Boolean.TRUE) {
                                            values[2] = iu.getString("LegalHoldResource.UserImport.UserNotEligibleCustodian");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        if (values[2] == null) {
                            // Stops the same account from being added twice in one request, for
                            // example when two identifiers resolve to one user. It is checked
                            // before the DAO lookup for an existing participation.
                            if (addedUserIds.contains(userAccount.getId())) {
                                values[2] = iu.getString("LegalHoldResource.UserImport.SkippedDuplicateUser");
                            } else {
                                LegalHoldParticipation participation = schedulerApplication.getSchedulerConfigurationDao().getUserLegalHoldParticipation(legalHoldId, userAccount.getId(), legalHoldRole);
                                if (participation != null) {
                                    values[2] = iu.getString("LegalHoldResource.UserImport.CustodianAlreadyPresent");
                                } else {
                                    participation = new LegalHoldParticipation(legalHoldId, userAccount.getId(), legalHoldRole);
                                    newLegalHoldParticipations.add(participation);
                                    userAdded = true;
                                    values[1] = iu.getString("LegalHoldResource.UserImport.Added");
                                    values[2] = "";
                                }
                            }
                        }
                        // Stop at the first candidate that is added, so each identifier adds at
                        // most one account.
                        if (userAdded) {
                            addedUserIds.add(userAccount.getId());
                            break;
                        } else {
                            values[1] = iu.getString("LegalHoldResource.UserImport.NotAdded");
                        }
                    }
                } else {
                    values[1] = iu.getString("LegalHoldResource.UserImport.NotAdded");
                    values[2] = iu.getString("LegalHoldResource.UserImport.CustodianNotFound");
                }
                csvWriter.writeNext(values);
            }
            // All new participations are written in one call after the loop. If the loop throws,
            // nothing is stored. The CSV still records each identifier's result.
            schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newLegalHoldParticipations);

            importResult.setAddedUserIds(addedUserIds);
            // Counts every identifier that did not add a user. Example: 10 identifiers with 7
            // added gives a failed count of 3. Duplicates and not-found entries count as failures.
            importResult.setFailedCount(importResult.getTotalCount() - addedUserIds.size());
            importResult.setCsv(writer.toString());

            // Administrators are also recorded on the hold itself, so the hold is saved again.
            // Custodians are stored only as participations.
            if (legalHoldRole == LegalHoldRole.ADMINISTRATOR) {
                legalHold.getAdministratorIds().addAll(addedUserIds);
                schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
            }
        }

        if (legalHoldRole == LegalHoldRole.CUSTODIAN) {
            // The webhook is skipped when no custodians were added. The administrator branch below
            // always fires LEGAL_HOLD_MODIFIED, even when nothing was added.
            if (!newLegalHoldParticipations.isEmpty()) {
                SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                        EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED,
                        new LegalHoldParticipations(newLegalHoldParticipations),
                        user.getName());
            }
        } else {
            LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_MODIFIED,
                    eventResult, user.getName());

            trackLegalHoldUtilization(legalHold);
        }

        // Policies and cache keys are refreshed after every import so that later GET calls do not
        // return stale ETag-based cached lists.
        updateLegalHoldImplicitPolicies(legalHoldId);
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
        ResponseCache.getInstance().resetKeyId(CacheKey.USERS);
        return Response.status(Response.Status.OK).entity(importResult).build();
    }
}

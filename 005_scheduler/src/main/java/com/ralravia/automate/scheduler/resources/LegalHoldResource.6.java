package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.ralravia.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeInfo;
import com.ralravia.automate.utils.models.api.notice.UserNotice;
import com.ralravia.automate.utils.models.api.user.UserAccount;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Read-only REST endpoints for a legal hold's participations, trigger events, notice events and
 * notices. Each request first tries the response cache and builds the body only on a miss.
 */
@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);

    private final SchedulerApplication schedulerApplication;

    @Operation(
            tags = "Legal Hold",
            operationId = "GetLegalHoldParticipations",
            summary = "Get Legal Hold Participations",
            description = "Get participations for a legal hold",
            responses = {
                    @ApiResponse(
                            description = "The participations for a legal hold",
                            content = @Content(schema = @Schema(implementation = LegalHoldParticipations.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/participations")
    @GET
    public Response getParticipations(@Parameter(hidden = true) @Auth BearerUser user,
                                @Parameter(hidden = true) @Context HttpServletRequest request,
                                @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId){
        // The licence check runs before any lookup, so an unlicensed module gets no data and no
        // existence check on the legal hold ID.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        // An unknown legal hold ID is answered with 400 and the message key "cannotFindLegalHold",
        // not 404. The ID is echoed in the parameters.
        if(originalLegalHold == null){
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>(){{put("legalHoldId", legalHoldId);}}, Response.Status.BAD_REQUEST);
        }

        // The cache's last-modified stamp for this hold doubles as the version in the ETag built
        // below. The participations endpoint uses its own LEGAL_HOLD key.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD, legalHoldId);
        try {
            // A cache hit returns at once. A miss is signalled by CacheException, so the catch
            // block below is the normal build path, not an error path.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException cacheException){
            // Permissions are applied only on a cache miss. The ETag pairs the version with the
            // caller's short session ID, so a cached body is tied to one session rather than
            // shared across users.
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            // Without sensitive-view rights the caller still gets 200 with an empty list. The
            // hold's participations stay hidden, but the hold itself was already shown to exist.
            if (!legalHold.canViewSensitive()) {
                return Response
                        .status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new LegalHoldParticipations(new ArrayList<>()))
                        .build();
            }

            List<LegalHoldParticipation> viewableParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId);
            Map<String, UserAccount> users = schedulerApplication.getUserServiceResource().getImmutableUsers();
            SortedMap<String, LegalHoldParticipation> sortedParticipations = new TreeMap<>();
            for(LegalHoldParticipation legalHoldParticipation : viewableParticipations) {
                UserAccount participationUser = users.get(legalHoldParticipation.getUserId());
                if(participationUser != null) {
                    // The user ID suffix keeps two users with the same role and email apart. Two
                    // participations with the same role and user still collide, and only the later
                    // one is kept.
                    sortedParticipations.put(legalHoldParticipation.getRole() + "_" + participationUser.getEmail() + "_" + legalHoldParticipation.getUserId(), legalHoldParticipation);
                }
                else {
                    // Participations whose user is not in the user map are keyed with "N/A" in
                    // place of an email. Within a role they sort by that text, not by email.
                    sortedParticipations.put(legalHoldParticipation.getRole() + "_N/A_" + legalHoldParticipation.getUserId(), legalHoldParticipation);
                }
            }
            List<LegalHoldParticipation> sortedViewableParticipations = new ArrayList<>(sortedParticipations.values());

            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new LegalHoldParticipations(sortedViewableParticipations))
                    .build();
        }
    }

    /**
     * Non-HTTP accessor with no licence, existence or permission checks. The returned list comes
     * straight from the DAO in DAO order.
     */
    public List<LegalHoldParticipation> getParticipations(String legalHoldId){
        List<LegalHoldParticipation> participations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId);
        return participations;
    }

    @Operation(
            tags = "Legal Hold",
            operationId = "GetLegalHoldTriggerConfigurationEvents",
            summary = "Get Legal Hold Trigger Configuration Events",
            description = "Get trigger configuration events for a legal hold",
            responses = {
                    @ApiResponse(
                            description = "The job events for a legal hold",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = TriggerConfigurationEvent.class)))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/triggerConfigurationEvents")
    @GET
    public Response getTriggerConfigurationEvents(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId){
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if(originalLegalHold == null){
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>(){{put("legalHoldId", legalHoldId);}}, Response.Status.BAD_REQUEST);
        }

        // Trigger events have their own cache key, so they are versioned apart from participations
        // and notices.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD_TRIGGER_CONFIGURATION_EVENTS, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException cacheException){
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            if (!legalHold.canViewSensitive()) {
                return Response
                        .status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new ArrayList<TriggerConfigurationEvent>())
                        .build();
            }

            // The DAO result is copied before sorting, so the sort never mutates the DAO's list
            // and works even if that list is unmodifiable.
            List<TriggerConfigurationEvent> viewableTriggerConfigurationsEvents = new ArrayList<>(schedulerApplication.getSchedulerConfigurationDao().getTriggerConfigurationEvents(legalHoldId));
            // Events are returned oldest first. Comparator.comparing throws NullPointerException
            // if any triggered date is null.
            viewableTriggerConfigurationsEvents.sort(Comparator.comparing(TriggerConfigurationEvent::getTriggeredDate));
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(viewableTriggerConfigurationsEvents)
                    .build();
        }
    }

    @Operation(
            tags = "Legal Hold",
            operationId = "GetLegalHoldNoticeDatasetEvents",
            summary = "Get Legal Hold Notice Dataset Events",
            description = "Get notice dataset events for a legal hold",
            responses = {
                    @ApiResponse(
                            description = "The notice dataset events for a legal hold",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = NoticeDatasetEvent.class)))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/noticeDatasetEvents")
    @GET
    public Response getNoticeDatasetEvents(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId){
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if(originalLegalHold == null){
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>(){{put("legalHoldId", legalHoldId);}}, Response.Status.BAD_REQUEST);
        }

        // Notice dataset events, notice infos and user notices all share the NOTICES cache key. A
        // change to any notice refreshes the version for all three endpoints.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException cacheException){
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            if (!legalHold.canViewSensitive()) {
                return Response
                        .status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new HashMap<String, List<NoticeDatasetEvent>>())
                        .build();
            }

            // The map is returned unsorted, in whatever order the utility builds it.
            Map<String, List<NoticeDatasetEvent>> viewableNoticeDatasetEvents = schedulerApplication.getLegalHoldUtils().getLegalHoldNoticeDatasetEvents(legalHoldId);
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(viewableNoticeDatasetEvents)
                    .build();
        }
    }

    @Operation(
            tags = "Legal Hold",
            operationId = "GetLegalHoldNoticeInfos",
            summary = "Get Legal Hold Notice Infos",
            description = "Get notice infos for a legal hold",
            responses = {
                    @ApiResponse(
                            description = "The notice infos for a legal hold",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = NoticeInfo.class)))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/noticeInfos")
    @GET
    public Response getLegalHoldNoticeInfos(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context HttpServletRequest request,
                                    @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId){
        // Same guard order as the other endpoints: licence first, then existence, then cache, then
        // permissions.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if(originalLegalHold == null){
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>(){{put("legalHoldId", legalHoldId);}}, Response.Status.BAD_REQUEST);
        }

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException cacheException){
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            if (!legalHold.canViewSensitive()) {
                return Response
                        .status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new ArrayList<NoticeInfo>())
                        .build();
            }

            List<Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
            List<NoticeInfo> noticeInfos = new ArrayList<>();
            for(Notice noticeModel : noticeModels){
                // Each notice is built in its own try block. One notice with bad events or
                // parameters is logged and left out, and the rest are still returned.
                try {
                    List<NoticeEvent> noticeEvents = schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeModel.getId());
                    // Built-in parameters are resolved with a null second argument, so they are
                    // evaluated without any per-user context.
                    Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);
                    NoticeInfo noticeInfo = new NoticeInfo(noticeModel, noticeEvents);
                    // Parameters are evaluated after the NoticeInfo is built from the notice and
                    // its events, so placeholders are resolved against the assembled info.
                    noticeInfo.evaluateParameters(noticeParameters);
                    noticeInfos.add(noticeInfo);
                }
                catch (Exception exception){
                    LOGGER.error("Failed creating noticeInfo for: " + noticeModel.getId(), exception);
                }
            }
            // Notice infos are returned oldest first by created date. A null created date would
            // throw here, outside the per-notice try block.
            noticeInfos.sort(Comparator.comparing(NoticeInfo::getCreatedDate));

            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(noticeInfos)
                    .build();
        }
    }

    @Operation(
            tags = "Legal Hold",
            operationId = "GetLegalHoldUserNotices",
            summary = "Get Legal Hold User Notices",
            description = "Get legal hold notices for user",
            responses = {
                    @ApiResponse(
                            description = "The user notices",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = UserNotice.class)))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/userNotices")
    @GET
    public Response getLegalHoldUserNoticeModels(@Parameter(hidden = true) @Auth BearerUser user,
                                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                                 @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId){
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if(originalLegalHold == null){
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>(){{put("legalHoldId", legalHoldId);}}, Response.Status.BAD_REQUEST);
        }

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException cacheException) {
            // This endpoint needs only the plain view right, not sensitive view. Every caller sees
            // only their own notices, taken from the notice events for their user ID.
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(user.getId());
            // A caller with no ID or no matching user account gets an empty list with 200 instead
            // of an error.
            if (user.getId() == null || userAccount == null || !legalHold.canView()) {
                return Response
                        .status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new ArrayList<UserNotice>())
                        .build();
            }

            List<Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
            List<UserNotice> userNotices = new ArrayList<>();
            for(Notice noticeModel : noticeModels){
                // One UserNotice is built per event sent to this user, so a notice sent to the
                // same user twice appears twice.
                for(NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(noticeModel.getId(), user.getId())) {
                    // The model is built through the application singleton's notice resource, not
                    // through the injected schedulerApplication field, which is only passed in as
                    // an argument.
                    UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
                    // Each built notice carries its own view flag. Notices the caller may not view
                    // are dropped even though the hold-level view check passed.
                    if (userNotice.canView()) {
                        userNotices.add(userNotice);
                    }
                }
            }
            // User notices are returned oldest first by sent date. A null sent date makes this
            // sort throw.
            userNotices.sort(Comparator.comparing(UserNotice::getSentDate));
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(userNotices)
                    .build();
        }
    }

}

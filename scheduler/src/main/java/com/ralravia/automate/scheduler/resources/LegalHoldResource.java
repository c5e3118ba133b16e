/*
 * Serves the REST endpoints for legal holds. They create, update, delete and list holds, run
 * lifecycle commands (activate, release, archive, and issue or release holds for chosen users),
 * import participants, and export custodian responses as a zip of CSV and HTML files. An in-memory
 * map of holds keyed by id is filled by initializeLegalHoldsFromStore and answers every lookup, so
 * each write path mutates the cached object and then persists it through the configuration DAO.
 * Write endpoints run in a fixed order: licence check, lookup, permission check through the
 * security policy utility, validation, mutation, persistence, audit and webhook events,
 * utilization tracking, and finally resetting the response cache keys that the GET endpoints use
 * for ETag answers. Long work such as issuing holds, updating participations and deleting is
 * handed to a LegalHoldWorker. Its pending work and each hold's commandInProgress flag are checked
 * before a new command, update or delete is allowed to start.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.LegalHoldWorker;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldTaskState;
import com.ralravia.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.ResourceUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.legalhold.Command;
import com.ralravia.automate.utils.models.api.legalhold.JobTriggerType;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldCommand;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldState;
import com.ralravia.automate.utils.models.api.notice.NoticeConfiguration;
import com.ralravia.automate.utils.models.api.notice.NoticeTemplate;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.legalhold.LegalHoldEvent;
import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.ralravia.automate.utils.models.api.notice.NoticeType;
import com.ralravia.automate.utils.utilization.Notice;
import io.dropwizard.auth.AuthenticationException;
import java.util.Optional;
import java.util.stream.Collectors;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.QueryParam;
import au.com.bytecode.opencsv.CSVWriter;
import com.ralravia.automate.scheduler.utils.NoticeHtmlBuilder;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;
import com.ralravia.automate.utils.models.api.notice.FormElementType;
import com.ralravia.automate.utils.models.api.notice.FormOption;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeInfo;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;
import org.apache.commons.io.IOUtils;
import com.ralravia.automate.utils.general.SortingUtils;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.ralravia.automate.utils.models.api.legalhold.UserImportResult;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.internal.user.UserService;
import com.ralravia.automate.utils.responsecache.CacheException;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import org.apache.commons.lang3.StringUtils;
import com.ralravia.automate.utils.models.api.notice.UserNotice;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;
import javax.ws.rs.core.HttpHeaders;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.NoticeUtils;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldSubmission;
import com.ralravia.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfiguration;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import javax.ws.rs.PUT;
import com.ralravia.automate.utils.models.api.job.Priority;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import java.util.LinkedHashMap;
import com.ralravia.automate.utils.api.response.ResponseStatus;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.CustodianActivity;
import com.ralravia.automate.utils.utilization.CustodianNotice;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import javax.ws.rs.DELETE;
import org.jdbi.v3.core.statement.StatementException;

/**
 * Mounted under /v1/scheduler/legalHold. Methods that do not override the media types read and
 * write JSON; the export endpoints switch to zip output and to form or JSON input.
 */
@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {

    /**
     * These literals are the identifier type names accepted by the participations import. The
     * switch there matches the same three strings written out directly.
     */
    private static final String IDENTIFIER_TYPE_ID = "id";
    private static final String IDENTIFIER_TYPE_EMAIL = "email";
    private static final String IDENTIFIER_TYPE_NAME = "name";

    /**
     * Localized text from the SchedulerText bundle. It supplies the interrupted-task message,
     * admin email descriptions, audit change details and the localized cells written into the CSV
     * exports.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    /**
     * Runs the background tasks this resource submits: issuing and releasing holds, disabling
     * release notices, updating participations and deleting. isLegalHoldCommandInProgress also
     * asks it whether work is pending for a hold id.
     */
    private final LegalHoldWorker legalHoldWorker;
    /**
     * Cache of every legal hold by id, and the source for all reads in this class. A write must
     * update the cached object and persist it through the DAO. A delete must also remove the entry
     * here, or GET endpoints keep serving the hold.
     */
    private final Map<String, LegalHold> legalHolds;
    /**
     * Implicit administrator security policy for each hold id. updateLegalHoldImplicitPolicies
     * rebuilds it, and a hold has no entry when it has no administrators or its state is outside
     * LegalHold.manageStates.
     */
    private final Map<String, SecurityPolicy> implicitAdministratorPolicies;
    /**
     * Implicit custodian policy for each hold id. A hold has an entry only when it has custodians
     * and its state is in both LegalHold.manageStates and LegalHold.replyStates.
     */
    private final Map<String, SecurityPolicy> implicitCustodianPolicies;
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);

    /**
     * The worker is created here with the application, and the three maps start empty. They hold
     * nothing until initializeLegalHoldsFromStore loads the stored holds.
     */
    public LegalHoldResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        legalHoldWorker = new LegalHoldWorker(schedulerApplication);
        legalHolds = new HashMap<>();
        implicitAdministratorPolicies = new HashMap<>();
        implicitCustodianPolicies = new HashMap<>();
    }

    /**
     * Loads every stored hold into the cache and normalizes task states. A null task state becomes
     * done. Any state other than DONE or ERROR becomes an error whose localized message names the
     * old state under the TaskInterrupted key, so no hold is left looking busy with a task that
     * this process never started. Implicit policies are then rebuilt for each hold in turn.
     */
    public void initializeLegalHoldsFromStore() {
        LOGGER.info("Initializing Legal Holds from store");

        // The local list has the same name as the field, so the loop must write through
        // this.legalHolds to reach the cache.
        final List<LegalHold> legalHolds = schedulerApplication.getSchedulerConfigurationDao().getLegalHolds();
        for (final LegalHold legalHold : legalHolds) {
            this.legalHolds.put(legalHold.getId(), legalHold);
            if (legalHold.getTaskState() == null) {
                legalHold.setTaskDone();
            } else if (legalHold.getTaskState() != LegalHoldTaskState.DONE && legalHold.getTaskState() != LegalHoldTaskState.ERROR) {
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.TaskInterrupted", legalHold.getTaskState().getLocalizedString()));
            }
            // Passes no participation list, so each hold's participations are read from the DAO.
            // Each call also resets the SECURITY_POLICIES cache key, so the reset happens once per
            // stored hold.
            updateLegalHoldImplicitPolicies(legalHold.getId());
        }
    }

    /**
     * Convenience overload. Passing null makes the rebuild read the participations from the DAO.
     */
    public void updateLegalHoldImplicitPolicies(String legalHoldId) {
        updateLegalHoldImplicitPolicies(legalHoldId, null);
    }

    /**
     * Rebuilds both implicit policies for one hold. The old entries are removed first. A missing
     * hold, or one whose state is not in manageStates, therefore ends with no policies. The
     * administrator policy is built from the administrator participations. The custodian policy
     * needs custodians and a state in replyStates, and it is built from the hold alone. A caller
     * that already holds the participations can pass them to skip the DAO read, as addLegalHold
     * does.
     */
    public void updateLegalHoldImplicitPolicies(String legalHoldId, List<LegalHoldParticipation> legalHoldParticipations) {
        // Removal comes before the cache lookup. deleteLegalHold removes the hold from the cache
        // and then calls here, and this order still clears that hold's policies.
        implicitAdministratorPolicies.remove(legalHoldId);
        implicitCustodianPolicies.remove(legalHoldId);

        final LegalHold legalHold = legalHolds.get(legalHoldId);
        if (legalHold != null && LegalHold.manageStates.contains(legalHold.getState())) {
            final List<LegalHoldParticipation> administrators = new ArrayList<>();
            final List<LegalHoldParticipation> custodians = new ArrayList<>();
            // A null list means the caller did not supply participations, so they are read for
            // this hold.
            if (legalHoldParticipations == null) {
                legalHoldParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId());
            }
            // Each participation is sorted by role. A role other than ADMINISTRATOR or CUSTODIAN
            // falls into neither list and has no effect on the policies.
            for (final LegalHoldParticipation participation : legalHoldParticipations) {
                if (participation.getRole() == LegalHoldRole.ADMINISTRATOR) {
                    administrators.add(participation);
                } else if (participation.getRole() == LegalHoldRole.CUSTODIAN) {
                    custodians.add(participation);
                }
            }
            // At least one administrator is needed for a policy. The LegalHoldUtils builder
            // receives the hold and only the administrator participations.
            if (administrators.size() > 0) {
                final SecurityPolicy administratorPolicy = schedulerApplication.getLegalHoldUtils().buildAdministratorImplicitPolicy(legalHold, administrators);
                implicitAdministratorPolicies.put(legalHold.getId(), administratorPolicy);
            }
            // Both conditions must hold. For example, a hold with custodians whose state is in
            // manageStates but not in replyStates gets an administrator policy and no custodian
            // policy.
            if (custodians.size() > 0 && LegalHold.replyStates.contains(legalHold.getState())) {
                final SecurityPolicy custodianPolicy = schedulerApplication.getLegalHoldUtils().buildCustodianImplicitPolicy(legalHold);
                implicitCustodianPolicies.put(legalHold.getId(), custodianPolicy);
            }
        }

        // Flush the SecurityPolicies cache
        ResponseCache.getInstance().resetKeyId(CacheKey.SECURITY_POLICIES, "");
    }

    /**
     * Returns the shared cached instance, not a copy, so any setter called by a caller changes
     * what every later request sees. Unknown ids return null, and every endpoint turns that into
     * cannotFindLegalHold.
     */
    public LegalHold getLegalHold(String id) {
        return legalHolds.get(id);
    }

    /**
     * Returns the HashMap's live values view, so later adds and removes show through it.
     */
    public Collection<LegalHold> getLegalHolds() {
        return legalHolds.values();
    }

    /**
     * Builds a new list with all administrator policies first, followed by all custodian policies.
     * Changing the returned list does not affect the maps.
     */
    public List<SecurityPolicy> getLegalHoldImplicitPolicies() {
        final List<SecurityPolicy> implicitPolicies = new ArrayList<>(implicitAdministratorPolicies.values());
        implicitPolicies.addAll(implicitCustodianPolicies.values());
        return implicitPolicies;
    }

    /**
     * A hold counts as busy if a command has set its flag or the worker reports work for its id.
     * sendLegalHoldCommand, updateLegalHold and deleteLegalHold all refuse with
     * legalHoldCommandInProgress while this is true.
     */
    private boolean isLegalHoldCommandInProgress(LegalHold legalHold) {
        return legalHold.getCommandInProgress() || legalHoldWorker.containsWorkForLegalHold(legalHold.getId());
    }

    @Operation(
            tags = { "Legal Hold" },
            operationId = "SendLegalHoldCommand",
            summary = "Send Legal Hold Command",
            description = "Process legal hold commands",
            responses = {
                    @ApiResponse(
                            description = "The legal hold updated after the command",
                            content = @Content(schema = @Schema(implementation = LegalHold.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}/command")
    @POST
    public Response sendLegalHoldCommand(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
            @Parameter(description = "The legal hold command") LegalHoldCommand legalHoldCommand
    ) {
        // Commands need two licensed modules, standard scheduler and legal hold. Both are asserted
        // before the hold is looked up.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);

        LegalHold legalHold = getLegalHold(legalHoldId);
        if (legalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
                {
                    put("legalHoldId", legalHoldId);
                }
            }, Response.Status.BAD_REQUEST);
        }

        // Commands in this set need MODIFY. Every other command is allowed with either MODIFY or
        // MANAGE.
        final Set<Command> modifyOnlyCommands = new HashSet<>(Arrays.asList(Command.ARCHIVE));

        Command command = legalHoldCommand.getCommand();
        // Returns the hold with the calling user's permissions filled in. The check below reads
        // the permission set from this result.
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

        // A request is denied when MODIFY is missing and either the command is in the modify-only
        // set or MANAGE is also missing. For example, a MANAGE-only user may run ACTIVATE but gets
        // 403 for ARCHIVE, and a user with neither permission gets 403 for every command.
        if (!result.getUserPermissions().contains(Permission.MODIFY) &&
                (modifyOnlyCommands.contains(command) || !result.getUserPermissions().contains(Permission.MANAGE))) {

            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The busy check comes after the permission check, so callers without rights get 403
        // rather than the in-progress error.
        if (isLegalHoldCommandInProgress(legalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }
        try {
            // Marks the hold busy for the rest of the request. The finally block clears the flag
            // on every exit, including the early error returns inside the switch cases.
            legalHold.setCommandInProgress(true);

            // One UTC millisecond timestamp serves the start or end date, the last-changed date
            // and the audit event, so all of them carry the same value for a command.
            long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
            String remoteAddress = ResourceUtils.getRemoteIpAddresses(request);

            // These locals collect what the chosen case produced. Each shared step after the
            // switch runs only when its local was set: the schedule event, the audit event and the
            // admin email.
            LegalHoldEvent scheduleTriggerEvent = null;
            List<LegalHoldParticipation> affectedCustodianParticipations = null;

            EventType.Type eventType = null;
            String eventDetails = null;

            EmailType emailType = null;
            String emailDescription = null;

            // Only Boolean.TRUE counts as silent. Null and false both mean notices are sent.
            boolean silentLegalHold = legalHold.getSilent() == Boolean.TRUE ? true : false;

            switch (command) {
                // Activation is allowed only from DRAFT. It checks the data repository need, the
                // account states of administrators and custodians and, for non-silent holds, that
                // there is an administrator, an SMTP service and a scheduler URL. It then builds
                // notices, runs the matter-activate triggers, moves the hold to ACTIVE and queues
                // issuing holds to every custodian.
                case ACTIVATE: {
                    if (!LegalHoldState.DRAFT.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotDraft", Response.Status.BAD_REQUEST);
                    }

                    // Activating requires a data repository when an enabled hold, release or survey notice
                    // uses a template that needs one
                    String dataRepositoryId = legalHold.getDataRepositoryId();
                    // An id that no longer resolves to a repository counts the same as having
                    // none.
                    boolean hasDataRepository = dataRepositoryId != null &&
                            schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null;
                    boolean requiresDataRepository = false;
                    Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHold.getSurveyNoticeConfigurations();
                    // Templates are scanned only when there is no repository and the hold is not
                    // silent. In every other case requiresDataRepository stays false and the
                    // repository check below passes.
                    if (!hasDataRepository && !silentLegalHold) {
                        List<NoticeConfiguration> noticeConfigurations = new ArrayList<>();
                        // The hold and release configurations are always scanned, and the survey
                        // configurations are added when the map exists. The recurring
                        // configuration takes no part in this check.
                        noticeConfigurations.add(legalHold.getHoldNoticeConfiguration());
                        noticeConfigurations.add(legalHold.getReleaseNoticeConfiguration());

                        if (surveyNoticeConfigurations != null) {
                            noticeConfigurations.addAll(surveyNoticeConfigurations.values());
                        }

                        // Disabled configurations are skipped. The first enabled one whose
                        // template reports requiresDataRepository ends the scan.
                        for (NoticeConfiguration noticeConfiguration : noticeConfigurations) {
                            if (!Boolean.TRUE.equals(noticeConfiguration.getEnabled())) {
                                continue;
                            }

                            NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource()
                                    .getNoticeTemplate(noticeConfiguration.getNoticeTemplateId());

                            if (noticeTemplate.requiresDataRepository()) {
                                requiresDataRepository = true;
                                break;
                            }
                        }
                    }
                    // Activation fails only when both are true: no usable repository and an
                    // enabled notice template that needs one.
                    if (!hasDataRepository && requiresDataRepository) {
                        return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Response.Status.BAD_REQUEST);
                    }

                    // Check all users on the matter to see if they are disabled
                    // need to make sure all matter administrators have access
                    // Custodians can have "INACTIVE" users but not "DISABLED" users
                    List<LegalHoldParticipation> administratorParticipations = schedulerApplication.getSchedulerConfigurationDao()
                            .getLegalHoldParticipations(legalHoldId, LegalHoldRole.ADMINISTRATOR);
                    // Both participation lists are read by role from the DAO. The custodian list
                    // later becomes the set of recipients for the issue task.
                    List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao()
                            .getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

                    // One list collects disabled names for both roles. The administrator check
                    // returns before the custodian loop runs, so a custodian error lists only
                    // custodians.
                    List<String> disabledUserNames = new ArrayList<>();
                    for (LegalHoldParticipation legalHoldParticipation : administratorParticipations) {
                        // Administrators must be enabled along with their user service. The
                        // custodian loop uses the looser check that also accepts inactive
                        // accounts.
                        if (!schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabled(legalHoldParticipation.getUserId())) {
                            UserAccount disabledUser = schedulerApplication.getUserServiceResource().getUser(legalHoldParticipation.getUserId());

                            // When the account cannot be found, the raw user id is reported in
                            // place of a name.
                            if (disabledUser == null) {
                                disabledUserNames.add(legalHoldParticipation.getUserId());
                            } else {
                                disabledUserNames.add(disabledUser.getName());
                            }
                        }
                    }
                    // All offending names are joined with newlines into a single names value in
                    // the error response.
                    if (disabledUserNames.size() > 0) {
                        return ExceptionUtils.toResponse("cannotActivateWithDisabledAdministrators", new HashMap<String, String>() {
                            {
                                put("names", String.join("\n", disabledUserNames));
                            }
                        }, Response.Status.BAD_REQUEST);
                    }

                    // Same scan for custodians, where an inactive account passes and a disabled
                    // one fails.
                    for (LegalHoldParticipation legalHoldParticipation : custodianParticipations) {
                        if (!schedulerApplication.getUserServiceResource().getUserAndServiceIsEnabledOrInactive(legalHoldParticipation.getUserId())) {
                            UserAccount disabledUser = schedulerApplication.getUserServiceResource().getUser(legalHoldParticipation.getUserId());

                            if (disabledUser == null) {
                                disabledUserNames.add(legalHoldParticipation.getUserId());
                            } else {
                                disabledUserNames.add(disabledUser.getName());
                            }
                        }
                    }
                    if (disabledUserNames.size() > 0) {
                        return ExceptionUtils.toResponse("cannotActivateWithDisabledCustodians", new HashMap<String, String>() {
                            {
                                put("names", String.join("\n", disabledUserNames));
                            }
                        }, Response.Status.BAD_REQUEST);
                    }

                    // Silent Legal Holds do not require administrators, smtp service, or scheduler url
                    if (silentLegalHold == false) {
                        // A non-silent hold needs at least one administrator. Silent holds skip
                        // this check along with the SMTP and URL checks below.
                        if (administratorParticipations.size() == 0) {
                            return ExceptionUtils.toResponse("activeLegalHoldRequiresAdmin", Response.Status.BAD_REQUEST);
                        }

                        // The SMTP id must be set and must still resolve to a third-party service.
                        String smtpServerId = legalHold.getSmtpServerId();
                        if (smtpServerId == null ||
                                schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(smtpServerId) == null) {
                            return ExceptionUtils.toResponse("activeLegalHoldRequiresSmtp", Response.Status.BAD_REQUEST);
                        }

                        String schedulerUrl = legalHold.getSchedulerUrl();
                        // A null URL, or one that is only whitespace, is rejected.
                        if (schedulerUrl == null || schedulerUrl.trim().length() == 0) {
                            return ExceptionUtils.toResponse("activeLegalHoldRequiresSchedulerUrl", Response.Status.BAD_REQUEST);
                        }

                        // Build the notices when activating the legal hold
                        schedulerApplication.getNoticeUtils()
                                .buildOrUpdateNotices(legalHoldId, legalHold.getHoldNoticeConfiguration());

                        // Build survey notices, only for one that user has enabled
                        if (surveyNoticeConfigurations != null) {
                            for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
                                if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE) {
                                    schedulerApplication.getNoticeUtils()
                                            .buildOrUpdateNotices(legalHoldId, surveyNoticeConfiguration);
                                }
                            }
                        }

                        // Recurring and release notices are built as well
                        schedulerApplication.getNoticeUtils()
                                .buildOrUpdateNotices(legalHoldId, legalHold.getRecurringNoticeConfiguration());
                        schedulerApplication.getNoticeUtils()
                                .buildOrUpdateNotices(legalHoldId, legalHold.getReleaseNoticeConfiguration());
                    }

                    // Runs the matter trigger configurations bound to ON_MATTER_ACTIVATE while the
                    // state is still DRAFT. The state changes on the next line.
                    schedulerApplication.getLegalHoldUtils().handleMatterTriggerConfiguration(legalHold,
                            JobTriggerType.ON_MATTER_ACTIVATE);

                    // The state and start date are changed on the shared cached object before the
                    // issue task is given that object.
                    legalHold.setState(LegalHoldState.ACTIVE);
                    legalHold.setStartDate(lastChangedDate);
                    // Queues issuing holds for every custodian participation read above. The hold
                    // itself is saved after the switch.
                    legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    // Recorded so that the schedule worker fires its activation event for these
                    // custodians once the hold has been saved.
                    scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_ACTIVATED;
                    affectedCustodianParticipations = custodianParticipations;

                    // The audit event type is set here, with empty details. The audit entry is
                    // written after the switch.
                    eventType = EventType.Type.LEGAL_HOLD_ACTIVATED;
                    eventDetails = "";

                    // The admin email is sent after the switch, and only if the hold's SMTP
                    // service still resolves then.
                    emailType = EmailType.LEGAL_HOLD_ACTIVATED;
                    emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldActivatedEmailDescription", legalHold.getName());

                    // The webhook payload is the hold with the acting user's permissions applied.
                    // It is sent before the hold is persisted.
                    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ACTIVATED, eventResult, user.getName());

                    // Notice utilization is recorded here and when an active hold is updated, but
                    // not on RELEASE or ARCHIVE.
                    trackLegalHoldUtilization(legalHold);
                    trackLegalHoldNoticesUtilization(legalHold);

                    break;
                }
                // Release is allowed only from ACTIVE. It queues releasing holds for every current
                // custodian, moves the hold to RELEASED and stamps the end date with the command
                // timestamp.
                case RELEASE: {
                    if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotActive", Response.Status.BAD_REQUEST);
                    }

                    List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao()
                            .getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);
                    legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    legalHold.setState(LegalHoldState.RELEASED);
                    legalHold.setEndDate(lastChangedDate);

                    scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_RELEASED;
                    affectedCustodianParticipations = custodianParticipations;

                    eventType = EventType.Type.LEGAL_HOLD_RELEASED;
                    eventDetails = "";

                    emailType = EmailType.LEGAL_HOLD_RELEASED;
                    emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldReleasedEmailDescription", legalHold.getName());

                    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_RELEASED, eventResult, user.getName());

                    trackLegalHoldUtilization(legalHold);
                    break;
                }
                // Archiving is allowed only from RELEASED and is refused while jobs still use the
                // hold; verifyNotUsedInJobs returns the ready error response in that case. The
                // hold moves to ARCHIVED, disabling its release notice is queued, and the
                // ON_MATTER_ARCHIVED triggers run.
                case ARCHIVE: {
                    if (!LegalHoldState.RELEASED.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotReleased", Response.Status.BAD_REQUEST);
                    }

                    // A null result means no job uses this hold and archiving may go on.
                    Response errorResponse = schedulerApplication.getLegalHoldUtils().verifyNotUsedInJobs(user, legalHoldId);
                    if (errorResponse != null) {
                        return errorResponse;
                    }

                    legalHold.setState(LegalHoldState.ARCHIVED);
                    legalHoldWorker.submitDisableReleaseNoticeTask(legalHold);

                    eventType = EventType.Type.LEGAL_HOLD_ARCHIVED;
                    eventDetails = "";

                    emailType = EmailType.LEGAL_HOLD_ARCHIVED;
                    emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldArchivedEmailDescription", legalHold.getName());

                    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ARCHIVED, eventResult, user.getName());

                    schedulerApplication.getLegalHoldUtils().handleMatterTriggerConfiguration(legalHold,
                            JobTriggerType.ON_MATTER_ARCHIVED);

                    trackLegalHoldUtilization(legalHold);

                    // Rebuilt after the state change, so the policies reflect ARCHIVED. The
                    // ACTIVATE and RELEASE cases do not rebuild policies here.
                    updateLegalHoldImplicitPolicies(legalHoldId);
                    break;
                }
                // Issues the hold to specific users on an active hold. The requested ids become
                // custodian participations, with missing ones added, and only those go to the
                // worker. No audit event, email or schedule event follows, because this case
                // leaves those locals null.
                case ISSUE_HOLD: {
                    if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotActive", Response.Status.BAD_REQUEST);
                    }

                    // The returned list mixes existing participations with ones just inserted, so
                    // a user who is already a custodian gets the notice again.
                    List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold,
                            legalHoldCommand.getUserIds());

                    legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    break;
                }
                // Mirror of ISSUE_HOLD that queues releasing holds for the named users. As there,
                // eligible requested users who were not yet custodians are first added as
                // custodians.
                case RELEASE_HOLD: {
                    if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
                        return ExceptionUtils.toResponse("legalHoldIsNotActive", Response.Status.BAD_REQUEST);
                    }

                    List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold,
                            legalHoldCommand.getUserIds());

                    legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

                    break;
                }
                // Any other command value gets the generic noSuchCommand response, and the finally
                // block still clears the busy flag.
                default: {
                    return ExceptionUtils.toResponse("noSuchCommand");
                }
            }
            // ACTIVATE and RELEASE leave the last-changed fields untouched. Every other successful
            // command stamps the time and the acting user's name and id.
            if (command != Command.ACTIVATE && command != Command.RELEASE) {
                legalHold.setLastChangedDate(lastChangedDate);
                legalHold.setLastChangedBy(user.getName());
                legalHold.setLastChangedByUserId(user.getId());
            }

            // Persists the cached hold. Every case that reaches this point has changed it in
            // place.
            schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);

            // Only ACTIVATE, RELEASE and ARCHIVE set an event type, so only they write an audit
            // entry.
            if (eventType != null) {
                schedulerApplication.getAuditLogDao().addAuditEvent(
                        new AuditEvent(UidUtils.getRandom(), legalHold.getId(), lastChangedDate, user.getName(), eventType,
                                eventDetails, remoteAddress));
            }

            // The SMTP service is looked up again from the hold's current id. If it no longer
            // resolves, no admin email is sent and the command still succeeds.
            ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource()
                    .getThirdPartyService(legalHold.getSmtpServerId());
            if (emailType != null && smtpService != null) {
                schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold, emailType, emailDescription);
            }

            // Resets the cache keys that the GET endpoints read: the hold list, this hold, this
            // hold's notices, and users. The next conditional GET therefore misses and rebuilds.
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.USERS);

            // Schedule events fire last, after the hold is persisted and the caches are reset.
            if (scheduleTriggerEvent != null) {
                schedulerApplication.getScheduleWorker()
                        .triggerLegalHoldEvent(scheduleTriggerEvent, legalHold, affectedCustodianParticipations);
            }

            // The response carries the permission-annotated hold as it stands after the command.
            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } finally {
            // Runs after every return inside the try. The busy flag therefore never survives the
            // request, whether the command succeeded or failed.
            legalHold.setCommandInProgress(false);
        }
    }

    /**
     * Adds custodian participations to the db for the user ids that do not already have one
     * @param legalHold the legal hold
     * @param userIds the ids of the custodian users
     * @return the existing and the new custodian participations
     */
    private List<LegalHoldParticipation> addAndGetCustodianParticipationsForUserIds(LegalHold legalHold, Set<String> userIds) {
        // Copies the requested ids so the caller's set is not changed. Once the stream below has
        // run, this copy holds only ids that have no custodian participation. For example,
        // requested {a,b,c} with existing custodians {b,d} keeps b's participation and leaves
        // {a,c} to add.
        Set<String> newUserIds = new HashSet<>(userIds);
        // The filter keeps an existing participation only if its user id was requested, and the
        // remove call inside the filter is what shrinks newUserIds. Custodian d in the example is
        // not returned.
        List<LegalHoldParticipation> custodianParticipations = schedulerApplication
            .getSchedulerConfigurationDao()
            .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN)
            .stream().filter(participation -> newUserIds.remove(participation.getUserId()))
            .collect(Collectors.toList());

        List<LegalHoldParticipation> newCustodianParticipations = new ArrayList<>();
        // Each remaining id is skipped, with an info log, when the account is missing, is not
        // eligible as a custodian, or is incompatible with this hold's silent and login-link
        // settings.
        for (String userId : newUserIds) {
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
            if (userAccount == null) {
                LOGGER.info("Skipping user " + userId + ", not found");
                continue;
            }
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.CUSTODIAN, userAccount)) {
                LOGGER.info("Skipping user " + userAccount.getName() + ", not eligible for Legal Hold custodian");
                continue;
            }
            if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                LOGGER.info("Skipping user " + userAccount.getName() + " (" + userAccount.getPlatform() + "), not compatible with Legal Hold");
                continue;
            }
            LegalHoldParticipation custodianParticipation = new LegalHoldParticipation(legalHold.getId(), userAccount.getId(), LegalHoldRole.CUSTODIAN);
            newCustodianParticipations.add(custodianParticipation);
        }
        // The new participations are inserted in one call, which may be given an empty list. The
        // result lists the existing matches first and then the newly inserted participations.
        schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newCustodianParticipations);
        custodianParticipations.addAll(newCustodianParticipations);
        return custodianParticipations;
    }

    /**
     * Gets the utilization Notice models used by a legal hold
     * @param legalHold The legal hold
     * @return The list of Notice used by this legal hold
     */
    private List<Notice> getLegalHoldNoticesUtilization(LegalHold legalHold) {
        // Returns the utilization Notice models for this hold. Each carries the notice id, hold
        // id, type name and template id.
        List<Notice> notices = new ArrayList<>();

        // A silent hold is represented by the one synthetic notice from getSilentNotice and by
        // nothing else.
        if (legalHold.getSilent() != null && legalHold.getSilent()) {
            // add the internal notice model for silent hold
            notices.add(getSilentNotice(legalHold));
        } else {
            // add notice models that belong to a notice configuration
            Map<String, List<NoticeConfiguration>> noticeConfigurations = new HashMap<>();
            // add hold notice configuration
            List<NoticeConfiguration> holdConfigurations = new ArrayList<>();
            holdConfigurations.add(legalHold.getHoldNoticeConfiguration());
            // Configurations are grouped by NoticeType name. The group key becomes the type string
            // on each utilization notice built below.
            noticeConfigurations.put(NoticeType.HOLD.name(), holdConfigurations);
            // add release notice configuration
            List<NoticeConfiguration> releaseConfigurations = new ArrayList<>();
            releaseConfigurations.add(legalHold.getReleaseNoticeConfiguration());
            noticeConfigurations.put(NoticeType.RELEASE.name(), releaseConfigurations);
            // add recurring notice configuration
            List<NoticeConfiguration> recurringConfigurations = new ArrayList<>();
            if (legalHold.getRecurringNoticeConfiguration() != null) {
                recurringConfigurations.add(legalHold.getRecurringNoticeConfiguration());
            }
            noticeConfigurations.put(NoticeType.RECURRING.name(), recurringConfigurations);
            // add survey notice configurations
            List<NoticeConfiguration> surveyConfigurations = new ArrayList<>();
            surveyConfigurations.addAll(legalHold.getSurveyNoticeConfigurations().values());
            noticeConfigurations.put(NoticeType.SURVEY.name(), surveyConfigurations);
            // get the actual notice models that were used as reminder/escalate, and add them into their respective list
            List<NoticeConfiguration> reminderConfigurations = new ArrayList<>();
            List<NoticeConfiguration> escalationConfigurations = new ArrayList<>();
            // Reminder and escalation notices are not configured on the hold directly. A
            // configuration may point at one by notice id, and that notice's own configuration is
            // fetched from the notice resource and filed under REMINDER or ESCALATION.
            for (String noticeType : noticeConfigurations.keySet()) {
                for (NoticeConfiguration noticeConfiguration : noticeConfigurations.get(noticeType)) {
                    if (noticeConfiguration.getReminderNoticeId() != null) {
                        com.ralravia.automate.utils.models.api.notice.Notice reminderNoticeModel =
                            schedulerApplication.getNoticeResource().getNotice(noticeConfiguration.getReminderNoticeId());
                        reminderConfigurations.add(reminderNoticeModel.getConfiguration());
                    }
                    if (noticeConfiguration.getEscalateNoticeId() != null) {
                        com.ralravia.automate.utils.models.api.notice.Notice escalateNoticeModel =
                            schedulerApplication.getNoticeResource().getNotice(noticeConfiguration.getEscalateNoticeId());
                        escalationConfigurations.add(escalateNoticeModel.getConfiguration());
                    }
                }
            }
            // These two groups are added only after the scan, so the scan never walks them and
            // reminders of reminders are not followed.
            noticeConfigurations.put(NoticeType.REMINDER.name(), reminderConfigurations);
            noticeConfigurations.put(NoticeType.ESCALATION.name(), escalationConfigurations);
            // One utilization notice is made per configuration that has a built notice id.
            // Configurations whose notices have not been built yet have a null id and are skipped.
            for (String noticeType : noticeConfigurations.keySet()) {
                for (NoticeConfiguration noticeConfiguration : noticeConfigurations.get(noticeType)) {
                    if (noticeConfiguration.getNoticeId() == null) {
                        // no notice to add
                        continue;
                    }
                    Notice utilizationNotice = new Notice();
                    utilizationNotice.setNoticeId(noticeConfiguration.getNoticeId());
                    utilizationNotice.setLegalHoldId(legalHold.getId());
                    utilizationNotice.setNoticeType(noticeType);
                    utilizationNotice.setNoticeTemplateId(noticeConfiguration.getNoticeTemplateId());
                    notices.add(utilizationNotice);
                }
            }
        }
        return notices;
    }

    /**
     * Returns the response of getLegalHoldResponsesAsCsvInternal for export options passed as a query parameter
     *
     * @param legalHoldId the hold id
     * @param formDataJson the notice export options
     * @return the csv-based custodian responses as a zip file
     */
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Produces({"application/zip"})
    @Path("/{legalHoldId}/export")
    public Response getLegalHoldResponsesAsCsvForm(
        @Auth BearerUser user,
        @PathParam("legalHoldId") String legalHoldId,
        @QueryParam("formData") String formDataJson
    ) {
        // The options arrive as a JSON string in the formData query parameter and are parsed into
        // the same options object that the JSON POST receives.
        LegalHoldExportOptions noticeExportOptions = SerializationUtils.fromJson(formDataJson, LegalHoldExportOptions.class);
        return getLegalHoldResponsesAsCsvInternal(user, legalHoldId, noticeExportOptions);
    }

    /**
     * Returns the response of getLegalHoldResponsesAsCsvInternal for a form encoded request
     *
     * @param token the bearer token
     * @param legalHoldId the hold id
     * @param formDataJson the notice export options
     * @return the csv-based custodian responses as a zip file
     */
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Produces({"application/zip"})
    @Consumes({"application/x-www-form-urlencoded"})
    @Path("/{legalHoldId}/export")
    public Response getLegalHoldResponsesAsCsvForm(
        @Parameter(hidden = true) @Context HttpServletRequest req,
        @FormParam("token") String token,
        @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
        @Parameter(description = "The notice export options", schema = @Schema(implementation = LegalHoldExportOptions.class)) @FormParam("formData") String formDataJson
    ) throws AuthenticationException {
        // This variant takes its credentials from the token form field, not from the @Auth
        // parameter used by the other two. An empty result from authenticateWithUiToken gives a
        // 403 before any options are parsed.
        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);
        if (user.isEmpty()){
            return ExceptionUtils.buildForbiddenResponse("Unauthenticated", legalHoldId);
        }
        LegalHoldExportOptions noticeExportOptions = SerializationUtils.fromJson(formDataJson, LegalHoldExportOptions.class);
        return getLegalHoldResponsesAsCsvInternal(user.get(),legalHoldId, noticeExportOptions);
    }

    /**
     * Returns the custodian-responses as a zipped csv response
     *
     * @param user the authenticated user
     * @param legalHoldId the hold id
     * @param noticeExportOptions options for the export
     * @return the csv-based custodian responses as a zip file
     */
    @Operation(tags = "Legal Hold", operationId = "GetLegalHoldResponses", summary = "Get Legal Hold Responses",
            description = "Download custodian responses as a zipped csv file",
            responses = {@ApiResponse(
                    description = "Custodian responses as a CSV string",
                    content = @Content(schema = @Schema(implementation = String.class))
            )}
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Produces({"application/zip"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{legalHoldId}/export")
    public Response getLegalHoldResponsesAsCsv(
            @Auth @Parameter(hidden=true) BearerUser user,
            @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
            @Parameter(description = "The notice export options") LegalHoldExportOptions noticeExportOptions
    ) {
        // All three export variants end here, so licence, lookup and permission checks are shared.
        return getLegalHoldResponsesAsCsvInternal(user, legalHoldId, noticeExportOptions);
    }

	/*
	 * CSV Data Models
	 * - Custodians Overview CSV
	 * 	1. Status
	 * 	2. Name
	 * 	3. Email
	 * 	4. Has Uploaded Data
	 * 	5. Has Collected Data
	 * 	6. Has Collections
	 * - Datasets Overview CSV
	 *  1. Name
	 *  2. Email
	 *  3. Dataset ID
	 *  4. Dataset Type
	 *  5. Dataset Name
	 *  6. Collection ID
	 *  7. Collection Name
	 * - Notices Overview CSV
	 * 	1. Type
	 * 	2. Subject
	 * 	3. Sent
	 * 	4. Viewed
	 * 	5. Responded
	 * 	6. Escalated
	 * - Notice Responses CSV
	 * 	1. Custodian (name)
	 * 	2. Response Date (string)
	 * 	3. Escalated Date (string)
	 * 	n. 1st form element label (string)
	 * 	n. ... form elements
	 */
	private Response getLegalHoldResponsesAsCsvInternal(BearerUser user, String legalHoldId, LegalHoldExportOptions noticeExportOptions) {
		// Exports need both modules licensed, the same as lifecycle commands.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);
		
		// Find legal hold
		LegalHold legalHold = getLegalHold(legalHoldId);
		if (legalHold == null) {
			return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
				put("legalHoldId", legalHoldId);
			}}, Response.Status.BAD_REQUEST);
		}

		// Permissions are computed for the caller on the cached hold, as in the other endpoints.
		LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

		// The caller needs VIEW_SENSITIVE or MANAGE. VIEW alone gets 403.
		if (!(result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) && !(result.getUserPermissions().contains(Permission.MANAGE))) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);

			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		
		// The zip is written by the JAX-RS runtime after this method returns, inside write(). The
		// anonymous class's fields carry data gathered at the start of write() to the private
		// writer methods.
		StreamingOutput streamingOutput = new StreamingOutput() {
			// Requested notice ids that belong to this hold and still resolve. Filled only when a
			// notice output was chosen.
			Set<String> noticeIds;
			// Notice events for each id in noticeIds. Filled at the same time as noticeIds.
			Map<String, List<NoticeEvent>> noticeIdToEvents;
			// Notice dataset events keyed by user id, from LegalHoldUtils. The presence of a
			// user's key is what marks "has uploaded data".
			Map<String, List<NoticeDatasetEvent>> userToNoticeDatasetEvents;
			// Trigger configuration events keyed by user id. Each event is added once for every
			// user id it lists.
			Map<String, List<TriggerConfigurationEvent>> userToTriggerConfigurationEvents;
			// Custodian participations of this hold. Loaded only for the custodian or dataset
			// overview.
			List<LegalHoldParticipation> custodianParticipations;
			
			@Override
			public void write(OutputStream outputStream) throws WebApplicationException {
		    	// Closing the zip also closes the buffered stream and the response stream it
		    	// wraps. Data is gathered only for the chosen outputs, and each writer runs only
		    	// under an option that is also one of the gathering conditions, so no writer reads
		    	// an unfilled field.
		    	try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
					// The custodian list, dataset events and trigger events feed both overview
					// files, so they are loaded if either option is set.
					if (noticeExportOptions.getExportCustodiansOverview() || noticeExportOptions.getExportDatasetsOverview()) {
						custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);
						
						// Create map of user to list of notice dataset events
						userToNoticeDatasetEvents = schedulerApplication.getLegalHoldUtils().getLegalHoldNoticeDatasetEvents(legalHoldId);
						
						// Create map of user to trigger configuration events
						userToTriggerConfigurationEvents = new HashMap<>();
						
						// An event that lists several users is appended to each user's list. For
						// example, one event for users u1 and u2 makes both count as having
						// collected data.
						for (TriggerConfigurationEvent triggerConfigurationEvent : schedulerApplication.getSchedulerConfigurationDao().getTriggerConfigurationEvents(legalHoldId)) {
							for (String userId : triggerConfigurationEvent.getUserIds()) {
								userToTriggerConfigurationEvents.computeIfAbsent(userId, k -> new ArrayList<>()).add(triggerConfigurationEvent);
							}
						}
					}

					// Notice ids and events are shared by the notices overview, the responses CSVs
					// and the HTML pages, so any of the three options triggers loading them.
					if (noticeExportOptions.getExportNoticesOverview() || noticeExportOptions.getExportNoticeResponses() || noticeExportOptions.getExportUserNoticeHtml()) {
						// Get event info for all notices that belong to this legal hold
						Set<String> legalHoldNoticeIds = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId)
							.stream()
							.map(com.ralravia.automate.utils.models.api.notice.Notice::getId)
							.collect(Collectors.toSet());
						// Requested ids are kept only if they belong to this hold and the notice
						// resource still returns them. Ids from another hold are silently dropped,
						// and the export never reads notices outside this hold.
						noticeIds = noticeExportOptions.getNoticeIds()
							.stream()
							.filter(legalHoldNoticeIds::contains)
							.filter(id -> schedulerApplication.getNoticeResource().getNotice(id) != null)
							.collect(Collectors.toSet());

						// One DAO query per kept notice. The map key is the notice id itself.
						noticeIdToEvents = noticeIds.stream()
							.collect(Collectors.toMap(
								// Tie this to the notice Id
								noticeId -> noticeId,
								// Get all the notice events for the notice Id
								noticeId -> schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeId)
							));
					}
					
					if (noticeExportOptions.getExportCustodiansOverview()) {
						writeCustodiansOverview(zipOutputStream);
					}
					
					if (noticeExportOptions.getExportDatasetsOverview()) {
						writeDatasetsOverview(zipOutputStream);
					}
					
					// Silent holds produce only the custodian and dataset overviews, whatever the
					// three notice options request.
					if (legalHold.getSilent() != Boolean.TRUE) {
						if (noticeExportOptions.getExportNoticesOverview()) {
							writeNoticesOverview(zipOutputStream);
						}
						
						if (noticeExportOptions.getExportNoticeResponses()) {
							writeNoticeResponses(zipOutputStream);
						}
						
						if (noticeExportOptions.getExportUserNoticeHtml()) {
							writeUserNoticeHtmls(zipOutputStream);
						}
					}
				} catch (Exception e) {
					// The exception is logged and not rethrown. The try-with-resources closes the
					// zip, so the client receives an archive holding the entries written before
					// the failure.
					LOGGER.error("Error during legal hold export: " + legalHoldId, e);
				}
		    }
			
			// Builds the whole CSV in a StringWriter and then writes it as a single zip entry. A
			// failure is logged and that entry is left out; the other files are still written.
			private void writeCustodiansOverview(ZipOutputStream zipOutputStream) {
				// Write custodian overview CSV
				try (
					Writer writer = new StringWriter();
					CSVWriter csvWriter = new CSVWriter(writer)
				) {
					// The header names six columns.
					String[] overviewHeaders = { "Status", "name", "email", "Has Uploaded Data", "Has Collected Data", "Has Collections" };
					csvWriter.writeNext(overviewHeaders);

					// Write custodian info to CSV
					for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
						// Each row has six cells. The status is the localized text for
						// "CustodianState." followed by the participation's custodian state.
						String[] values = new String[6];
						
						// Get user status
						values[0] = iu.getString("CustodianState." + custodianParticipation.getCustodianState());

						// Get user info from user service
						String userId = custodianParticipation.getUserId();
						UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
						// A missing account falls back to the user id in the name column and an
						// empty email.
						if (userAccount != null) {
							values[1] = userAccount.getName();
							values[2] = userAccount.getEmail();
						} else {
							values[1] = custodianParticipation.getUserId();
							values[2] = "";
						}

						// Get whether they have uploaded data based on notices
						boolean hasUploadedData = userToNoticeDatasetEvents.containsKey(userId);
						// Booleans are written through localized keys ending in true or false, so
						// the CSV shows translated words rather than true and false.
						values[3] = iu.getString("LegalHoldResource.Boolean." + hasUploadedData);

						// Get whether they have collected data based on trigger configurations
						boolean hasJobs = false;
						// A missing or empty list means no collection jobs were triggered for the
						// custodian.
						List<TriggerConfigurationEvent> triggerConfigurationEvents = userToTriggerConfigurationEvents.get(userId);
						if (triggerConfigurationEvents != null && triggerConfigurationEvents.size() > 0) {
							hasJobs = true;
						}

						values[4] = iu.getString("LegalHoldResource.Boolean." + hasJobs);

						// Write row to CSV
						csvWriter.writeNext(values);
					}
					
					// Fixed name at the root of the zip.
					String custodiansOverviewCsvName = "Custodians Overview.csv";
					zipOutputStream.putNextEntry(new ZipEntry(custodiansOverviewCsvName));
					zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error writing custodians overview info CSV", e);
				}
			}
			
			// Writes one row per notice dataset event of each custodian, so a custodian with three
			// uploads gets three rows. Custodians without events produce no rows.
			private void writeDatasetsOverview(ZipOutputStream zipOutputStream) {
				// Write datasets overview CSV
				try (
					Writer writer = new StringWriter();
					CSVWriter csvWriter = new CSVWriter(writer)
				) {

					String[] overviewHeaders = { "name", "email", "Dataset ID", "Dataset Type", "Dataset Name", "Collection ID", "Collection Name" };
					csvWriter.writeNext(overviewHeaders);

					for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
						
						String userId = custodianParticipation.getUserId();
						UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);

						// Write notice dataset events to CSV
						List<NoticeDatasetEvent> noticeDatasetEvents = userToNoticeDatasetEvents.get(custodianParticipation.getUserId());
						// A custodian without a key in the dataset events map is skipped.
						if (noticeDatasetEvents != null) {
							for (NoticeDatasetEvent noticeDatasetEvent : noticeDatasetEvents) {
								String[] values = buildDatasetEvent(userAccount, userId, noticeDatasetEvent.getDatasetId(), null);

								csvWriter.writeNext(values);
							}
						}
					}
					
					String datasetsOverviewCsvName = "Datasets Overview.csv";
					zipOutputStream.putNextEntry(new ZipEntry(datasetsOverviewCsvName));
					zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error writing datasets overview info CSV", e);
				}
			}
			
			// Builds a seven-cell row matching the datasets header. The name and email fall back
			// to the user id and an empty email when the account is missing. The dataset id is
			// always written. The two collection cells are always empty strings.
			private String[] buildDatasetEvent(UserAccount userAccount, String userId, String datasetId, String collectionId) {
				String[] values = new String[7];
				
				if (userAccount != null) {
					values[0] = userAccount.getName();
					values[1] = userAccount.getEmail();
				} else {
					values[0] = userId;
					values[1] = "";
				}
				
				// Add dataset info
				values[2] = datasetId;

				// If the dataset cannot be found, the type and name cells stay null, and CSVWriter
				// writes them as empty fields.
				Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
				if (dataset != null) {
					values[3] = LocalizableEnumUtils.getLocalizedString("SchedulerText", dataset.getType());
					values[4] = dataset.getName();
				}

				values[5] = "";
				values[6] = "";

				return values;
			}
			
			// One row per kept notice. Sent, viewed, responded and escalated counts come from
			// NoticeInfo, built over that notice's events, after built-in parameters have been
			// applied to its subject.
			private void writeNoticesOverview(ZipOutputStream zipOutputStream) {
				try (
					Writer writer = new StringWriter();
					CSVWriter csvWriter = new CSVWriter(writer)
				) {
					// Write notices overview CSV headers
					String[] overviewHeaders = { "Type", "Subject", "Sent", "Viewed", "Responded", "Escalated" };
					csvWriter.writeNext(overviewHeaders);

					// Write notices CSV
					for (String noticeId : noticeIds) {
						// Get notice info
						com.ralravia.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);
						// Built-in parameters are computed for the notice with no event, passed as
						// null, and applied to the subject text.
						Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);

						// The events map holds an entry for every id in noticeIds, because both
						// were built from the same filtered set.
						NoticeInfo noticeInfo = new NoticeInfo(noticeModel, noticeIdToEvents.get(noticeId));
						noticeInfo.evaluateParameters(noticeParameters);

						// Build CSV row
						String[] values = {
							LocalizableEnumUtils.getLocalizedString("SchedulerText", noticeInfo.getType()),
							noticeInfo.getSubject(),
							String.valueOf(noticeInfo.getEventsCount()),
							String.valueOf(noticeInfo.getViewedCount()),
							String.valueOf(noticeInfo.getRespondedCount()),
							String.valueOf(noticeInfo.getEscalatedCount())
						};

						// Write row to CSV
						csvWriter.writeNext(values);
					}

					String noticesOverviewCsvName = "Notices Overview.csv";
					zipOutputStream.putNextEntry(new ZipEntry(noticesOverviewCsvName));
					zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error writing notices overview info CSV", e);
				}
			}
			
			// Writes one Responses.csv into each notice's folder, for every notice that has survey
			// form options. Each notice has its own try block, so a failing notice is logged and
			// the rest are still written.
			private void writeNoticeResponses(ZipOutputStream zipOutputStream) {
				// Dates are formatted in UTC with the zone shown. For example, epoch 0
				// milliseconds prints as 1970-01-01 00:00:00 UTC.
				DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.of("UTC"));
				for (String noticeId : noticeIds) {
					// Get notice info
					com.ralravia.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);

					// Skip any notices without response options
					if (!noticeModel.hasSurveyFormOptions()) {
						continue;
					}

					Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);
					
					// Write survey option responses for the notice to CSV
					try (
						Writer writer = new StringWriter();
						CSVWriter csvWriter = new CSVWriter(writer)
					) {
						// Create basic headers list for CSV
						List<String> responseHeaders = Arrays.asList("Custodian", "Response Date", "Escalated Date");
						// The three fixed columns are Custodian, Response Date and Escalated Date.
						// Their count is also the column offset at which form answers start.
						List<String> headers = new ArrayList<>(responseHeaders);

						// Add notice forms labels to header
						List<FormOption> formOptions = new ArrayList<>(noticeModel.getSurveyFormOptions());
						// HEADER elements hold no answer and get no column. The removal is made on
						// a copied list, so the notice's own form options are not changed.
						formOptions.removeIf(formOption -> formOption.getType() == FormElementType.HEADER);

						for (FormOption formOption : formOptions) {
							String description;
							// Checkboxes and data uploads take their column title from the label.
							// Every other element type takes it from its description.
							switch (formOption.getType()) {
								case DATA_UPLOAD:
								case CHECKBOX: {
									description = formOption.getLabel();
									break;
								}
								default: {
									description = formOption.getDescription();
									break;
								}
							}

							// Notice-level built-in parameters are applied to each column title,
							// the same as to the notice subject.
							description = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, description);

							headers.add(description);
						}

						csvWriter.writeNext(headers.toArray(new String[0]));

						for (NoticeEvent noticeEventModel : noticeIdToEvents.get(noticeId)) {
							// Each row is as wide as the header, so every cell is filled below.
							String[] values = new String[headers.size()];

							UserAccount noticeEventUser = schedulerApplication.getUserServiceResource().getUser(noticeEventModel.getUserId());
							Long respondedDate = noticeEventModel.getLastRespondedDate();
							Long escalatedDate = noticeEventModel.getEscalatedDate();

							// Add custodian name
							if (noticeEventUser != null) {
								values[0] = noticeEventUser.getName();
							} else {
								// N/A when the event's user account cannot be found.
								values[0] = "N/A";
							}

							// Add response date
							if (respondedDate != null) {
								values[1] = excelDateTimeFormatter.format(java.time.Instant.ofEpochMilli(respondedDate));
							} else {
								// Events without a response date show N/A here. A missing
								// escalated date is shown as an empty cell.
								values[1] = "N/A";
							}

							// Add escalated date
							if (escalatedDate != null) {
								values[2] = excelDateTimeFormatter.format(java.time.Instant.ofEpochMilli(escalatedDate));
							} else {
								values[2] = "";
							}

							// Get survey values for the notice event
							Map<String, String> surveyFormValues = noticeEventModel.getSurveyFormValues();

							// The answer for form element i goes to column i plus 3, so with two
							// remaining form elements the row has five cells. Answers are shown
							// only when the event has a response date and a stored value for that
							// element's key; otherwise the cell is empty.
							for (int i = 0; i < formOptions.size(); i++) {
								FormOption formOption = formOptions.get(i);
								
								if (respondedDate != null && surveyFormValues != null && surveyFormValues.get(formOption.getKey()) != null) {
									String value = surveyFormValues.get(formOption.getKey());

									// Convert checkbox values
									if (formOption.getType() == FormElementType.CHECKBOX) {
										// parseBoolean returns true only for "true", ignoring
										// case, so any other stored value prints as the localized
										// unchecked text.
										if (Boolean.parseBoolean(value)) {
											value = iu.getString("LegalHoldResource.SurveyValue.Checked");
										} else {
											value = iu.getString("LegalHoldResource.SurveyValue.Unchecked");
										}
									}

									// Convert data upload file paths to human-readable file paths, one per line; add on the file size
									if (formOption.getType() == FormElementType.DATA_UPLOAD) {
										// An upload answer is used as a dataset id. Each root file
										// becomes its relative path, a slash, and its display
										// size, with one file per line; a missing path shows as
										// N/A.
										List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(value);

										value = datasetFileInfos.stream()
											.map(fileInfo -> {
												String relativePath = fileInfo.getRelativePath();

												if (relativePath == null) {
													relativePath = "N/A";
												}

												return relativePath + " / " + FormattingUtils.sizeToDisplaySize(fileInfo.getSize());
											})
											.collect(Collectors.joining("\n"));
									}

									values[i + responseHeaders.size()] = value;
								} else {
									values[i + responseHeaders.size()] = "";
								}
							}

							csvWriter.writeNext(values);
						}
						
						// The CSV sits in the notice's folder, named by getNoticeFolderName. Two
						// notices with the same evaluated subject still get different folders
						// because of the short id.
						String noticeModelCsvName = getNoticeFolderName(noticeModel, noticeParameters) + "/Responses.csv";
						zipOutputStream.putNextEntry(new ZipEntry(noticeModelCsvName));
						zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
					} catch (Exception e) {
						LOGGER.error("Error writing notice CSV for " + noticeId, e);
					}
				}
			}
			
			// Renders one HTML page per notice event under each notice's HTML folder. The
			// stylesheet is either inlined into every page or written once as styles.css at the
			// zip root and linked, as the inline-CSS configuration flag decides.
			private void writeUserNoticeHtmls(ZipOutputStream zipOutputStream) throws IOException {
				NoticeHtmlBuilder noticeHtmlBuilder = new NoticeHtmlBuilder(schedulerApplication, user, noticeExportOptions);
				
				// Any failure while loading or copying the CSS is logged, and the pages are still
				// written afterward without it.
				try (InputStream stylesInputStream = this.getClass().getResourceAsStream("/templates/userNoticeStyles.css")) {
					if (schedulerApplication.getConfiguration().getInlineUserNoticeCss()) {
						String cssText = IOUtils.toString(stylesInputStream, StandardCharsets.UTF_8);

						noticeHtmlBuilder.addStyleElement(cssText);
					} else {
						// The stylesheet entry sits at the root of the zip, next to the notice
						// folders.
						zipOutputStream.putNextEntry(new ZipEntry("styles.css"));

						try (
							ReadableByteChannel stylesReadableChannel = Channels.newChannel(stylesInputStream)
						) {
							// Left open: closing this channel would close the zip stream
							WritableByteChannel zipWriteableChannel = Channels.newChannel(zipOutputStream);
							// A standard channel copy. read fills the buffer, flip prepares it for
							// draining into the zip, the inner loop writes until the buffer is
							// empty, and compact keeps any unwritten bytes before the next read.
							// The copy ends when read returns minus one.
							ByteBuffer buffer = ByteBuffer.allocate(8192);

							while(stylesReadableChannel.read(buffer) != -1){
								buffer.flip();
								while(buffer.hasRemaining()){
									zipWriteableChannel.write(buffer);
								}
								buffer.compact();
							}
							// The link climbs two levels because each page sits at the notice
							// folder, then HTML, then the file. From there the root styles.css is
							// two directories up.
							noticeHtmlBuilder.linkStyleSheet("../../styles.css");
						}
					}
				} catch (Exception e) {
					LOGGER.error("Cannot add HTML notice CSS", e);
				}
				
				for (String noticeId : noticeIds) {
					// Create notice model object
					com.ralravia.automate.utils.models.api.notice.Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeId);
					// Called once per notice before that notice's events are printed with the same
					// builder.
					noticeHtmlBuilder.imprintNotice(notice);
					
					for (NoticeEvent noticeEvent : noticeIdToEvents.get(noticeId)) {
						String htmlResult = noticeHtmlBuilder.printNoticeEvent(noticeEvent);

				    	// Replace any built-in parameters
						Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeEventParameters = schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
						String html = schedulerApplication.getNoticeUtils().evaluateParameters(noticeEventParameters, htmlResult);
						
						// Write file
						UserAccount noticeEventUser = schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
						// Falls back to the event id when the user account cannot be found.
						String username = (noticeEventUser != null) ? noticeEventUser.getName() : noticeEvent.getId();

						String sanitizedUserName = FormattingUtils.sanitizeFilename(username);
						// The first five characters of the event id tell apart pages of users who
						// share a name. For example, two users both named Jane Doe yield two
						// differently suffixed files in the same HTML folder.
						String userNoticeHtmlName = getNoticeFolderName(notice, noticeEventParameters) + "/HTML/" + sanitizedUserName + " (" + noticeEvent.getId().substring(0,5) + ").html";

						zipOutputStream.putNextEntry(new ZipEntry(userNoticeHtmlName));
						zipOutputStream.write(html.getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			
			// The folder name is the subject, then the notice's short id in parentheses.
			// Parameters are evaluated in that text and the result is sanitized for use as a file
			// name.
			private String getNoticeFolderName(com.ralravia.automate.utils.models.api.notice.Notice noticeModel, Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters) {
				String folderName = noticeModel.getSubject() + " (" + UidUtils.getShortId(noticeModel.getId()) + ")";
				String evaluatedFolderName = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, folderName);
				return FormattingUtils.sanitizeFilename(evaluatedFolderName);
			}
		};
		
		// The zip file name is eight UTC date digits, a space, the hold name and its short id in
		// parentheses, sanitized, with .zip added when the response is built.
		DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC"));
		String fileName = FormattingUtils.sanitizeFilename(fileDateTimeFormatter.format(java.time.Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis())) + " " + legalHold.getName() + " (" + UidUtils.getShortId(legalHold.getId()) + ")");
		
		// Wraps the streaming body in a response with the zip name as the download file name.
		// Errors raised inside write() can no longer change this response.
		return ResponseUtils.buildStreamingOutputResponse(streamingOutput, fileName + ".zip");
	}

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
        // The ETag is the list's last-modified stamp joined to the caller's short session id, so
        // cached answers are per session. getResponse throws CacheException when it cannot answer
        // from the cache, and the catch block builds the full response.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLDS, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<LegalHold> viewableLegalHolds = new ArrayList<>();
            for (LegalHold legalHold : legalHolds.values()) {
                // Only holds the caller can view are returned. Each one is normalized before being
                // added, and the list is sorted by name.
                LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                if (result.canView()) {
                    // normalize is called on the result returned by setUserPermissions. The list
                    // shown to the caller is built from these results.
                    result.normalize();
                    viewableLegalHolds.add(result);
                }
            }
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
        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if (originalLegalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        // Shares the per-hold LEGAL_HOLD key, which sendLegalHoldCommand and addLegalHold reset
        // after they add audit events.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<AuditEvent> auditEvents = new ArrayList<>();
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            Set<Permission> permissions = legalHold.getUserPermissions();
            // The caller needs both VIEW and VIEW_SENSITIVE. Otherwise an empty list is returned
            // with status 200, not 403.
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
        // Only the standard scheduler module is asserted here, not the legal hold module.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LegalHold legalHold = getLegalHold(legalHoldId);
        if (legalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        // MODIFY or MANAGE is enough to import participants of either role.
        if (!result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MANAGE)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Only users from services with user sync enabled can be matched. Users from any other
        // service are reported as not found.
        Set<String> userSyncEnabledUserServiceIds = schedulerApplication.getUserServiceResource().getUserSyncEnabledUserServiceIds();

        // Maps each normalized identifier to the synced user accounts it may refer to
        Map<String, Set<UserAccount>> identifierToUsers = new HashMap<>();
        String normalizedIdentifierType;
        // Each branch indexes synced users by the chosen attribute, trimmed and lower-cased, so
        // matching ignores case and surrounding spaces. Several accounts can share one key; for
        // example, two services may each have a user named "Alex".
        switch (identifierType) {
            case "id":
                Map<String, UserAccount> users = schedulerApplication.getUserServiceResource().getImmutableUsers();
                for (Map.Entry<String, UserAccount> userEntry : users.entrySet()) {
                    if (userEntry.getValue().getUserServiceId() != null	&& userSyncEnabledUserServiceIds.contains(userEntry.getValue().getUserServiceId())) {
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
                    // Users without an email are left out of the email index, so they can never
                    // match by email.
                    if (userAccount.getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userAccount.getUserServiceId()) && userAccount.hasEmail()) {
                        Set<UserAccount> existingMapping = identifierToUsers.computeIfAbsent(userAccount.getEmail().trim().toLowerCase(), k -> new HashSet<>());
                        existingMapping.add(userAccount);
                    }
                }
                normalizedIdentifierType = "email";
                break;
            // Any other identifier type is refused before any CSV is produced.
            default:
                return ExceptionUtils.toResponse("unknownIdentifierType");
        }

        String currentDate = DateTimeFormatter
                .ofPattern("yyyyMMdd")
                .withZone(ZoneId.of("UTC"))
                .format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis()));
        // The report name is the UTC date digits, the hold name, the first five characters of the
        // hold id and a fixed suffix, sanitized for use as a file name.
        String fileName = FormattingUtils.sanitizeFilename(currentDate + " " + legalHold.getName() + " (" + legalHold.getId().substring(0, 5) + ") - Custodian Import.csv");
        // The total counts every submitted identifier, including blanks, duplicates and nulls, so
        // the failed count below covers them too.
        UserImportResult importResult = new UserImportResult(fileName, userIdentifiers.size());
        List<LegalHoldParticipation> newLegalHoldParticipations = new ArrayList<>();
        try (Writer writer = new StringWriter();
             CSVWriter csvWriter = new CSVWriter(writer)) {
            // The first header cell is Id, Name or Email, from capitalizing the normalized type.
            csvWriter.writeNext(new String[]{StringUtils.capitalize(normalizedIdentifierType), "Status", "Details"});

            // One array serves every row. writeNext writes the row into the StringWriter at once,
            // and each identifier sets the cells before its single writeNext call.
            String[] values = new String[3];
            // Ids added in this call. They catch the same user being reached twice within one
            // import and are returned in the result.
            Set<String> addedUserIds = new HashSet<>();
            for (String identifier : userIdentifiers) {
                values[0] = identifier;
                UserAccount userAccount;
                UserService userService;
                boolean userAdded = false;
                Set<UserAccount> userAccounts = null;
                // A null identifier leaves userAccounts null, so its row reports not found.
                if(identifier != null){
                    userAccounts = identifierToUsers.get(identifier.trim().toLowerCase());
                }
                if (userAccounts != null) {
                    // Candidates that share the key are tried in turn. The loop stops at the first
                    // one added; if none is added, the row keeps the Not Added status and the
                    // reason from the last candidate tried.
                    for(UserAccount candidate: userAccounts){
                        userAccount = candidate;
                        values[2] = null;
                        if (userAccount == null) {
                            values[2] = iu.getString("LegalHoldResource.UserImport.CustodianNotFound");
                        } else if (userAccount.getId() == null) {
                            values[2] = iu.getString("LegalHoldResource.UserImport.UserMissingId");
                        } else if (userAccount.getUserAccountState() == UserAccountState.DELETED) {
                            values[2] = iu.getString("LegalHoldResource.UserImport.UserDeleted");
                        } else if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
                                // An incompatible user gets a role-specific message that login
                                // links are needed. A role other than these two leaves the reason
                                // null, which lets the user through to be added.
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
                            // A compatible user is then checked against its user service's
                            // eligibility flag for the requested role. Only Boolean.TRUE counts as
                            // eligible.
                            userService = schedulerApplication.getUserServiceResource()
                                    .getUserService(userAccount.getUserServiceId());
                            if (userService == null) {
                                values[2] = iu.getString("LegalHoldResource.UserImport.UserServiceNotFound");
                            } else {
                                switch (legalHoldRole) {
                                    case ADMINISTRATOR:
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

                        // No problem was found. A user already added in this import is reported as
                        // a duplicate. A user who already has this role on the hold is reported as
                        // present. Anyone else gets a new participation and the Added status.
                        if (values[2] == null) {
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
            // All new participations are inserted in one call after the loop, so the CSV is fully
            // built before the DAO is touched.
            schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newLegalHoldParticipations);

            importResult.setAddedUserIds(addedUserIds);
            // failed equals total minus added. For example, 5 identifiers with 3 users added
            // report 2 failed, whatever the reasons were.
            importResult.setFailedCount(importResult.getTotalCount() - addedUserIds.size());
            importResult.setCsv(writer.toString());

            // Administrator ids are also kept on the hold itself, so they are added to its set in
            // place and the hold is saved again. Custodians exist only as participations.
            if (legalHoldRole == LegalHoldRole.ADMINISTRATOR) {
                legalHold.getAdministratorIds().addAll(addedUserIds);
                schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
            }
        }

        // A custodian import fires a custodians-added webhook only when something was added. An
        // administrator import always fires a modified webhook and tracks hold utilization.
        if (legalHoldRole == LegalHoldRole.CUSTODIAN) {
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

        // Policies are rebuilt from the DAO, which now includes the new participations, and the
        // list, hold and user caches are reset.
        updateLegalHoldImplicitPolicies(legalHoldId);
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
        ResponseCache.getInstance().resetKeyId(CacheKey.USERS);
        return Response.status(Response.Status.OK).entity(importResult).build();
    }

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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        if(originalLegalHold == null){
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>(){{put("legalHoldId", legalHoldId);}}, Response.Status.BAD_REQUEST);
        }

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LEGAL_HOLD, legalHoldId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException cacheException){
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            // Callers without VIEW_SENSITIVE get an empty participations object with status 200.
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
            // Sorted by the key role_email_userId, or role_N/A_userId for unknown users. Entries
            // group by the role's string form and then order by email. The user id suffix keeps
            // two participations that share a role and email apart.
            SortedMap<String, LegalHoldParticipation> sortedParticipations = new TreeMap<>();
            for(LegalHoldParticipation legalHoldParticipation : viewableParticipations) {
                UserAccount participationUser = users.get(legalHoldParticipation.getUserId());
                if(participationUser != null) {
                    sortedParticipations.put(legalHoldParticipation.getRole() + "_" + participationUser.getEmail() + "_" + legalHoldParticipation.getUserId(), legalHoldParticipation);
                }
                else {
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
     * Unfiltered participations straight from the DAO, with no permission check. Intended for
     * callers inside the application.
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

        // Uses a cache key of its own, separate from the hold and notice keys.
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

            // Copied into a new list before sorting, so the DAO's list is not reordered. Events
            // sort by triggered date, oldest first.
            List<TriggerConfigurationEvent> viewableTriggerConfigurationsEvents = new ArrayList<>(schedulerApplication.getSchedulerConfigurationDao().getTriggerConfigurationEvents(legalHoldId));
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

        // Shares the per-hold NOTICES key with the notice info and user notice endpoints.
        // sendLegalHoldCommand, addLegalHold, updateLegalHold and deleteLegalHold reset that key.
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

            // Returned as a map of user id to that user's notice dataset events, the same shape
            // the export uses.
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

            List<com.ralravia.automate.utils.models.api.notice.Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
            List<NoticeInfo> noticeInfos = new ArrayList<>();
            // A notice whose info cannot be built is logged and left out, rather than failing the
            // whole response.
            for(com.ralravia.automate.utils.models.api.notice.Notice noticeModel : noticeModels){
                try {
                    List<NoticeEvent> noticeEvents = schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeModel.getId());
                    Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);
                    NoticeInfo noticeInfo = new NoticeInfo(noticeModel, noticeEvents);
                    noticeInfo.evaluateParameters(noticeParameters);
                    noticeInfos.add(noticeInfo);
                }
                catch (Exception exception){
                    LOGGER.error("Failed creating noticeInfo for: " + noticeModel.getId(), exception);
                }
            }
            // Sorted by created date, oldest first.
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
            LegalHold legalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            // The caller's own account is needed because only that user's notice events are
            // returned.
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(user.getId());
            // Callers with no id or no account, or without VIEW on the hold, get an empty list
            // with status 200.
            if (user.getId() == null || userAccount == null || !legalHold.canView()) {
                return Response
                        .status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new ArrayList<UserNotice>())
                        .build();
            }

            List<com.ralravia.automate.utils.models.api.notice.Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNotices(legalHoldId);
            List<UserNotice> userNotices = new ArrayList<>();
            for(com.ralravia.automate.utils.models.api.notice.Notice noticeModel : noticeModels){
                // One DAO query per notice, each filtered to the calling user's events.
                for(NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(noticeModel.getId(), user.getId())) {
                    UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource().buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
                    // Each user notice is built by the notice resource, which decides canView;
                    // notices that fail it are dropped.
                    if (userNotice.canView()) {
                        userNotices.add(userNotice);
                    }
                }
            }
            // Sorted by sent date, oldest first.
            userNotices.sort(Comparator.comparing(UserNotice::getSentDate));
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(userNotices)
                    .build();
        }
    }

  @Operation(
      tags = "Legal Hold",
      operationId = "AddLegalHold",
      summary = "Add Legal Hold",
      description = "Add a new legal hold",
      responses = {
          @ApiResponse(
              description = "The legal hold that was added",
              content = @Content(schema = @Schema(implementation = LegalHold.class)
              )),
          @ApiResponse(responseCode = "400", description = "A legal hold with the same name already exists")
      }
  )
  @SecurityRequirement(name = "Bearer_Token")
  @POST
  public Response addLegalHold(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The legal hold to add", schema = @Schema(implementation = LegalHoldSubmission.class))
          LegalHoldSubmission legalHoldSubmission) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

    // Creating a hold needs CREATE on the built-in legal holds scope. This check runs before the
    // matter is looked up.
    Set<Identifier> resourceIdentifiers = new HashSet<>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.CREATE)) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    final String matterId = legalHoldSubmission.getMatterId();
    Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
    if (matter == null) {
      return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<String, String>() {{
        put("matterId", matterId);
      }}, Response.Status.BAD_REQUEST);
    }
    // The target matter must grant MODIFY or MODIFY_CHILDREN and must be enabled.
    Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();
    if (!(matterPermissions.contains(Permission.MODIFY) ||
        matterPermissions.contains(Permission.MODIFY_CHILDREN))) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    if (!matter.getEnabled()) {
      return ExceptionUtils.toResponse("matterNotEnabled", Response.Status.BAD_REQUEST);
    }

    // Strings are trimmed before the remaining checks. The client id is always taken from the
    // matter, whatever the submission carried.
    FormattingUtils.trimAllStrings(legalHoldSubmission);
    legalHoldSubmission.setClientId(matter.getClientId());

    // A chosen repository must be viewable through any one of three scopes: resources, all data
    // repositories, or its own id. System users skip this check.
    if (legalHoldSubmission.getDataRepositoryId() != null) {
      resourceIdentifiers = new HashSet<>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
      resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, legalHoldSubmission.getDataRepositoryId()));
      if (!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
    }

    // getResponseThirdPartyService throws a ResponseException carrying a ready response when it
    // cannot return the service, and that response is returned as is. Non-system callers also need
    // VIEW on the service.
    if (legalHoldSubmission.getSmtpServerId() != null) {
      try {
        // Getting the third party service; validating permissions below.
        ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource().getResponseThirdPartyService(legalHoldSubmission.getSmtpServerId());
        if (!(user instanceof SystemBearerUser)) {
          Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpService).getUserPermissions();
          if (!thirdPartyServicePermissions.contains(Permission.VIEW)) {
            return ExceptionUtils.buildForbiddenResponse(user.toString(), legalHoldSubmission);
          }
        }
      } catch (ResponseException e) {
        return e.getResponse();
      }
    }

    // A blank name is refused. Names must be unique, ignoring case, across every cached hold; for
    // example, "Case A" conflicts with an existing "case a".
    String name = legalHoldSubmission.getName();
    if (name == null || name.trim().length() == 0) {
      return ExceptionUtils.toResponse("legalHoldNameMissing", Response.Status.BAD_REQUEST);
    }
    name = name.trim();
    for (LegalHold legalHold : legalHolds.values()) {
      if (name.equalsIgnoreCase(legalHold.getName())) {
        return ExceptionUtils.toResponse("legalHoldNameExists", Response.Status.BAD_REQUEST);
      }
    }
    legalHoldSubmission.setName(name);

    // Notice settings and parameters are validated only for non-silent holds. For a silent hold
    // these submitted fields are not checked here.
    if (!Boolean.TRUE.equals(legalHoldSubmission.getSilent())) {
      NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
      if (holdNoticeConfiguration == null) {
        return ExceptionUtils.toResponse("missingHoldNoticeConfiguration", Response.Status.BAD_REQUEST);
      }
      // Hold and release notices are forced enabled and given their types, whatever the client
      // sent. Each then goes through the checks in this order: template permission, validity,
      // template existence.
      holdNoticeConfiguration.setEnabled(true);
      holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);
      if (!validatePermissionForNoticeTemplate(user, holdNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      if (!holdNoticeConfiguration.isValid()) {
        return ExceptionUtils.toResponse("holdNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
      }
      NoticeTemplate holdNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(holdNoticeConfiguration.getNoticeTemplateId());
      if (holdNoticeTemplate == null) {
        return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
          put("noticeTemplateId", holdNoticeConfiguration.getNoticeTemplateId());
        }}, Response.Status.BAD_REQUEST);
      }

      // Survey answers can be triggered by the hold response only if the hold template has survey
      // form options. When there are none, or no trigger was given, the trigger falls back to
      // ON_HOLD.
      if (legalHoldSubmission.getSurveyNoticesTrigger() == null ||
          !holdNoticeTemplate.hasSurveyFormOptions()) {
        legalHoldSubmission.setSurveyNoticesTrigger(SurveyNoticesTrigger.ON_HOLD);
      }

      NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
      if (releaseNoticeConfiguration == null) {
        return ExceptionUtils.toResponse("missingReleaseNoticeConfiguration", Response.Status.BAD_REQUEST);
      }
      releaseNoticeConfiguration.setEnabled(true);
      releaseNoticeConfiguration.setNoticeType(NoticeType.RELEASE);
      if (!validatePermissionForNoticeTemplate(user, releaseNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
        ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
      }
      if (!releaseNoticeConfiguration.isValid()) {
        return ExceptionUtils.toResponse("releaseNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
      }
      NoticeTemplate releaseNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(releaseNoticeConfiguration.getNoticeTemplateId());
      if (releaseNoticeTemplate == null) {
        return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
          put("noticeTemplateId", releaseNoticeConfiguration.getNoticeTemplateId());
        }}, Response.Status.BAD_REQUEST);
      }

      NoticeConfiguration recurringNoticeConfiguration = legalHoldSubmission.getRecurringNoticeConfiguration();
      // The recurring notice is optional and is checked only when enabled. Its type is set only in
      // that case.
      if (recurringNoticeConfiguration != null && Boolean.TRUE.equals(recurringNoticeConfiguration.getEnabled())) {
        recurringNoticeConfiguration.setNoticeType(NoticeType.RECURRING);
        if (!validatePermissionForNoticeTemplate(user, recurringNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
          ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
        if (!recurringNoticeConfiguration.isValid()) {
          return ExceptionUtils.toResponse("recurringNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
        }
        if (recurringNoticeConfiguration.getEnabled() == Boolean.TRUE &&
            schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(recurringNoticeConfiguration.getNoticeTemplateId()) == null) {
          return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
            put("noticeTemplateId", recurringNoticeConfiguration.getNoticeTemplateId());
          }}, Response.Status.BAD_REQUEST);
        }
      }

      Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
      if (surveyNoticeConfigurations != null) {
        // Every survey configuration is typed, permission-checked and validated, enabled or not.
        // Only enabled ones must point at an existing template.
        for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
          surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);
          if (!validatePermissionForNoticeTemplate(user, surveyNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
          }
          if (!surveyNoticeConfiguration.isValid()) {
            return ExceptionUtils.toResponse("surveyNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
          }
          if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE &&
              schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(surveyNoticeConfiguration.getNoticeTemplateId()) == null) {
            return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
              put("noticeTemplateId", surveyNoticeConfiguration.getNoticeTemplateId());
            }}, Response.Status.BAD_REQUEST);
          }
        }
      }

      // Each parameter needs a non-blank name and a non-null value. After normalization, no key
      // may be one of NoticeUtils.builtInParameterNames.
      Map<String, com.ralravia.automate.utils.models.api.job.Parameter> parameters = legalHoldSubmission.getParameters();
      if (parameters != null) {
        // Checking the parameters are valid.
        for (com.ralravia.automate.utils.models.api.job.Parameter parameterModel : parameters.values()) {
          if (parameterModel.getName() == null || parameterModel.getName().trim().length() == 0 ||
              parameterModel.getValue() == null) {
            return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
          }
        }

        // The normalized map replaces the submitted one on the submission and is what the new hold
        // stores.
        parameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);

        // Ensuring this isn't an attempt to define a built-in parameter, which is verboten
        for (String parameterName : parameters.keySet()) {
          if (NoticeUtils.builtInParameterNames.contains(parameterName)) {
            return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
              put("parameter", parameterName);
            }}, Response.Status.BAD_REQUEST);
          }
        }
        legalHoldSubmission.setParameters(parameters);
      }
    }

    // Trigger settings are checked only when triggerJobs is true. The execution profile and
    // resource pool checks throw a ResponseException whose response is returned.
    if (Boolean.TRUE.equals(legalHoldSubmission.getTriggerJobs())) {
      try {
        validatePermissionsForExecutionProfileAndResourcePool(user, legalHoldSubmission);
      } catch (ResponseException e) {
        return e.getResponse();
      }

      Map<String, TriggerConfiguration> triggerConfigurations = legalHoldSubmission.getTriggerConfigurations();
      if (triggerConfigurations != null) {
        for (TriggerConfiguration triggerConfiguration : triggerConfigurations.values()) {
          // New triggers always start untriggered, whatever the client sent.
          triggerConfiguration.setTriggered(false);

          // Temporarily create a job in order to check permissions for the workflow
          JobModel job = new JobModel();
          job.setClientId(legalHoldSubmission.getClientId());
          job.setMatterId(legalHoldSubmission.getMatterId());
          job.setExecutionProfileId(legalHoldSubmission.getExecutionProfileId());
          job.setResourcePoolId(legalHoldSubmission.getResourcePoolId());
          job.setPriority(legalHoldSubmission.getPriority());
          job.setLibraryId(triggerConfiguration.getWorkflowLibraryId());
          job.setLibraryWorkflowId(triggerConfiguration.getWorkflowTemplateId());
          // The job built above exists only for this check and is never submitted or stored.
          if (!validatePermissionsForJobWorkflow(user, job)) {
            ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
          }

          if (!triggerConfiguration.isValid()) {
            return ExceptionUtils.toResponse("triggerConfigurationInvalid", Response.Status.BAD_REQUEST);
          }

          // An enabled trigger must name an existing workflow library and library workflow.
          // Disabled ones skip these lookups.
          if (triggerConfiguration.getEnabled() == Boolean.TRUE) {
            final WorkflowLibrary triggerConfigurationWorkflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(triggerConfiguration.getWorkflowLibraryId());
            if (triggerConfigurationWorkflowLibrary == null) {
              return ExceptionUtils.toResponse("cannotFindWorkflowLibrary", new HashMap<String, String>() {{
                put("id", triggerConfiguration.getWorkflowLibraryId());
              }}, Response.Status.BAD_REQUEST);
            }
            final Workflow triggerConfigurationLibraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(triggerConfiguration.getWorkflowTemplateId());
            if (triggerConfigurationLibraryWorkflow == null) {
              return ExceptionUtils.toResponse("cannotFindLibraryWorkflow", new HashMap<String, String>() {{
                put("id", triggerConfiguration.getWorkflowTemplateId());
              }}, Response.Status.BAD_REQUEST);
            }
          }
        }
      }
    }

    // Unless the hold is silent or has login links enabled, every listed user must resolve and
    // must not be on the MANAGED platform.
    if (!areUsersCompatibleWthLegalHold(legalHoldSubmission.getSilent(), legalHoldSubmission.getEnableLoginLinks(), legalHoldSubmission.getAdministratorIds())) {
      return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    if (!areUsersCompatibleWthLegalHold(legalHoldSubmission.getSilent(), legalHoldSubmission.getEnableLoginLinks(), legalHoldSubmission.getCustodianIds())) {
      return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
    }
    // Administrators must pass role eligibility first, then custodians. The first failing group
    // ends the request.
    Response errorResponse = validateAdministratorAndCustodianUsers(legalHoldSubmission.getAdministratorIds(), legalHoldSubmission.getCustodianIds());
    if (errorResponse != null) {
      return errorResponse;
    }

    // Creation runs in this order: build and persist the hold, add it to the cache, audit and
    // track it, then store the participations. Policies are rebuilt from the in-hand list, so no
    // reread is needed.
    String legalHoldId = UidUtils.getRandom();
    LegalHold legalHold = new LegalHold(legalHoldSubmission);
    legalHold.setId(legalHoldId);
    // setDefaults runs before the state and task are forced, so a new hold always starts as DRAFT
    // with its task done.
    legalHold.setDefaults();
    legalHold.setState(LegalHoldState.DRAFT);
    legalHold.setTaskDone();
    long createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
    legalHold.setCreatedDate(createdDate);
    legalHold.setCreatedBy(user.getName());
    legalHold.setCreatedByUserId(user.getId());

    // Persisted before entering the cache, so the cache never holds a hold that failed to save.
    schedulerApplication.getSchedulerConfigurationDao().addLegalHold(legalHold);
    legalHolds.put(legalHoldId, legalHold);

    schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(), legalHoldId, createdDate,
        user.getName(), EventType.Type.LEGAL_HOLD_ADDED, "", ResourceUtils.getRemoteIpAddresses(request)));
    trackLegalHoldUtilization(legalHold);

    List<LegalHoldParticipation> legalHoldParticipations = new ArrayList<>();
    List<LegalHoldParticipation> custodiansAdded = new ArrayList<>();
    // Both id sets are iterated directly. validateAdministratorAndCustodianUsers has already
    // walked them, so a request that reaches here carries both.
    for (String administratorId : legalHoldSubmission.getAdministratorIds()) {
      LegalHoldParticipation legalHoldParticipation = new LegalHoldParticipation(legalHoldId, administratorId, LegalHoldRole.ADMINISTRATOR);
      legalHoldParticipations.add(legalHoldParticipation);
    }
    for (String custodianId : legalHoldSubmission.getCustodianIds()) {
      LegalHoldParticipation legalHoldParticipation = new LegalHoldParticipation(legalHoldId, custodianId, LegalHoldRole.CUSTODIAN);
      legalHoldParticipations.add(legalHoldParticipation);
      custodiansAdded.add(legalHoldParticipation);
    }
    schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(legalHoldParticipations);
    // The list just stored is passed in, so the rebuild skips the DAO read. A draft hold gets
    // policies only if DRAFT is one of the manage states.
    updateLegalHoldImplicitPolicies(legalHoldId, legalHoldParticipations);

    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);
    ResponseCache.getInstance().resetKeyId(CacheKey.USERS);

    LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ADDED, eventResult, user.getName());
    // The custodians-added webhook fires only when the new hold has custodians.
    if (custodiansAdded.size() > 0) {
      SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED, new LegalHoldParticipations(custodiansAdded), user.getName());
    }
    // The schedule worker always receives the creation event, even with an empty custodian list.
    schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(LegalHoldEvent.LEGAL_HOLD_CREATED, legalHold, custodiansAdded);

    LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
  }


    /**
     * Method to modify a legal hold
     *
     * @param user             The authenticated user
     * @param request          The HTTP request
     * @param legalHoldId  The ID of the legal hold to modify
     * @param legalHoldSubmission  The updated data to populate the legal hold with
     * @return The response holding the updated legal hold
     */
    @Operation(
            tags = "Legal Hold",
            operationId = "UpdateLegalHold",
            summary = "Update Legal Hold",
            description = "Update the legal hold with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated legal hold",
                            content = @Content(schema = @Schema(implementation = LegalHold.class))
                    )})
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}")
    @PUT
    public Response updateLegalHold(
            @Parameter(hidden=true)
            @Auth final BearerUser user,
            @Parameter(hidden=true)
            @Context HttpServletRequest request,
            @PathParam("legalHoldId") String legalHoldId,
            @Parameter(description = "The information to update the legal hold with", schema = @Schema(implementation = LegalHoldSubmission.class))
            LegalHoldSubmission legalHoldSubmission) {
        // first check if the scheduler module is licensed to proceed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // get the current legal hold we are attempting to update
        LegalHold originalLegalHold = getLegalHold(legalHoldId);
        // Unknown ids get 400 with the id in the message, as in the other endpoints.
        if (originalLegalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        // set legal hold permissions
        LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

        // validate the update including permissions check
        Response errorResponse = validateLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, result.getUserPermissions());
        if (errorResponse != null) {
            return errorResponse;
        }

        // Checked after validation. A running command or pending worker task makes the update fail
        // without any change.
        if (isLegalHoldCommandInProgress(originalLegalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }

        // Everything is validated so we can proceed to update the legal hold
        try {
            FormattingUtils.trimAllStrings(legalHoldSubmission);
            // All field changes and the worker submission happen here. The lines below only
            // produce events, tracking and the response.
            performLegalHoldUpdate(user, originalLegalHold, legalHoldSubmission, ResourceUtils.getRemoteIpAddresses(request));

            LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_MODIFIED, eventResult, user.getName());

            // perform utilization tracking
            trackLegalHoldUtilization(originalLegalHold);
            // Notice utilization is re-tracked only for active holds, because drafts have no built
            // notices.
            if (originalLegalHold.getState().equals(LegalHoldState.ACTIVE)) {
                trackLegalHoldNoticesUtilization(originalLegalHold);
            }

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLegalHold);

            // Rebuilt after the update so that a change of state or participants is reflected.
            // Participations are read from the DAO at this moment.
            updateLegalHoldImplicitPolicies(legalHoldId);

            // reset caches for legal hold
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
            ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

            // The response body is the permission-annotated hold, normalized before it is sent.
            result.normalize();

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        } finally {
            originalLegalHold.setCommandInProgress(false);
        }
    }

	/*
	 * Checks whether an update to a legal hold is allowed for the given user, covering permissions, names,
	 * notice configurations, parameters, triggers, administrators and custodians. Returns null-free
	 * error responses on failure, otherwise the result of the administrator and custodian validation.
	 */
	private Response validateLegalHoldUpdate(final BearerUser user, final LegalHold originalLegalHold, final LegalHoldSubmission legalHoldSubmission, final Set<Permission> permissions)
	{
		// MODIFY allows any change. MANAGE alone passes this first gate, but each field check
		// below refuses a MANAGE-only caller who changes that field. For example, a MANAGE-only
		// caller who resends the current name passes, while one who renames the hold gets 403.
		final boolean canModify = permissions.contains(Permission.MODIFY);
		final boolean canManage = permissions.contains(Permission.MANAGE);
		if (!canModify && !canManage)
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		final boolean isDraft = (originalLegalHold.getState() == LegalHoldState.DRAFT);
		final boolean isActive = (originalLegalHold.getState() == LegalHoldState.ACTIVE);
		// Only DRAFT and ACTIVE holds can be edited. Released and archived holds get 403 with
		// their state in the message.
		if (!isDraft && !isActive)
		{
			return ExceptionUtils.toResponse("cannotModifyLegalHold", new HashMap<String, String>() {{
				put("state", originalLegalHold.getState().toString());
			}}, Response.Status.FORBIDDEN);
		}

		final String name = legalHoldSubmission.getName();
		final String matterId = legalHoldSubmission.getMatterId();
		final String dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
		final String smtpServerId = legalHoldSubmission.getSmtpServerId();

		// A submitted matter id that differs from the hold's current matter is refused with 403,
		// whatever the caller's permissions.
		if (matterId != null && !matterId.equals(originalLegalHold.getMatterId()))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		// Renaming needs MODIFY and a name unique, ignoring case, among the other holds. The
		// hold's own entry is skipped, so a case-only rename such as "case a" to "Case A" is
		// allowed.
		if (name != null && name.trim().length() > 0 && !name.equals(originalLegalHold.getName()))
		{
			if (!canModify)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}

			for (final LegalHold legalHold : legalHolds.values())
			{
				if (legalHold.getId().equals(originalLegalHold.getId()))
				{
					continue;
				}
				else if (name.equalsIgnoreCase(legalHold.getName()))
				{
					return ExceptionUtils.toResponse("legalHoldNameExists", Response.Status.BAD_REQUEST);
				}
			}
		}
		// A changed repository needs MODIFY and VIEW through the resources, all-repositories or
		// specific repository scope. System users skip the scope check.
		if (dataRepositoryId != null && !dataRepositoryId.equals(originalLegalHold.getDataRepositoryId()))
		{
			if (!canModify)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}

			final Set<Identifier> resourceIdentifiers = new HashSet<>();
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, dataRepositoryId));
			if (!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
			}
		}

		// A changed SMTP service needs MODIFY. A non-system caller must also be able to view the
		// service; a lookup failure returns the ResponseException's response.
		if (smtpServerId != null && !smtpServerId.equals(originalLegalHold.getSmtpServerId()))
		{
			if (!canModify)
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
			}

			try
			{
				// If not a system user, the current user must be able to view the SMTP server
				final ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource().getResponseThirdPartyService(smtpServerId);
				if (!(user instanceof SystemBearerUser))
				{
					final Set<Permission> thirdPartyServicePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpService).getUserPermissions();
					if (!thirdPartyServicePermissions.contains(Permission.VIEW))
					{
						return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
					}
				}
			}
			catch (final ResponseException e)
			{
				return e.getResponse();
			}
		}

		final NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
		final NoticeConfiguration originalHoldNoticeConfiguration = originalLegalHold.getHoldNoticeConfiguration();
		final NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
		final NoticeConfiguration originalReleaseNoticeConfiguration = originalLegalHold.getReleaseNoticeConfiguration();
		final Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
		final Map<String, NoticeConfiguration> originalSurveyNoticeConfigurations = originalLegalHold.getSurveyNoticeConfigurations();
		Boolean silent = legalHoldSubmission.getSilent();
		// Changing silent needs MODIFY and is possible only while the hold is a draft.
		if (silent != null && !silent.equals(originalLegalHold.getSilent()))
		{
			if (!canModify)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}

			if (!isDraft)
			{
				return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSilentState", Response.Status.BAD_REQUEST);
			}
		}
		// From here on, silent is the effective value: the submitted one, or the saved one when it
		// was omitted.
		if (silent == null)
		{
			silent = originalLegalHold.getSilent();
		}

		// Every notice check below applies only when the effective value is not silent.
		if (!Boolean.TRUE.equals(silent))
		{
			final SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
			// A changed survey trigger needs MODIFY and a draft hold. ON_HOLD_RESPONSE also needs
			// survey form options on the template of the saved hold notice configuration.
			if (surveyNoticesTrigger != null && surveyNoticesTrigger != originalLegalHold.getSurveyNoticesTrigger())
			{
				if (!canModify)
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}
				else if (!isDraft)
				{
					return ExceptionUtils.toResponse("cannotChangeActiveLegalHoldSurveyNoticesTrigger", Response.Status.BAD_REQUEST);
				}
				else if (surveyNoticesTrigger == SurveyNoticesTrigger.ON_HOLD_RESPONSE)
				{
					final NoticeTemplate holdNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(originalHoldNoticeConfiguration.getNoticeTemplateId());
					if (!holdNoticeTemplate.hasSurveyFormOptions())
					{
						return ExceptionUtils.toResponse("holdNoticeHasNoSurveyFormOptionsForSurveyTrigger", Response.Status.BAD_REQUEST);
					}
				}
			}

			if (holdNoticeConfiguration != null)
			{
				// Forced enabled and typed as in addLegalHold, before being compared with the
				// saved configuration.
				holdNoticeConfiguration.setEnabled(true);
				holdNoticeConfiguration.setNoticeType(NoticeType.HOLD);

				if (!canModify && holdNoticeConfiguration.different(originalHoldNoticeConfiguration))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}

				// The template permission is checked again only if there was no saved
				// configuration or the template id changed. A null submitted template id counts as
				// unchanged.
				boolean changedNoticeTemplateId = originalHoldNoticeConfiguration == null ||
						(holdNoticeConfiguration.getNoticeTemplateId() != null && !holdNoticeConfiguration.getNoticeTemplateId().equals(originalHoldNoticeConfiguration.getNoticeTemplateId()));
				if (changedNoticeTemplateId && !validatePermissionForNoticeTemplate(user, holdNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}

				final NoticeTemplate holdNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(holdNoticeConfiguration.getNoticeTemplateId());
				if (holdNoticeTemplate == null)
				{
					return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
						put("noticeTemplateId", holdNoticeConfiguration.getNoticeTemplateId());
					}}, Response.Status.BAD_REQUEST);
				}

				// The new configuration must be valid on its own, and the saved one's
				// isChangeValid must accept the move to it.
				if (!holdNoticeConfiguration.isValid() || (originalHoldNoticeConfiguration != null && !originalHoldNoticeConfiguration.isChangeValid(holdNoticeConfiguration)))
				{
					return ExceptionUtils.toResponse("holdNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
				}
			}

			if (releaseNoticeConfiguration != null)
			{
				releaseNoticeConfiguration.setEnabled(true);
				releaseNoticeConfiguration.setNoticeType(NoticeType.RELEASE);

				if (!canModify && releaseNoticeConfiguration.different(originalReleaseNoticeConfiguration))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}

				boolean changedNoticeTemplateId = originalReleaseNoticeConfiguration == null ||
						(releaseNoticeConfiguration.getNoticeTemplateId() != null && !releaseNoticeConfiguration.getNoticeTemplateId().equals(originalReleaseNoticeConfiguration.getNoticeTemplateId()));
				if (changedNoticeTemplateId && !validatePermissionForNoticeTemplate(user, releaseNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW))
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}
				final NoticeTemplate releaseNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(releaseNoticeConfiguration.getNoticeTemplateId());
				if (releaseNoticeTemplate == null)
				{
					return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
						put("noticeTemplateId", releaseNoticeConfiguration.getNoticeTemplateId());
					}}, Response.Status.BAD_REQUEST);
				}

				if (!releaseNoticeConfiguration.isValid() || (originalReleaseNoticeConfiguration != null && !originalReleaseNoticeConfiguration.isChangeValid(releaseNoticeConfiguration)))
				{
					return ExceptionUtils.toResponse("releaseNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
				}
			}

			if (surveyNoticeConfigurations != null)
			{
				// For a MANAGE-only caller, any difference in count, in keys, or in a
				// configuration's content counts as a change and is refused.
				if (!canModify)
				{
					boolean surveyNoticeConfigurationsChanged = (originalSurveyNoticeConfigurations == null || originalSurveyNoticeConfigurations.size() != surveyNoticeConfigurations.size());
					if (!surveyNoticeConfigurationsChanged)
					{
						for (final String key : surveyNoticeConfigurations.keySet())
						{
							final NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(key);
							final NoticeConfiguration originalSurveyNoticeConfiguration = originalSurveyNoticeConfigurations.get(key);
							if (originalSurveyNoticeConfiguration == null || originalSurveyNoticeConfiguration.different(surveyNoticeConfiguration))
							{
								surveyNoticeConfigurationsChanged = true;
								break;
							}
						}
					}
					if (surveyNoticeConfigurationsChanged)
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}
				}

				for (final NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values())
				{
					surveyNoticeConfiguration.setNoticeType(NoticeType.SURVEY);

					// A survey configuration with no saved counterpart of the same id, or with no
					// saved map at all, is treated as new and always needs template permission.
					boolean changedNoticeTemplateId = true;
					if (originalSurveyNoticeConfigurations != null)
					{
						final NoticeConfiguration originalSurveyNoticeConfiguration = originalSurveyNoticeConfigurations.get(surveyNoticeConfiguration.getId());
						changedNoticeTemplateId = originalSurveyNoticeConfiguration == null ||
							(surveyNoticeConfiguration.getNoticeTemplateId() != null && !surveyNoticeConfiguration.getNoticeTemplateId().equals(originalSurveyNoticeConfiguration.getNoticeTemplateId()));
					}
					if (changedNoticeTemplateId && !validatePermissionForNoticeTemplate(user, surveyNoticeConfiguration.getNoticeTemplateId(), Permission.VIEW))
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}

					if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE)
					{
						final NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(surveyNoticeConfiguration.getNoticeTemplateId());
						if (noticeTemplate == null)
						{
							return ExceptionUtils.toResponse("cannotFindNoticeTemplate", new HashMap<String, String>() {{
								put("noticeTemplateId", surveyNoticeConfiguration.getNoticeTemplateId());
							}}, Response.Status.BAD_REQUEST);
						}
					}

					if (!surveyNoticeConfiguration.isValid())
					{
						return ExceptionUtils.toResponse("surveyNoticeConfigurationInvalid", Response.Status.BAD_REQUEST);
					}
				}

				// Every saved survey configuration must accept its replacement, looked up by id. A
				// saved id missing from the submission is passed to isChangeValid as null.
				if (originalSurveyNoticeConfigurations != null)
				{
					for (final NoticeConfiguration originalSurveyNoticeConfiguration : originalSurveyNoticeConfigurations.values())
					{
						final NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(originalSurveyNoticeConfiguration.getId());
						if (!originalSurveyNoticeConfiguration.isChangeValid(surveyNoticeConfiguration))
						{
							return ExceptionUtils.toResponse("cannotChangeTriggeredNoticeConfiguration", Response.Status.BAD_REQUEST);
						}
					}
				}
			}
		}
		final Map<String, com.ralravia.automate.utils.models.api.job.Parameter> parameters = legalHoldSubmission.getParameters();
		final Map<String, com.ralravia.automate.utils.models.api.job.Parameter> originalParameters = originalLegalHold.getParameters();
		if (parameters != null)
		{
			if (!canModify)
			{
				// For MANAGE-only callers, values are compared key by key. For example, saved
				// {a=1} with submitted {a=1} passes, while {a=2} or {a=1,b=2} is refused.
				boolean parametersChanged = (originalParameters == null || originalParameters.size() != parameters.size());
				if (!parametersChanged)
				{
					for (final String key : parameters.keySet())
					{
						final com.ralravia.automate.utils.models.api.job.Parameter parameter = parameters.get(key);
						final com.ralravia.automate.utils.models.api.job.Parameter originalParameter = originalParameters.get(key);
						if (originalParameter == null || !originalParameter.getValue().equals(parameter.getValue()))
						{
							parametersChanged = true;
							break;
						}
					}
				}
				if (parametersChanged)
				{
					ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
				}
			}
			for (final com.ralravia.automate.utils.models.api.job.Parameter parameter : parameters.values())
			{
				if (parameter.getName() == null || parameter.getName().trim().length() == 0 || parameter.getValue() == null)
				{
					return ExceptionUtils.toResponse("legalHoldMissingParameters", Response.Status.BAD_REQUEST);
				}
			}

			// Normalized only to check for built-in names. This method returns nothing derived
			// from the normalized map.
			Map<String, com.ralravia.automate.utils.models.api.job.Parameter> normalizedParameters = schedulerApplication.getNoticeUtils().normalizeParameters(parameters);
			for (final String parameterName : normalizedParameters.keySet())
			{
				if (NoticeUtils.builtInParameterNames.contains(parameterName))
				{
					return ExceptionUtils.toResponse("cannotUseBuiltInParameter", new HashMap<String, String>() {{
						put("parameter", parameterName);
					}}, Response.Status.BAD_REQUEST);
				}
			}
		}

		Boolean triggerJobs = legalHoldSubmission.getTriggerJobs();
		// Changing triggerJobs needs MODIFY. Below, the effective value decides whether trigger
		// settings are checked at all.
		if (triggerJobs != null && !triggerJobs.equals(originalLegalHold.getTriggerJobs()))
		{
			if (!canModify)
			{
				return ExceptionUtils.buildForbiddenResponse(user.toString(), originalLegalHold);
			}
		}
		// An omitted value means the saved setting is used.
		if (triggerJobs == null)
		{
			triggerJobs = originalLegalHold.getTriggerJobs();
		}
		if (Boolean.TRUE.equals(triggerJobs))
		{
			try
			{
				validatePermissionsForExecutionProfileAndResourcePool(user, legalHoldSubmission);
			}
			catch (final ResponseException e)
			{
				return e.getResponse();
			}

			// Triggers are checked with the same rules as addLegalHold, plus rules against the
			// saved triggers.
			final Map<String, TriggerConfiguration> triggerConfigurations = legalHoldSubmission.getTriggerConfigurations();
			final Map<String, TriggerConfiguration> originalTriggerConfigurations = originalLegalHold.getTriggerConfigurations();
			if (triggerConfigurations != null)
			{
				if (!canModify)
				{
					boolean triggerConfigurationsChanged = (originalTriggerConfigurations == null || originalTriggerConfigurations.size() != triggerConfigurations.size());
					if (!triggerConfigurationsChanged)
					{
						for (final String key : triggerConfigurations.keySet())
						{
							final TriggerConfiguration triggerConfiguration = triggerConfigurations.get(key);
							final TriggerConfiguration originalTriggerConfiguration = originalTriggerConfigurations.get(key);
							if (originalTriggerConfiguration == null || originalTriggerConfiguration.different(triggerConfiguration))
							{
								triggerConfigurationsChanged = true;
								break;
							}
						}
					}
					if (triggerConfigurationsChanged)
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}
				}

				for (final TriggerConfiguration triggerConfiguration : triggerConfigurations.values())
				{
					// Both flags start true, so a trigger with no saved counterpart is treated as
					// new and fully checked.
					boolean changedWorkflowTemplateOrLibraryId = true;
					boolean triggerConfigurationTriggerChanged = true;

					if (originalTriggerConfigurations != null)
					{
						final TriggerConfiguration originalTriggerConfiguration = originalTriggerConfigurations.get(triggerConfiguration.getId());
						changedWorkflowTemplateOrLibraryId = originalTriggerConfiguration == null ||
								(triggerConfiguration.getWorkflowLibraryId() != null && !triggerConfiguration.getWorkflowLibraryId().equals(originalTriggerConfiguration.getWorkflowLibraryId())) ||
								(triggerConfiguration.getWorkflowTemplateId() != null && !triggerConfiguration.getWorkflowTemplateId().equals(originalTriggerConfiguration.getWorkflowTemplateId()));
						// A null trigger type in the submission counts as unchanged.
						triggerConfigurationTriggerChanged = originalTriggerConfiguration == null || (triggerConfiguration.getTrigger() != null && triggerConfiguration.getTrigger() != originalTriggerConfiguration.getTrigger());

						// On an active hold, an existing trigger cannot be switched to
						// ON_MATTER_ACTIVATE. The message key marks this as a change after
						// activation.
						if (isActive && (triggerConfigurationTriggerChanged) && triggerConfiguration.getTrigger() == JobTriggerType.ON_MATTER_ACTIVATE)
						{
							return ExceptionUtils.toResponse("cannotModifyMatterActivateTriggerAfterActivated", Response.Status.BAD_REQUEST);
						}
					}

					// This test is the same as the one above, so it can only fire when no saved
					// trigger map exists. There every trigger counts as new and changed.
					if (isActive && triggerConfigurationTriggerChanged && triggerConfiguration.getTrigger() == JobTriggerType.ON_MATTER_ACTIVATE)
					{
						return ExceptionUtils.toResponse("cannotAddMatterActivateTriggerAfterActivated", Response.Status.BAD_REQUEST);
					}

					// A temporary job carries the submission's client, matter, profile, pool,
					// priority and workflow, so the job permission rules can be evaluated. Only
					// changed or new workflows are checked.
					final JobModel job = new JobModel();
					job.setClientId(legalHoldSubmission.getClientId());
					job.setMatterId(legalHoldSubmission.getMatterId());
					job.setExecutionProfileId(legalHoldSubmission.getExecutionProfileId());
					job.setResourcePoolId(legalHoldSubmission.getResourcePoolId());
					job.setPriority(legalHoldSubmission.getPriority());
					job.setLibraryId(triggerConfiguration.getWorkflowLibraryId());
					job.setLibraryWorkflowId(triggerConfiguration.getWorkflowTemplateId());
					if (changedWorkflowTemplateOrLibraryId && !validatePermissionsForJobWorkflow(user, job))
					{
						ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
						return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
					}

					if (!triggerConfiguration.isValid())
					{
						return ExceptionUtils.toResponse("triggerConfigurationInvalid", Response.Status.BAD_REQUEST);
					}

					if (triggerConfiguration.getEnabled() == Boolean.TRUE)
					{
						final WorkflowLibrary triggerConfigurationWorkflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(triggerConfiguration.getWorkflowLibraryId());
						if (triggerConfigurationWorkflowLibrary == null)
						{
							return ExceptionUtils.toResponse("cannotFindWorkflowLibrary", new HashMap<String, String>() {{
								put("id", triggerConfiguration.getWorkflowLibraryId());
							}}, Response.Status.BAD_REQUEST);
						}

						final Workflow triggerConfigurationLibraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(triggerConfiguration.getWorkflowTemplateId());
						if (triggerConfigurationLibraryWorkflow == null)
						{
							return ExceptionUtils.toResponse("cannotFindLibraryWorkflow", new HashMap<String, String>() {{
								put("id", triggerConfiguration.getWorkflowTemplateId());
							}}, Response.Status.BAD_REQUEST);
						}
					}
				}

				// Each saved trigger must accept its replacement by id. A missing replacement is
				// passed as null.
				if (originalLegalHold.getTriggerConfigurations() != null)
				{
					for (final TriggerConfiguration originalTriggerConfiguration : originalLegalHold.getTriggerConfigurations().values())
					{
						final TriggerConfiguration triggerConfiguration = triggerConfigurations.get(originalTriggerConfiguration.getId());
						if (!originalTriggerConfiguration.isChangeValid(triggerConfiguration))
						{
							return ExceptionUtils.toResponse("cannotChangeTriggeredConfiguration", Response.Status.BAD_REQUEST);
						}
					}
				}
			}
		}

		final Set<String> administratorIds = legalHoldSubmission.getAdministratorIds();
		final Set<String> originalAdministratorIds = originalLegalHold.getAdministratorIds();
		// Compared by size and containment, so order does not matter. For example, {x,y} against
		// saved {y,x} counts as unchanged for a MANAGE-only caller.
		if (!canModify && administratorIds != null)
		{
			final boolean administratorsChanged = (originalAdministratorIds == null || originalAdministratorIds.size() != administratorIds.size() || !originalAdministratorIds.containsAll(administratorIds));
			if (administratorsChanged)
			{
				ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
		}

		final String schedulerUrl = legalHoldSubmission.getSchedulerUrl();
		// A MANAGE-only caller may not change the scheduler URL. A null URL counts as unchanged.
		if (!canModify && schedulerUrl != null && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl()))
		{
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalLegalHold);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		// Make sure an active legal hold doesn't remove a required option
		if (isActive)
		{
			// A non-silent active hold must keep what activation required. Null submitted values
			// mean unchanged and pass.
			if (originalLegalHold.getSilent() != Boolean.TRUE)
			{
				// An explicitly empty administrator set is refused, while null means the
				// administrators are kept.
				if (administratorIds != null && administratorIds.size() == 0)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresAdmin", Response.Status.BAD_REQUEST);
				}

				if (smtpServerId != null && schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(smtpServerId) == null)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresSmtp", Response.Status.BAD_REQUEST);
				}

				if (schedulerUrl != null && schedulerUrl.trim().length() == 0)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresSchedulerUrl", Response.Status.BAD_REQUEST);
				}
			}

			// Either the submitted or the saved repository id resolving is enough to skip the
			// template scan.
			final boolean hasDataRepository = (dataRepositoryId != null && schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null) ||
					(originalLegalHold.getDataRepositoryId() != null && schedulerApplication.getDataRepositoryResource().getDataRepository(originalLegalHold.getDataRepositoryId()) != null);
			if (!hasDataRepository)
			{
				boolean requiresDataRepository = false;
				if (originalLegalHold.getSilent() != Boolean.TRUE)
				{
					final List<NoticeConfiguration> noticeConfigurations = new ArrayList<>();
					// For each notice the submitted configuration is used when given, otherwise
					// the saved one. The same scan as at activation then decides whether a
					// repository is required.
					noticeConfigurations.add((holdNoticeConfiguration != null ? holdNoticeConfiguration : originalHoldNoticeConfiguration));
					noticeConfigurations.add((releaseNoticeConfiguration != null ? releaseNoticeConfiguration : originalReleaseNoticeConfiguration));
					noticeConfigurations.addAll((surveyNoticeConfigurations != null ? surveyNoticeConfigurations.values() : originalSurveyNoticeConfigurations.values()));
					for (final NoticeConfiguration noticeConfiguration : noticeConfigurations)
					{
						if (noticeConfiguration != null && noticeConfiguration.getEnabled() == Boolean.TRUE)
						{
							final NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(noticeConfiguration.getNoticeTemplateId());
							if (noticeTemplate.requiresDataRepository())
							{
								requiresDataRepository = true;
								break;
							}
						}
					}
				}
				if (requiresDataRepository)
				{
					return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Response.Status.BAD_REQUEST);
				}
			}
		}

		// The effective administrators are the submitted set when present, otherwise the saved
		// set.
		final Set<String> adminIds;
		if (administratorIds != null)
		{
			adminIds = administratorIds;
		}
		else
		{
			adminIds = originalAdministratorIds;
		}
		final Set<String> custodianIds;
		if (legalHoldSubmission.getCustodianIds() != null)
		{
			custodianIds = legalHoldSubmission.getCustodianIds();
		}
		else
		{
			// When custodians are omitted, the current custodian ids are read from the DAO, so
			// they are still checked for compatibility and eligibility.
			custodianIds = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipationUserIds(originalLegalHold.getId(), LegalHoldRole.CUSTODIAN);
		}

		final Boolean enableLoginLinks;
		if (legalHoldSubmission.getEnableLoginLinks() != null)
		{
			enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
		}
		else
		{
			enableLoginLinks = originalLegalHold.getEnableLoginLinks();
		}

		// Compatibility uses the effective silent and login-link values, so switching off login
		// links is refused while managed users remain.
		if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, adminIds))
		{
			return ExceptionUtils.toResponse("invalidAdministratorsNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
		}

		if (!areUsersCompatibleWthLegalHold(silent, enableLoginLinks, custodianIds))
		{
			return ExceptionUtils.toResponse("invalidCustodianNoSsoLinkWithManagedUserService", Response.Status.BAD_REQUEST);
		}

		// The last check is role eligibility. A null result lets the update proceed.
		return validateAdministratorAndCustodianUsers(adminIds, custodianIds);
	}

    /**
     * False for a missing account or one with a null platform. A MANAGED account is compatible
     * only when the hold is silent or has login links enabled. Any other platform is compatible.
     */
    private boolean isUserCompatibleWithLegalHold(UserAccount userAccount, LegalHold legalHold) {
        // If the user is MANAGED, then either silent or enableLoginLinks needs to be enabled.
        if (userAccount == null || userAccount.getPlatform() == null) {
            return false;
        } else {
            switch (userAccount.getPlatform()) {
                case MANAGED:
                    if (legalHold.getSilent() != Boolean.TRUE && legalHold.getEnableLoginLinks() != Boolean.TRUE) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Checks nothing when silent or login links are on. Otherwise every id must resolve and must
     * not be MANAGED. Unlike the single-user check, a resolved account with a null platform passes
     * here.
     */
    private boolean areUsersCompatibleWthLegalHold(Boolean silent, Boolean enableLoginLinks, Collection<String> userIds) {
        // If the user is MANAGED, then either silent or enableLoginLinks needs to be enabled.
        if (silent != Boolean.TRUE && enableLoginLinks != Boolean.TRUE) {
            for (String userId : userIds) {
                UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
                if (userAccount == null || userAccount.getPlatform() == UserAccountPlatform.MANAGED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An administrator must be ACTIVE. A custodian may be ACTIVE, INACTIVE or DELETED. The
     * account's user service must then have user synchronization active and the matching
     * eligibility flag set to TRUE. For example, an INACTIVE account fails as administrator but
     * can pass as custodian.
     */
    private boolean isUserEligibleForLegalHoldRole(LegalHoldRole role, UserAccount userAccount) {
        if (userAccount == null) {
            return false;
        }

        if (role.equals(LegalHoldRole.ADMINISTRATOR) && userAccount.getUserAccountState().equals(UserAccountState.INACTIVE)) {
            return false;
        }

        if (!(userAccount.getUserAccountState().equals(UserAccountState.ACTIVE) ||
                userAccount.getUserAccountState().equals(UserAccountState.INACTIVE) ||
                userAccount.getUserAccountState().equals(UserAccountState.DELETED))
        ) {
            return false;
        }

        // The role flags come from the account's own user service.
        UserService userService = schedulerApplication.getUserServiceResource().getUserService(userAccount.getUserServiceId());

        if (userService.isUserSynchronizeActive()) {
            switch (role) {
                case ADMINISTRATOR:
                    return userService.getUsersEligibleLegalHoldAdministrator() == Boolean.TRUE;
                case CUSTODIAN:
                    return userService.getUsersEligibleLegalHoldCustodian() == Boolean.TRUE;
            }
        }

        // A service without active synchronization never makes its users eligible.
        return false;
    }

    /**
     * Administrators are checked first and reported on their own. Custodians are checked only when
     * all administrators pass. Invalid users are listed by email, or by id when the account is
     * missing, joined with newlines.
     */
    private Response validateAdministratorAndCustodianUsers(Collection<String> administratorIds,
                                                            Collection<String> custodianIds) {
        List<String> invalidUsers = new ArrayList<>();

        for (String administratorId : administratorIds) {
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(administratorId);
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.ADMINISTRATOR, userAccount)) {
                if (userAccount != null) {
                    invalidUsers.add(userAccount.getEmail());
                } else {
                    invalidUsers.add(administratorId);
                }
            }
        }

        if (invalidUsers.size() > 0) {
            Map<String, String> values = new HashMap<>();
            values.put("users", String.join("\n", invalidUsers));
            return ExceptionUtils.toResponse("invalidLegalHoldAdministratorUsers", values, Response.Status.BAD_REQUEST);
        }

        for (String custodianId : custodianIds) {
            UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(custodianId);
            if (!isUserEligibleForLegalHoldRole(LegalHoldRole.CUSTODIAN, userAccount)) {
                if (userAccount != null) {
                    invalidUsers.add(userAccount.getEmail());
                } else {
                    invalidUsers.add(custodianId);
                }
            }
        }

        if (invalidUsers.size() > 0) {
            Map<String, String> values = new HashMap<>();
            values.put("users", String.join("\n", invalidUsers));
            return ExceptionUtils.toResponse("invalidLegalHoldCustodianUsers", values, Response.Status.BAD_REQUEST);
        }

        return null;
    }

    /**
     * System users are always allowed. Everyone else needs the permission through the resources
     * scope, the all-notice-templates scope or the template's own id.
     */
    private boolean validatePermissionForNoticeTemplate(BearerUser user, String noticeTemplateId,
                                                        Permission permission) {
        if (user instanceof SystemBearerUser) {
            return true;
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
        resourceIdentifiers.add(new Identifier(IdentifierType.NOTICE_TEMPLATE_ID, noticeTemplateId));

        return schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                permission);
    }

    /**
     * Returns normally when allowed and otherwise throws a ResponseException carrying a 403. The
     * execution profile needs SUBMIT_JOB or STAGE_JOB through any of its three scopes. The
     * resource pool needs the same, plus MODIFY when the priority is HIGHEST. System users skip
     * every check.
     */
    private void validatePermissionsForExecutionProfileAndResourcePool(BearerUser user,
                                                                       LegalHoldSubmission legalHoldSubmission)
            throws ResponseException {
        if (!(user instanceof SystemBearerUser)) {
            if (legalHoldSubmission.getExecutionProfileId() != null) {
                Set<Identifier> resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
                resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID,
                        legalHoldSubmission.getExecutionProfileId()));

                if (!(schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
                        Permission.SUBMIT_JOB, Permission.STAGE_JOB))) {
                    throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(),
                            legalHoldSubmission));
                }
            }

            if (legalHoldSubmission.getResourcePoolId() != null) {
                Set<Identifier> resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
                resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, legalHoldSubmission.getResourcePoolId()));

                // The full permission set is fetched so that the job permissions and MODIFY can
                // all be tested on one result.
                Set<Permission> resourcePoolPermissions = schedulerApplication.getSecurityPolicyUtil()
                        .getPermissions(user.getIdentifiers(), resourceIdentifiers);

                if (!(resourcePoolPermissions.contains(Permission.SUBMIT_JOB)
                        || resourcePoolPermissions.contains(Permission.STAGE_JOB))) {
                    throw new ResponseException(ExceptionUtils.buildForbiddenResponse(user.toString(),
                            legalHoldSubmission));
                } else if (legalHoldSubmission.getPriority() == Priority.HIGHEST &&
                        !resourcePoolPermissions.contains(Permission.MODIFY)
                ) {
                    ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHoldSubmission);
                    throw new ResponseException(ExceptionUtils.toResponse("priorityHighestPermission",
                            Response.Status.FORBIDDEN));
                }
            }
        }
    }

    /**
     * System users pass. Otherwise the caller's permissions on the temporary job are computed, and
     * SUBMIT_JOB or STAGE_JOB is enough.
     */
    private boolean validatePermissionsForJobWorkflow(BearerUser user, JobModel jobModel) {
        if (user instanceof SystemBearerUser) {
            return true;
        }

        jobModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);

        return jobModel.getUserPermissions().contains(Permission.SUBMIT_JOB)
                || jobModel.getUserPermissions().contains(Permission.STAGE_JOB);
    }

   /**
    * Applies changes from a legal hold submission to an existing legal hold.
    *
    * @param user The user updating the legal hold.
    * @param originalLegalHold The legal hold to update.
    * @param legalHoldSubmission The legal hold updates.
    * @param remoteAddress The remote address from the originating request.
    */
   private void performLegalHoldUpdate(BearerUser user, LegalHold originalLegalHold, LegalHoldSubmission legalHoldSubmission, String remoteAddress) {
      boolean isDraft = originalLegalHold.getState() == LegalHoldState.DRAFT;
      boolean isActive = originalLegalHold.getState() == LegalHoldState.ACTIVE;
      // Notices are rebuilt only for active non-silent holds. Drafts get their notices built when
      // activated.
      boolean sendNotices = isActive && !Boolean.TRUE.equals(originalLegalHold.getSilent());
      // Localized descriptions of each applied change. They go to the worker task together with
      // the participant changes.
      List<String> changedDetails = new ArrayList<>();

      // Every simple field follows the same rule: a null value in the submission means unchanged,
      // and only a different value is applied and described.
      Boolean triggerJobs = legalHoldSubmission.getTriggerJobs();
      if (triggerJobs != null && !triggerJobs.equals(originalLegalHold.getTriggerJobs())) {
         originalLegalHold.setTriggerJobs(triggerJobs);
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.TriggerJobs", triggerJobs));
      }

      String resourcePoolId = legalHoldSubmission.getResourcePoolId();
      if (resourcePoolId != null && !resourcePoolId.equals(originalLegalHold.getResourcePoolId())) {
         originalLegalHold.setResourcePoolId(resourcePoolId);
         ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
         if (resourcePool != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ResourcePool", resourcePool.getName()));
         } else {
            // A pool id that no longer resolves is described as unassigned, but the id is still
            // stored.
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
         }
      }

      String executionProfileId = legalHoldSubmission.getExecutionProfileId();
      if (executionProfileId != null && !executionProfileId.equals(originalLegalHold.getExecutionProfileId())) {
         originalLegalHold.setExecutionProfileId(executionProfileId);
         ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
         if (executionProfile != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ExecutionProfile", executionProfile.getName()));
         } else {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.ExecutionProfile", iu.getString("JobResource.SubmissionDetails.Unassigned")));
         }
      }

      Priority priority = legalHoldSubmission.getPriority();
      if (priority != null && !priority.equals(originalLegalHold.getPriority())) {
         originalLegalHold.setPriority(priority);
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Priority", priority));
      }

      String dataRepositoryId = legalHoldSubmission.getDataRepositoryId();
      if (dataRepositoryId != null && !dataRepositoryId.equals(originalLegalHold.getDataRepositoryId())) {
         originalLegalHold.setDataRepositoryId(dataRepositoryId);
         DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
         if (dataRepository != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.DataRepository", dataRepository.getName()));
         } else {
            // A repository that cannot be found is described by its id rather than its name.
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.DataRepositoryId", dataRepositoryId));
         }
      }

      String smtpServerId = legalHoldSubmission.getSmtpServerId();
      if (smtpServerId != null && !smtpServerId.equals(originalLegalHold.getSmtpServerId())) {
         originalLegalHold.setSmtpServerId(smtpServerId);
         ThirdPartyService smtpService = schedulerApplication.getThirdPartyServiceResource().getThirdPartyService(smtpServerId);
         if (smtpService != null) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SmtpService", smtpService.getName()));
         } else {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SmtpServiceId", smtpServerId));
         }
      }

      String schedulerUrl = legalHoldSubmission.getSchedulerUrl();
      // A blank URL is ignored, and a new one is stored trimmed.
      if (schedulerUrl != null && schedulerUrl.trim().length() > 0 && !schedulerUrl.equals(originalLegalHold.getSchedulerUrl())) {
         originalLegalHold.setSchedulerUrl(schedulerUrl.trim());
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SchedulerUrl", schedulerUrl.trim()));
      }

      Boolean enableLoginLinks = legalHoldSubmission.getEnableLoginLinks();
      if (enableLoginLinks != null && !enableLoginLinks.equals(originalLegalHold.getEnableLoginLinks())) {
         originalLegalHold.setEnableLoginLinks(enableLoginLinks);
         changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.EnableLoginLinks", enableLoginLinks));
      }

      Map<String, com.ralravia.automate.utils.models.api.job.Parameter> parameters = legalHoldSubmission.getParameters();
      Boolean silent = legalHoldSubmission.getSilent();
      // The silent value for this step: a draft uses the submitted value when given, otherwise the
      // saved one. For example, a draft saved as silent that is submitted as not silent has its
      // parameters applied.
      boolean notSilentLegalHold = (isDraft && silent != null ? silent : originalLegalHold.getSilent()) != Boolean.TRUE;
      if (notSilentLegalHold && (isDraft || isActive) && parameters != null) {
         // This map may be changed below
         Map<String, com.ralravia.automate.utils.models.api.job.Parameter> originalParameters = originalLegalHold.getParameters();
         // A draft takes the submitted map as a whole. An active hold only gains keys it did not
         // have, and values already saved stay as they were.
         if (isDraft) {
            originalLegalHold.setParameters(parameters);
         } else {
            // Parameters can be added but not changed after a legal hold is active
            for (Map.Entry<String, com.ralravia.automate.utils.models.api.job.Parameter> entry : parameters.entrySet()) {
               if (!originalParameters.containsKey(entry.getKey())) {
                  originalParameters.put(entry.getKey(), entry.getValue());
                  changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Parameter", entry.getValue().getName(), entry.getValue().getValue()));
               }
            }
         }

         // Each submitted parameter is described when it differs from originalParameters. For a
         // draft that map is still the one saved before replacement, so changes are described
         // against the old values. For an active hold, keys just added now match and are not
         // described a second time.
         for (String key : parameters.keySet()) {
            com.ralravia.automate.utils.models.api.job.Parameter parameter = parameters.get(key);
            com.ralravia.automate.utils.models.api.job.Parameter originalParameter = originalParameters.get(key);
            if (originalParameter == null || !originalParameter.getValue().equals(parameter.getValue())) { // New or different parameter
               changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Parameter", parameter.getName(), parameter.getValue()));
            }
         }
      }

      NoticeConfiguration holdNoticeConfiguration = legalHoldSubmission.getHoldNoticeConfiguration();
      NoticeConfiguration releaseNoticeConfiguration = legalHoldSubmission.getReleaseNoticeConfiguration();
      NoticeConfiguration recurringNoticeConfiguration = legalHoldSubmission.getRecurringNoticeConfiguration();
      LinkedHashMap<String, NoticeConfiguration> surveyNoticeConfigurations = legalHoldSubmission.getSurveyNoticeConfigurations();
      LinkedHashMap<String, TriggerConfiguration> triggerConfigurations  = legalHoldSubmission.getTriggerConfigurations();

      // Each flag is true when a configuration was submitted and either nothing was saved or
      // different() reports a change.
      boolean holdNoticeConfigurationChanged = holdNoticeConfiguration != null &&
            (originalLegalHold.getHoldNoticeConfiguration() == null || originalLegalHold.getHoldNoticeConfiguration().different(holdNoticeConfiguration));
      boolean releaseNoticeConfigurationChanged = releaseNoticeConfiguration != null &&
            (originalLegalHold.getReleaseNoticeConfiguration() == null || originalLegalHold.getReleaseNoticeConfiguration().different(releaseNoticeConfiguration));
      boolean recurringNoticeConfigurationChanged = recurringNoticeConfiguration != null &&
            (originalLegalHold.getRecurringNoticeConfiguration() == null || originalLegalHold.getRecurringNoticeConfiguration().different(recurringNoticeConfiguration));

      // Survey configurations count as changed when the saved map is missing, the sizes differ, a
      // key is new, or any configuration differs.
      boolean surveyNoticeConfigurationsChanged = surveyNoticeConfigurations != null &&
            (originalLegalHold.getSurveyNoticeConfigurations() == null ||
                  surveyNoticeConfigurations.size() != originalLegalHold.getSurveyNoticeConfigurations().size() ||
                  surveyNoticeConfigurations.keySet().stream().anyMatch(key -> {
                     NoticeConfiguration oldSurveyNoticeConfiguration = originalLegalHold.getSurveyNoticeConfigurations().get(key);
                     NoticeConfiguration surveyNoticeConfiguration = surveyNoticeConfigurations.get(key);
                     return oldSurveyNoticeConfiguration == null || oldSurveyNoticeConfiguration.different(surveyNoticeConfiguration);
                  })
            );

      boolean triggerConfigurationsChanged = triggerConfigurations != null &&
            (originalLegalHold.getTriggerConfigurations() == null ||
                  triggerConfigurations.size() != originalLegalHold.getTriggerConfigurations().size() ||
                  triggerConfigurations.keySet().stream().anyMatch(key -> {
                     TriggerConfiguration originalTriggerConfiguration = originalLegalHold.getTriggerConfigurations().get(key);
                     TriggerConfiguration triggerConfiguration = triggerConfigurations.get(key);
                     return originalTriggerConfiguration == null || originalTriggerConfiguration.different(triggerConfiguration);
                  })
            );

      // In a draft, each changed configuration replaces the saved one as a whole.
      if (isDraft) {
         // Cannot move an active legal hold to a different matter
         if (legalHoldSubmission.getMatterId() != null && !legalHoldSubmission.getMatterId().equals(originalLegalHold.getMatterId())) {
            originalLegalHold.setMatterId(legalHoldSubmission.getMatterId());
            // The matter and its client are both looked up to describe the change, and the hold
            // takes the matter's client id.
            Matter matter = schedulerApplication.getClientResource().getMatter(legalHoldSubmission.getMatterId());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Matter", matter.getName()));
            originalLegalHold.setClientId(matter.getClientId());
            Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Client", client.getName()));
         }

         String name = legalHoldSubmission.getName();
         if (name != null && name.trim().length() > 0 && !name.equals(originalLegalHold.getName())) {
            originalLegalHold.setName(name.trim());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Name", name.trim()));
         }

         String description = legalHoldSubmission.getDescription();
         if (description != null && !description.equals(originalLegalHold.getDescription())) {
            // The description is compared untrimmed but stored and described trimmed.
            originalLegalHold.setDescription(description.trim());
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Description", description.trim()));
         }

         SurveyNoticesTrigger surveyNoticesTrigger = legalHoldSubmission.getSurveyNoticesTrigger();
         if (surveyNoticesTrigger != null && surveyNoticesTrigger != originalLegalHold.getSurveyNoticesTrigger()) {
            originalLegalHold.setSurveyNoticesTrigger(surveyNoticesTrigger);
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.SurveyNoticesTrigger", LocalizableEnumUtils.getLocalizedString("SchedulerText", surveyNoticesTrigger)));
         }

         if (silent != null && !silent.equals(originalLegalHold.getSilent())) {
            originalLegalHold.setSilent(silent);
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.Silent", silent));
         }

         if (holdNoticeConfigurationChanged) {
            originalLegalHold.setHoldNoticeConfiguration(holdNoticeConfiguration);
            changedDetails.add(iu.getString("LegalHoldResource.Details.HoldNoticeConfiguration"));
         }

         if (recurringNoticeConfigurationChanged) {
            originalLegalHold.setRecurringNoticeConfiguration(recurringNoticeConfiguration);
            changedDetails.add(iu.getString("LegalHoldResource.Details.RecurringNoticeConfiguration"));
         }

         if (releaseNoticeConfigurationChanged) {
            originalLegalHold.setReleaseNoticeConfiguration(releaseNoticeConfiguration);
            changedDetails.add(iu.getString("LegalHoldResource.Details.ReleaseNoticeConfiguration"));
         }

         if (surveyNoticeConfigurationsChanged) {
            originalLegalHold.setSurveyNoticeConfigurations(surveyNoticeConfigurations);
            changedDetails.add(iu.getString("LegalHoldResource.Details.SurveyNoticeConfigurations"));
         }

         if (triggerConfigurationsChanged) {
            originalLegalHold.setTriggerConfigurations(triggerConfigurations);
            changedDetails.add(iu.getString("LegalHoldResource.Details.TriggerConfigurations"));
         }
      }

      // On an active hold, saved configurations are updated in place rather than replaced. Notices
      // are rebuilt after each update when sendNotices is true.
      if (isActive) {
         // The change applies only when a saved configuration exists. An active hold without a
         // recurring configuration cannot gain one through this path.
         if (holdNoticeConfigurationChanged && originalLegalHold.getHoldNoticeConfiguration() != null) {
            // Update existing notices
            originalLegalHold.getHoldNoticeConfiguration().update(holdNoticeConfiguration, false);
            changedDetails.add(iu.getString("LegalHoldResource.Details.HoldNoticeConfiguration"));
            if (sendNotices) {
               schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getHoldNoticeConfiguration());
            }
         }

         if (recurringNoticeConfigurationChanged && originalLegalHold.getRecurringNoticeConfiguration() != null) {
            // Update existing notices
            originalLegalHold.getRecurringNoticeConfiguration().update(recurringNoticeConfiguration, false);
            changedDetails.add(iu.getString("LegalHoldResource.Details.RecurringNoticeConfiguration"));
            if (sendNotices) {
               schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getRecurringNoticeConfiguration());
            }
         }

         if (releaseNoticeConfigurationChanged && originalLegalHold.getReleaseNoticeConfiguration() != null) {
            // Update existing notices
            originalLegalHold.getReleaseNoticeConfiguration().update(releaseNoticeConfiguration, false);
            changedDetails.add(iu.getString("LegalHoldResource.Details.ReleaseNoticeConfiguration"));
            if (sendNotices) {
               schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getReleaseNoticeConfiguration());
            }
         }

         // Existing survey configurations are updated in place, and new ids are added to the saved
         // map. Every submitted survey configuration gets its notices built or updated.
         if (surveyNoticeConfigurationsChanged) {
            if (originalLegalHold.getSurveyNoticeConfigurations() == null) {
               originalLegalHold.setSurveyNoticeConfigurations(new LinkedHashMap<>());
            }

            for (String id : surveyNoticeConfigurations.keySet()) {
               NoticeConfiguration surveyConfiguration = surveyNoticeConfigurations.get(id);
               NoticeConfiguration originalSurveyConfiguration = originalLegalHold.getSurveyNoticeConfigurations().get(id);

               if (originalSurveyConfiguration != null) {
                  // Update existing notices
                  originalSurveyConfiguration.update(surveyConfiguration, true);
               } else {
                  // Add new survey notices
                  originalLegalHold.getSurveyNoticeConfigurations().put(id, surveyConfiguration);
               }

               if (sendNotices) {
                  schedulerApplication.getNoticeUtils().buildOrUpdateNotices(originalLegalHold.getId(), originalLegalHold.getSurveyNoticeConfigurations().get(id));
               }
            }
            // Survey notices may have been added, so notice utilization is tracked again before
            // the change is described.
            trackLegalHoldNoticesUtilization(originalLegalHold);

            changedDetails.add(iu.getString("LegalHoldResource.Details.SurveyNoticeConfigurations"));
         }

         // Triggers are merged the same way: saved ones are updated in place and new ids are
         // added. Saved triggers missing from the submission remain.
         if (triggerConfigurationsChanged) {
            if (originalLegalHold.getTriggerConfigurations() == null) {
               originalLegalHold.setTriggerConfigurations(new LinkedHashMap<>());
            }

            for (String id : triggerConfigurations.keySet()) {
               TriggerConfiguration triggerConfiguration = triggerConfigurations.get(id);
               TriggerConfiguration originalTriggerConfiguration = originalLegalHold.getTriggerConfigurations().get(id);
               if (originalTriggerConfiguration != null) {
                  // Update existing trigger
                  originalTriggerConfiguration.update(triggerConfiguration);
               } else {
                  // Add new trigger
                  originalLegalHold.getTriggerConfigurations().put(id, triggerConfiguration);
               }
            }

            changedDetails.add(iu.getString("LegalHoldResource.Details.TriggerConfigurations"));
         }
      }

      // The submitted administrator and custodian sets, either of which may be null, go to the
      // worker with the change descriptions. The hold is saved and tracked right after submission.
      legalHoldWorker.submitUpdateLegalHoldParticipationsAndEventsTask(remoteAddress, user, originalLegalHold,
            legalHoldSubmission.getAdministratorIds(), legalHoldSubmission.getCustodianIds(), changedDetails);
      // Saves the hold after the worker task has been submitted.
      schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(originalLegalHold);
      trackLegalHoldUtilization(originalLegalHold);
   }

  @Operation(
      tags = "Legal Hold",
      operationId = "DeleteLegalHold",
      summary = "Delete Legal Hold",
      description = "Delete the legal hold with the specified ID",
      responses = {
          @ApiResponse(description = "The deletion status",
              content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
          @ApiResponse(
              responseCode = "400",
              description = "Cannot find legal hold with the specified ID")}
  )
  @SecurityRequirement(name = "Bearer_Token")
  @DELETE
  @Path("/{legalHoldId}")
  public Response deleteLegalHold(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") final String legalHoldId) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
    final LegalHold legalHold = getLegalHold(legalHoldId);
    if (legalHold == null) {
      return ExceptionUtils.toResponse(
          "cannotFindLegalHold",
          new HashMap<String, String>() {
            {
              put("legalHoldId", legalHoldId);
            }
          },
          Response.Status.BAD_REQUEST);
    }
    final Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, legalHold)
        .getUserPermissions();
    // Deleting needs MODIFY. MANAGE alone is not enough.
    if (!permissions.contains(Permission.MODIFY)) {
      ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), legalHold);
      return ExceptionUtils.toResponse(
          "userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }
    // Only active holds are refused here. Draft, released and archived holds can be deleted once
    // the checks below pass.
    if (LegalHoldState.ACTIVE.equals(legalHold.getState())) {
      return ExceptionUtils.toResponse(
          "cannotDeleteActiveLegalHold",
          Response.Status.BAD_REQUEST);
    }
    if (isLegalHoldCommandInProgress(legalHold)) {
      return ExceptionUtils.toResponse(
          "legalHoldCommandInProgress",
          Response.Status.BAD_REQUEST);
    }
    final Response errorResponse = schedulerApplication.getLegalHoldUtils()
        .verifyNotUsedInJobs(user, legalHoldId);
    if (errorResponse != null) {
      return errorResponse;
    }
    // The ON_MATTER_DELETE triggers run while the hold is still cached.
    schedulerApplication.getLegalHoldUtils()
        .handleMatterTriggerConfiguration(legalHold, JobTriggerType.ON_MATTER_DELETE);
    // The deletion itself runs as a worker task. The cache entry is removed right away, so lookups
    // answer not found from now on.
    legalHoldWorker.submitDeleteLegalHoldTask(request, legalHold);
    legalHolds.remove(legalHoldId);
    // Runs after the removal, so the rebuild finds no hold and leaves no implicit policies for
    // this id.
    updateLegalHoldImplicitPolicies(legalHoldId);
    // Audit
    schedulerApplication.getAuditLogDao().addAuditEvent(
        new AuditEvent(UidUtils.getRandom(), legalHoldId,
            new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
            EventType.Type.LEGAL_HOLD_DELETED, "", ResourceUtils.getRemoteIpAddresses(request)));
    // Utilization Tracking
    trackLegalHoldUtilization(legalHold);
    final LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, legalHold);
    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
        EventType.Type.LEGAL_HOLD_DELETED, eventResult, user.getName());
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
    ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
  }

  /**
   * Writes a utilization snapshot of the hold to the utilization store by replace, then sends it
   * asynchronously through the licence session in a record set of its own. The snapshot holds the
   * id, creator, name, state, created time and matter. The creator is stored as an id that
   * User.getIdFromName derives from the creator's name and the diagnostic key secret.
   */
  private void trackLegalHoldUtilization(LegalHold legalHold) {
    com.ralravia.automate.utils.utilization.LegalHold utilizationLegalHold = new com.ralravia.automate.utils.utilization.LegalHold();
    utilizationLegalHold.setLegalHoldId(legalHold.getId());
    utilizationLegalHold.setLegalHoldCreatedBy(User.getIdFromName(legalHold.getCreatedBy(),
        schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
    utilizationLegalHold.setLegalHoldName(legalHold.getName());
    utilizationLegalHold.setLegalHoldState(legalHold.getState().name());
    utilizationLegalHold.setLegalHoldCreatedEpoch(legalHold.getCreatedDate());
    utilizationLegalHold.setMatterId(legalHold.getMatterId());
    schedulerApplication.getUtilizationDaoV2().replaceLegalHold(utilizationLegalHold);
    final UtilizationRecords utilizationRecords = new UtilizationRecords();
    utilizationRecords.setId(UidUtils.getRandom());
    // The local set has the same name as the cache field but holds only this one utilization
    // record.
    final Set<com.ralravia.automate.utils.utilization.LegalHold> legalHolds = new HashSet<>();
    legalHolds.add(utilizationLegalHold);
    utilizationRecords.setLegalHolds(legalHolds);
    schedulerApplication.getAutomateLicenceResource().getLicenceSession()
        .tryTrackUtilizationRecordsAsync(utilizationRecords);
  }


  /**
   * The synthetic utilization notice for a silent hold. Its notice id is the hold id, so each
   * silent hold has exactly one. Its template id comes from UidUtils.fromString over two fixed
   * strings.
   */
  public Notice getSilentNotice(LegalHold legalHold) {
    Notice utilizationNotice = new Notice();
    utilizationNotice.setNoticeId(legalHold.getId());
    utilizationNotice.setLegalHoldId(legalHold.getId());
    utilizationNotice.setNoticeType(NoticeType.SILENT.name());
    utilizationNotice.setNoticeTemplateId(
        UidUtils.fromString("_Undefined", "notice").toString());
    return utilizationNotice;
  }

  /**
   * Each notice is added to the utilization store, and a StatementException from that insert is
   * ignored. All notices are still sent together in one asynchronous record set.
   */
  private void trackLegalHoldNoticesUtilization(LegalHold legalHold) {
    List<Notice> notices = getLegalHoldNoticesUtilization(legalHold);
    UtilizationRecords utilizationRecords = new UtilizationRecords();
    utilizationRecords.setId(UidUtils.getRandom());
    Set<Notice> noticesSet = new HashSet<>();
    utilizationRecords.setNotices(noticesSet);
    for (Notice notice : notices) {
      noticesSet.add(notice);
      try {
        schedulerApplication.getUtilizationDaoV2().addNotice(notice);
      } catch (StatementException ignored) {
      }
    }
    schedulerApplication.getAutomateLicenceResource().getLicenceSession()
        .tryTrackUtilizationRecordsAsync(utilizationRecords);
  }

  /**
   * Matches only the workflow template id of each trigger. A hold is added once per matching
   * trigger, so a hold with two matching triggers appears twice.
   */
  public List<LegalHold> getLegalHoldsUsingWorkflow(String workflowId) {
    List<LegalHold> legalHolds = new ArrayList<>();
    for (LegalHold legalHold : this.legalHolds.values()) {
      // Go through trigger configurations and see if it uses this workflow template
      if (legalHold.getTriggerConfigurations() != null) {
        for (TriggerConfiguration configuration : legalHold.getTriggerConfigurations().values()) {
          if (configuration != null
              && configuration.getWorkflowTemplateId() != null
              && configuration.getWorkflowTemplateId().equals(workflowId)) {
            legalHolds.add(legalHold);
          }
        }
      }
    }
    return legalHolds;
  }

  /**
   * Builds a utilization user with the account name, an id derived from the name and the
   * diagnostic key secret, and no time zone. Returns null when the account cannot be found.
   */
  public User getUtilizationUserFromLegalHoldUserId(String legalHoldUserId) {
    UserAccount userAccount = schedulerApplication.getUserServiceResource()
        .getUser(legalHoldUserId);
    if (userAccount != null) {
      User user = new User();
      user.setUserName(userAccount.getName());
      user.setUserTimeZone(null);
      user.setUserId(User.getIdFromName(user.getUserName(),
          schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
      return user;
    }
    return null;
  }

  /**
   * Does nothing for non-silent holds. For each participation it records the user if found, one
   * custodian notice for the silent notice, and two finished activities. The setup activity is
   * attributed to the performing user and the issued activity to the custodian. Everything is sent
   * in one record set at the end.
   */
  public void trackSilentLegalHoldCustodiansUtilization(LegalHold legalHold,
      LegalHoldParticipations participations, String performedByUserName) {
    if (legalHold.getSilent() != null && legalHold.getSilent()) {
      final UtilizationRecords utilizationRecords = new UtilizationRecords();
      utilizationRecords.setId(UidUtils.getRandom());
      final Set<User> users = new HashSet<>();
      final Set<CustodianNotice> custodianNotices = new HashSet<>();
      final Set<CustodianActivity> custodianActivities = new HashSet<>();
      utilizationRecords.setUsers(users);
      utilizationRecords.setCustodianNotices(custodianNotices);
      utilizationRecords.setCustodianActivities(custodianActivities);
      Set<ActivityDetails> activityDetailsSet = new HashSet<>();
      utilizationRecords.setActivityDetails(activityDetailsSet);
      Notice silentNotice = getSilentNotice(legalHold);
      for (LegalHoldParticipation legalHoldParticipation : participations.getParticipations()) {
        String userId = legalHoldParticipation.getUserId();
        User user = getUtilizationUserFromLegalHoldUserId(legalHoldParticipation.getUserId());
        if (user != null) {
          // Known users are recorded under their derived utilization id. Unknown users keep the
          // raw participation user id in the notice and activities.
          userId = user.getUserId();
          schedulerApplication.getUtilizationDaoV2().replaceUser(user);
          users.add(user);
        }
        CustodianNotice custodianNotice = new CustodianNotice();
        // The custodian notice id is built from the silent notice id and the participation user
        // id, not from the derived utilization id.
        custodianNotice.setCustodianNoticeId(
            UidUtils.fromString(silentNotice.getNoticeId(),
                legalHoldParticipation.getUserId()).toString());
        custodianNotice.setNoticeId(silentNotice.getNoticeId());
        custodianNotice.setLegalHoldId(legalHold.getId());
        custodianNotice.setUserId(userId);
        // The issue time is the current UTC time, read separately for each custodian.
        custodianNotice.setNoticeIssuedEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
        schedulerApplication.getUtilizationDaoV2().replaceCustodianNotice(custodianNotice);
        custodianNotices.add(custodianNotice);
        // Add additional tracking activities
        CustodianActivity custodianSetupActivity = new CustodianActivity();
        custodianSetupActivity.setCustodianActivityId(UidUtils.getRandom());
        custodianSetupActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
        // The activity key reuses the randomly generated activity id, and the activity details are
        // tied to that same key.
        custodianSetupActivity.setActivityKey(custodianSetupActivity.getCustodianActivityId());
        custodianSetupActivity.setLegalHoldId(legalHold.getId());
        try {
          schedulerApplication.getUtilizationDaoV2()
              .addCustodianActivity(custodianSetupActivity);
        } catch (StatementException ignored) {
        }
        custodianActivities.add(custodianSetupActivity);
        ActivityDetails custodianSetupActivityDetails = new ActivityDetails();
        custodianSetupActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
        // Last epoch is start plus one, so each activity spans one millisecond. For example, a
        // start of 1000 gives a last epoch of 1001.
        custodianSetupActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1);
        custodianSetupActivityDetails.setMatterId(legalHold.getMatterId());
        custodianSetupActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_SETUP);
        // The setup activity is attributed to the performing user, through an id derived from that
        // user's name and the diagnostic key secret.
        custodianSetupActivityDetails.setUserId(User.getIdFromName(performedByUserName,
            schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        custodianSetupActivityDetails.setActivityKey(custodianSetupActivity.getActivityKey());
        schedulerApplication.getUserResource()
            .trackFinishedActivity(custodianSetupActivityDetails);
        activityDetailsSet.add(custodianSetupActivityDetails);
        CustodianActivity custodianIssueHoldActivity = new CustodianActivity();
        custodianIssueHoldActivity.setCustodianActivityId(UidUtils.getRandom());
        custodianIssueHoldActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
        custodianIssueHoldActivity.setActivityKey(custodianIssueHoldActivity.getCustodianActivityId());
        custodianIssueHoldActivity.setLegalHoldId(legalHold.getId());
        try {
          schedulerApplication.getUtilizationDaoV2()
              .addCustodianActivity(custodianIssueHoldActivity);
        } catch (StatementException ignored) {
        }
        custodianActivities.add(custodianIssueHoldActivity);
        ActivityDetails custodianIssuedHoldActivityDetails = new ActivityDetails();
        custodianIssuedHoldActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
        custodianIssuedHoldActivityDetails
            .setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1);
        custodianIssuedHoldActivityDetails.setMatterId(legalHold.getMatterId());
        custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_ISSUED);
        // The issued activity is attributed to the custodian: the derived utilization id when the
        // account was found, otherwise the raw participation user id.
        custodianIssuedHoldActivityDetails.setUserId(userId);
        custodianIssuedHoldActivityDetails
            .setActivityKey(custodianIssueHoldActivity.getActivityKey());
        schedulerApplication.getUserResource()
            .trackFinishedActivity(custodianIssuedHoldActivityDetails);
        activityDetailsSet.add(custodianIssuedHoldActivityDetails);
      }
      // All users, notices and activities gathered for this call are sent together in one
      // asynchronous record set.
      schedulerApplication.getAutomateLicenceResource().getLicenceSession()
          .tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
  }
}

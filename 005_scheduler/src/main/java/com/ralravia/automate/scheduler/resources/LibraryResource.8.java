package com.ralravia.automate.scheduler.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.scheduler.workflow.WorkflowBuilderSubmission;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.audit.DownloadableAuditEvent;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.formbuilder.DateEpochMillisAdapter;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.serialization.OperationListAdapter;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.OperationList;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import org.joda.time.DateTime;

@Path("/v1/scheduler/library")
@Produces("application/json")
@Consumes("application/json")
public class LibraryResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
	private final SchedulerApplication schedulerApplication;

	private Map<String, Workflow> workflows;
	private Map<String, WorkflowLibrary> libraries;
	private Map<String, Map<String, Workflow>> libraryWorkflows;

	private final Gson operationGson = new GsonBuilder()
			.serializeNulls()
			.serializeSpecialFloatingPointValues()
			.registerTypeAdapter(Date.class, new DateEpochMillisAdapter())
			.registerTypeAdapter(OperationList.class, new OperationListAdapter())
			.create();

	@io.swagger.v3.oas.annotations.Operation(
			tags = { "Workflow Libraries" },
			operationId = "UpdateWorkflowBuilder",
			summary = "Update Workflow with Workflow Builder",
			description = "Update the workflow with the specified ID",
			responses = {
					@ApiResponse(description = "The updated workflow", content = @Content(schema = @Schema(implementation = Workflow.class))),
					@ApiResponse(responseCode = "400", description = "Workflow name is missing, or workflow is not valid, or a workflow with the same name already exists")
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflowBuilder/{workflowId}")
	@PUT
	public Response updateWorkflowFromBuilder(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
											  @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
											  @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to update") @PathParam("workflowId") String workflowId,
											  @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the workflow with", schema = @Schema(implementation = WorkflowBuilderSubmission.class)) String workflowBuilderSubmissionString) {
		// Parsed with operationGson so that operation lists go through OperationListAdapter and
		// dates are read as epoch millis, matching how operations are serialized here.
		WorkflowBuilderSubmission workflowBuilderSubmission = operationGson.fromJson(workflowBuilderSubmissionString, WorkflowBuilderSubmission.class);
		// The licence check comes after parsing, so malformed JSON fails before the licence is
		// checked.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		normalizeWorkflowBuilderSubmission(workflowBuilderSubmission);

		Workflow workflow = convertWorkflowBuilderToWorkflow(workflowBuilderSubmission);
		// The path id overrides any id in the body, so the update always targets the workflow
		// named in the URL.
		workflow.setId(workflowId);

		Response errorResponse = validateWorkflowUpdate(user, workflow, workflowBuilderSubmission.getOperations());
		if (errorResponse != null) {
			return errorResponse;
		}

		// Both lookups run before either check, and a backlog job takes priority over a schedule
		// in the error returned; either one blocks editing in place.
		boolean usedInBacklogJob = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(workflow.getId()).size() > 0;
		boolean usedInSchedule = schedulerApplication.getScheduleResource().getActiveSchedulesUsingWorkflow(workflow.getId()).size() > 0;

		if (usedInBacklogJob) {
			return ExceptionUtils.toResponse("workflowUsedInBacklogJobOfferCopy", Response.Status.BAD_REQUEST);
		}

		if (usedInSchedule) {
			return ExceptionUtils.toResponse("workflowUsedInScheduleOfferCopy", Response.Status.BAD_REQUEST);
		}

		return internalUpdateWorkflow(request, user, workflow, workflowBuilderSubmission.getOperations());
	}

	@POST
	@Path("/workflow/{workflowId}/auditLog/{downloadId}/download")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response downloadWorkflowAuditLog(@Context HttpServletRequest req,
											 @FormParam("token") String token,
											 @PathParam("workflowId") String workflowId,
											 @PathParam("downloadId") String downloadId) throws ParseException, AuthenticationException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);

		if (user.isPresent()) {
			return downloadWorkflowAuditLog(user.get(), workflowId, downloadId);
		} else {
			// Any token that does not authenticate gives 403 with an empty body rather than an
			// error message.
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	@io.swagger.v3.oas.annotations.Operation(
			tags = { "Workflow Libraries" },
			operationId = "DownloadWorkflowChangeLog",
			summary = "Download Workflow",
			description = "Download the Workflow, HTML report and diff with previous Workflow",
			responses = {
					@ApiResponse(description = "The Workflow and Workflow report", content = @Content(schema = @Schema(implementation = String.class)))
			}
	)
	@GET
	@Path("/workflow/{workflowId}/auditLog/{downloadId}/download")
	@SecurityRequirement(name = "Bearer_Token")
	public Response downloadWorkflowAuditLog(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
											 @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow") @PathParam("workflowId") String workflowId,
											 @io.swagger.v3.oas.annotations.Parameter(description = "The download ID of the event") @PathParam("downloadId") String downloadId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		// Lookup goes straight to the in-memory map, so a workflow missing from it gives 404 even
		// if history rows remain stored.
		Workflow libraryWorkflowModel = workflows.get(workflowId);
		if (libraryWorkflowModel == null) {
			return ExceptionUtils.toResponse("workflowIdNotFound", new HashMap<String, String>() {{
				put("workflowId", workflowId);
			}}, Response.Status.NOT_FOUND);
		}

		final Workflow libraryWorkflow = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, libraryWorkflowModel);

		// Downloading history needs both VIEW and VIEW_SENSITIVE, since the zip contains the full
		// serialized workflow, not only its audit summary.
		if (libraryWorkflow.getUserPermissions().contains(Permission.VIEW) && libraryWorkflow.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
			AuditEvent downloadAuditEvent = null;

			for (final AuditEvent auditEvent : schedulerApplication.getAuditLogDao().getAuditEvents(workflowId)) {
				if (auditEvent.getId().equals(downloadId)) {
					downloadAuditEvent = auditEvent;
					break;
				}
			}

			final String historyWorkflowData = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryData(downloadId, workflowId);

			// Both the audit event and its stored history must exist; an event id with no history
			// row, or history without an event, gives a not-found response instead of a partial
			// zip.
			if (downloadAuditEvent != null && historyWorkflowData != null) {
				final Set<String> downloadIds = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryAuditEventIds(workflowId);

				AuditEvent previousDownloadAuditEvent = null;

				// The requested event itself is in downloadIds, but the strict date comparison
				// keeps it out of the previous-event search.
				for (AuditEvent auditEvent : schedulerApplication.getAuditLogDao().getAuditEvents(workflowId)) {
					if (downloadIds.contains(auditEvent.getId())) {
						// Picks the latest event with stored history that is strictly older than
						// the requested one; the event with the same date is never chosen, so the
						// diff always compares against an earlier snapshot.
						if (auditEvent.getDate() < downloadAuditEvent.getDate()) {
							if (previousDownloadAuditEvent == null || auditEvent.getDate() > previousDownloadAuditEvent.getDate()) {
								previousDownloadAuditEvent = auditEvent;
							}
						}
					}
				}

				String previousHistoryWorkflowData = null;
				if (previousDownloadAuditEvent != null) {
					previousHistoryWorkflowData = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryData(previousDownloadAuditEvent.getId(), workflowId);
				}

				// The zip name combines the workflow name and the event date, for example "Intake
				// 2020-01-02 03:04" before sanitizing, so downloads of different versions do not
				// clash.
				String name = libraryWorkflow.getName() + " " + FormattingUtils.dateTimeToInternationalDateTimeString(new DateTime(downloadAuditEvent.getDate()));
				final String sanitizedZipName = FormattingUtils.sanitizeFilename(name);
				final String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(libraryWorkflow.getName());
				final String fileName = sanitizedZipName + ".zip";
				final AuditEvent finalDownloadAuditEvent = downloadAuditEvent;
				final String finalPreviousHistoryWorkflowData = previousHistoryWorkflowData;
				
				// The zip is written lazily when the response body is streamed, so every value the
				// lambda uses is captured in final locals first; nothing is sent until after this
				// method returns.
				StreamingOutput stream = outputStream -> {
					ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8);
					out.setLevel(Deflater.BEST_SPEED);

					//Serialized workflow
					ZipEntry rfnEntry = new ZipEntry(sanitizedWorkflowName + ".rfn");
					out.putNextEntry(rfnEntry);

					FormattingUtils.appendBOM(out); //Add UTF-8 Byte Order Mark
					// Entry times are set after putNextEntry, so they only reach the central
					// directory written at close, not the local header already sent; both use the
					// event date so extracted files carry the version's time.
					rfnEntry.setCreationTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
					rfnEntry.setLastModifiedTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
					out.write(historyWorkflowData.getBytes(StandardCharsets.UTF_8));

					ImmutableWorkflow workflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(historyWorkflowData);

					//HTML report
					ZipEntry htmlEntry = new ZipEntry(sanitizedWorkflowName + ".html");
					out.putNextEntry(htmlEntry);
					FormattingUtils.appendBOM(out); //Add UTF-8 Byte Order Mark
					htmlEntry.setCreationTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
					htmlEntry.setLastModifiedTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));

					String html = WorkflowRenderer.getWorkflowHtmlReport(workflow, finalDownloadAuditEvent.getDate());
					out.write(html.getBytes(StandardCharsets.UTF_8));


					// The diff entry is written only when an earlier snapshot exists, so the first
					// recorded version yields a zip with just the .rfn and .html entries.
					if (finalPreviousHistoryWorkflowData != null) {
						ImmutableWorkflow previousWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(finalPreviousHistoryWorkflowData);

						//HTML report of diff
						ZipEntry htmlDiffEntry = new ZipEntry(sanitizedWorkflowName + ".diff.html");
						out.putNextEntry(htmlDiffEntry);
						FormattingUtils.appendBOM(out); //Add UTF-8 Byte Order Mark
						htmlDiffEntry.setCreationTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));
						htmlDiffEntry.setLastModifiedTime(FileTime.fromMillis(finalDownloadAuditEvent.getDate()));

						// Both reports are rendered with the requested event's date so that the
						// date text is the same on both sides and does not show up as a
						// difference.
						String previousHtml = WorkflowRenderer.getWorkflowHtmlReport(previousWorkflow, finalDownloadAuditEvent.getDate());
						out.write(WorkflowRenderer.diffHtml(previousHtml, html).getBytes(StandardCharsets.UTF_8));
					}

					// Closing finishes the zip central directory; if it is skipped the archive is
					// unreadable. It also closes the response stream.
					out.close();
				};
				
				return ResponseUtils.buildStreamingOutputResponse(stream, fileName);
			} else {
				LOGGER.error("Cannot download history ID " + downloadId + " for workflow ID " + workflowId + " because data is missing from the workflowHistory table");
				return ExceptionUtils.toResponse("notFound", new HashMap<String, String>() {{
					put("objectId", downloadId);
				}});
			}
		} else {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), libraryWorkflow);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		}
	}

	@io.swagger.v3.oas.annotations.Operation(
			tags = {"Workflow Libraries"},
			operationId = "GetWorkflowLibraryWorkflowAuditLog",
			description = "Get Workflow Audit Log",
			summary = "Get workflow audit log",
			responses = {
					@ApiResponse(description = "The audit log", content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuditEvent.class))))
			}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/workflow/{workflowId}/auditLog")
	@GET
	public Response getAuditLogs(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
								 @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
								 @io.swagger.v3.oas.annotations.Parameter(description = "The workflow ID") @PathParam("workflowId") String workflowId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Workflow workflow = getLibraryWorkflow(workflowId);

		if (workflow == null) {
			return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
				put("workflowId", workflowId);
			}}, Response.Status.BAD_REQUEST);
		}

		Workflow workflowResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);

		List<DownloadableAuditEvent> auditEvents = new ArrayList<>();
		Set<Permission> permissions = workflowResult.getUserPermissions();

		// Without both permissions the list stays empty, but it is still hashed and returned with
		// status 200, so callers cannot tell a missing permission from an empty log.
		if (permissions.contains(Permission.VIEW) && permissions.contains(Permission.VIEW_SENSITIVE)) {
			Set<String> auditEventIds = schedulerApplication.getWorkflowLibraryDao().getWorkflowHistoryAuditEventIds(workflowId);
			for (AuditEvent auditEvent : schedulerApplication.getAuditLogDao().getAuditEvents(workflowId)) {
				DownloadableAuditEvent downloadableAuditEvent = new DownloadableAuditEvent(auditEvent);

				// Only events that have a stored history snapshot get a download id; the others
				// are listed but cannot be downloaded.
				if (auditEventIds.contains(auditEvent.getId())) {
					downloadableAuditEvent.setDownloadId(auditEvent.getId());
				}

				auditEvents.add(downloadableAuditEvent);
			}
		}

		// The ETag is the hash of the exact list returned, so a change in permissions or history
		// also changes it.
		String lastHash = ResponseCache.getInstance().hashObject(auditEvents);

		try {
			// The cache is tried first; a CacheException means no cached reply applies, and the
			// list is then sent fresh with the hash as ETag.
			return ResponseCache.getInstance().getResponse(lastHash, request);
		} catch (CacheException e) {
			return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(auditEvents).build();
		}
	}

	////////////////
	// UTIL FUNCTIONS
	////////////////

	/**
	 * Helper method that validates an update for an workflow model.
	 *
	 * @param workflow The updated workflow object to validate
	 * @param updatedOperations The operations that will be used for the update if they exist
	 * @return Either a {@code Response} object if some validation failed, or else {@code null} if workflow was validated
	 * successfully.
	 */
	private Response validateWorkflowUpdate(BearerUser user, Workflow workflow, OperationList updatedOperations) {
		String workflowId = workflow.getId();

		Workflow originalWorkflow = workflows.get(workflowId);

		if (originalWorkflow == null) {
			return ExceptionUtils.toResponse("cannotFindWorkflow", new HashMap<String, String>() {{
				put("workflowId", workflowId);
			}}, Response.Status.BAD_REQUEST);
		}

		Set<Permission> workflowPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWorkflow).getUserPermissions();

		// SystemBearerUser is exempt from the MODIFY check; every other user needs MODIFY on the
		// stored workflow, not on the submitted one.
		if (!(user instanceof SystemBearerUser) && !workflowPermissions.contains(Permission.MODIFY)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), originalWorkflow);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		}

		// A submission without a library id stays in the original library; the id is copied onto
		// the submitted workflow, so later steps see it filled in.
		if (workflow.getLibraryId() == null) {
			workflow.setLibraryId(originalWorkflow.getLibraryId());
		}

		WorkflowLibrary workflowLibrary = libraries.get(workflow.getLibraryId());

		if (workflowLibrary == null) {
			return ExceptionUtils.toResponse("libraryIdDoesNotExist", new HashMap<String, String>() {{
				put("libraryWorkflowModel", workflow.getLibraryId());
			}}, Response.Status.NOT_FOUND);
		}

		if (workflow.getName() != null) {
			// Names are compared ignoring case within the target library and the workflow itself
			// is skipped, so renaming "Intake" to "intake" is allowed while taking another
			// workflow's name is not. A null name skips the check.
			for (Workflow existingWorkflow : libraryWorkflows.get(workflow.getLibraryId()).values()) {
				if (existingWorkflow.getName().equalsIgnoreCase(workflow.getName()) && !existingWorkflow.getId().equals(workflowId)) {
					return ExceptionUtils.toResponse("workflowNamedExistsInLibrary", new HashMap<String, String>() {{
						put("existingLibraryWorkflowModel", existingWorkflow.getName());
						put("libraryModel", workflowLibrary.getName());
					}}, Response.Status.BAD_REQUEST);
				}
			}
		}

		// Built-in parameter checks run last, only after the workflow, permission, library and
		// name checks have all passed.
		Response errorResponse = verifyNoBuiltInParameters(workflow, updatedOperations);
		if (errorResponse != null) {
			return errorResponse;
		}

		// Null means the update is valid; callers treat any non-null value as the error reply.
		return null;
	}

}

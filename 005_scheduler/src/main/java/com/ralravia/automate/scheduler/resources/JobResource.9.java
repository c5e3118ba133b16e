package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;
import com.ralravia.automate.utils.models.api.job.JobFilter;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.schedule.Schedule;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private final SchedulerApplication schedulerApplication;

	private final Map<String, JobDetailsModel> backlogJobsDetails;

	private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

	final private Map<String, JobFilter> sessionsFilter;

	/**
	 * Builds the job's details, records an audit entry describing the submission and stores the
	 * job in the backlog, both in the database and in memory. Staged jobs skip session parameter
	 * validation and are audited as added to staging rather than submitted.
	 */
	public Response putNotStartedJob(JobModel jobModel, BearerUser user, String remoteAddress) {
		
		jobModel.setDefaults();
		
		// A validation failure or an unknown library workflow turns into an "invalidParameters"
		// response before anything is stored or audited.
		try {
			if(!jobModel.getInStaging()) {
				validateWorkflowSessionParameters(user, jobModel);
			}
			
			if(jobModel.getName() == null){
				com.ralravia.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource()
						.getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				jobModel.setName(workflow.getName());
			}
		} catch (Exception e) {
			return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>() {
				{
					put("exception", e.getLocalizedMessage());
				}
			});
		}

		final JobDetailsModel jobDetailsModel = new JobDetailsModel();

		jobDetailsModel.setSettings(jobModel);

		// Failure to build operation statuses is only logged; the job is still queued, just
		// without an operations list.
		try {
			com.ralravia.automate.utils.models.api.workflowlibrary.Workflow template = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
			String workflowXml = template.getOperationsXml();
			List<OperationStatus> operationStatuses = new ArrayList<>();
			ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance()
					.fromWorkflowCache(workflowXml);
			// Every operation starts as NOT_STARTED at 0% with no warnings, so the job shows its
			// full operation list before it runs.
			immutableWorkflow.useReadOnlyOperations(operations -> {
				for (Operation o : operations) {
					OperationStatus status = new OperationStatus();
					status.setJobId(jobDetailsModel.getSettings().getId());
					status.setExecutionState(ExecutionState.NOT_STARTED);
					status.setName(o.getOperationName());
					status.setOperationAlias(o.getOperationAlias());
					status.setNotes(o.notes);
					status.setUsesWorkers(o.getUsesWorkers());
					status.setExecutionPosition(o.executionPosition);
					status.setWorkflowPosition(o.workflowPosition);
					status.setWarnings(new ArrayList<>());
					status.setPercentageComplete(0.0);
					status.setProgressText("");
					status.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false, true));
					status.setSkippable(o.skippable);
					operationStatuses.add(status);
				}
			});

			jobDetailsModel.setOperations(operationStatuses);
		} catch (Exception e) {
			LOGGER.error("Unable to generate operation statuses", e);
		}

		// Each section of the audit text is written on its own line; a newline is added only when
		// something is already present, so the text never begins with a blank line.
		StringBuilder submissionDetails = new StringBuilder();
		if(jobModel.getOriginalJobId() != null && jobModel.getOriginalJobId().length() > 0){
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.OriginalJob",jobModel.getOriginalJobId()));
		}
		if (jobModel.getScheduleId() != null && jobModel.getScheduleId().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}

			// An unknown schedule id adds nothing to the audit text, while an unknown resource
			// pool or execution profile below still adds a line with a null name.
			Schedule schedule = schedulerApplication.getScheduleResource().getSchedule(jobModel.getScheduleId());
			if(schedule != null) {
				submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Schedule", schedule.getName()));
			}
		}
		

		if (jobModel.getLibraryWorkflowId() != null && jobModel.getLibraryWorkflowId().length() > 0) {
			com.ralravia.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = schedulerApplication.getLibraryResource()
					.getLibraryWorkflow(jobModel.getLibraryWorkflowId());

			WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource()
					.getWorkflowLibrary(libraryWorkflow.getLibraryId());

			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
						
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Template", libraryWorkflow.getName()));
			submissionDetails.append(" (");
			submissionDetails.append(workflowLibrary.getName());
			submissionDetails.append(")");

			// Required profiles are recorded only when the job names a library workflow.
			jobDetailsModel.getSettings().setRequiredProfiles(getMissingRequiredProfiles(
					jobDetailsModel.getSettings().getLibraryWorkflowId(), jobModel.getExecutionProfileId()));
		}

		if (jobModel.getResourcePoolId() != null && jobModel.getResourcePoolId().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}

			String resourcePoolName = null;
			ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource()
					.getResourcePool(jobModel.getResourcePoolId());
			if (resourcePool != null) {
				resourcePoolName = resourcePool.getName();
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ResourcePool", resourcePoolName));
		}

		if (jobModel.getExecutionProfileId() != null && jobModel.getExecutionProfileId().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}

			String excecutionProfileName = null;
			ExecutionProfileModel executionProfileModel = schedulerApplication.getExecutionProfileResource()
					.getExecutionProfile(jobModel.getExecutionProfileId());
			if (executionProfileModel != null) {
				excecutionProfileName = executionProfileModel.getName();
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", excecutionProfileName));
		}

		// Medium priority is treated as the default and left out of the audit text.
		if (jobModel.getPriority() != null
				&& !jobModel.getPriority().equals(com.ralravia.automate.utils.models.api.job.Priority.MEDIUM)) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Priority", jobModel.getPriority()));
		}
		
		if (jobModel.getNotes() != null && jobModel.getNotes().length() > 0) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Notes", jobModel.getNotes()));
		}

		if (jobModel.getSessionParameters() != null) {
			for (Parameter parameterModel : jobModel.getSessionParameters()) {
				if(submissionDetails.length() > 0){
					submissionDetails.append("\n");
				}
				submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Parameter", parameterModel.getFriendlyNameAndName()));
				submissionDetails.append(": ");
				
				// Protected or masked values are never written into the audit text; the masked
				// placeholder is written in their place.
				if (parameterModel.isProtected() || parameterModel.isMasked()) {
					submissionDetails.append(com.ralravia.automate.utils.workflow.Parameter.MASKED_VALUE);
				} else {
					// A file-contents value is expected as "name:data"; the size shown is the
					// character length of the data part. For example "a.txt:QUJD" shows a.txt with
					// a size of 4. Any other number of ':' parts logs an error and shows "unknown"
					// with size 0.
					if (ParameterType.FILE_CONTENTS.equals(parameterModel.getParameterType())) {
						long dataSize = 0;
						String filename = "unknown";

						String[] fileDataSplit = parameterModel.getValue().split(":");

						if (fileDataSplit.length == 2) {
							filename = fileDataSplit[0];
							dataSize = fileDataSplit[1].length();
						} else {
							LOGGER.error("Unexpected parameter " + parameterModel.getName() + " value format");
						}

						submissionDetails.append(filename + " (" + FormattingUtils.sizeToDisplaySize(dataSize)+ ")");
					} else {
						if (parameterModel.getUserDisplayableValue() != null) {
							submissionDetails.append(parameterModel.getUserDisplayableValue()).append(" (")
									.append(parameterModel.getValue()).append(")");
						} else {
							submissionDetails.append(parameterModel.getValue());
						}
					}
				}
			}
		}
		
		if(jobModel.getAutoSubmitOnDate() != null) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			
			submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.AutoSubmitOn", 
					FormattingUtils.dateTimeToLocalString(new DateTime(jobModel.getAutoSubmitOnDate()))));
		}
		
		EventType.Type eventType;
		
		// A staged job's text gets a trailing newline here even though nothing is appended after
		// it.
		if(jobModel.getInStaging()) {
			if(submissionDetails.length() > 0){
				submissionDetails.append("\n");
			}
			eventType = EventType.Type.JOB_ADDED_TO_STAGING;
			LOGGER.info("Adding " + jobModel + " to staging");
		} else {
			eventType = EventType.Type.JOB_SUBMITTED;
			LOGGER.info("Adding " + jobModel + " to backlog");
		}
		
		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UidUtils.getRandom(),
				jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
				eventType, submissionDetails.toString(), remoteAddress));

		// A job put back into the backlog must not also count as running, so both the in-memory
		// running cache entry and the stored RUNNING row are dropped before the BACKLOG row is
		// written.
		runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
		
		schedulerApplication.getJobsDao().removeJobDetails(jobModel.getId(), JobState.RUNNING);

		// The update-then-insert pair makes this an upsert: a resubmitted job that already has a
		// backlog row is overwritten, and only when no row changed (zero) is a new one added.
		if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
			schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
		}

		utilizationUpdateJob(jobDetailsModel, false, true);

		backlogJobsDetails.put(jobModel.getId(), jobDetailsModel);

		// The returned job and the webhook payload each come from their own setUserPermissions
		// call on the same model.
		com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

		resolveJobNames(result);
		
		// Notifications and schedule triggers fire only after the backlog maps and rows are
		// updated, so listeners see the job already queued.
		schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_QUEUED);
		schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_QUEUED);

		com.ralravia.automate.utils.models.api.job.Job eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		schedulerApplication.getWebhookWorker().triggerEvent(eventType, eventResult, user.getName());
		
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Non-finished means the in-memory backlog plus running jobs; the result is a new list, so
	 * callers may change it without touching either map.
	 */
	public List<JobDetailsModel> getNonFinishedJobs() {
		List<JobDetailsModel> nonFinishedJobs = new ArrayList<>(backlogJobsDetails.values());

		for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
			nonFinishedJobs.add(jobDetailsCacheModel.getJobDetailsModel());
		}

		return nonFinishedJobs;
	}

	/**
	 * Matches a job when any session parameter marked as a data set has exactly this value; each
	 * job is added at most once.
	 */
	public List<JobDetailsModel> getNonFinishedJobsUsingDataSet(String dataSetId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		for (JobDetailsModel job : getNonFinishedJobs()) {
			for (Parameter sessionParameter : job.getSettings().getSessionParameters()) {
				if (sessionParameter.isDataSet() && dataSetId.equals(sessionParameter.getValue())) {
					jobs.add(job);
					break;
				}
			}
		}

		return jobs;
	}

	/**
	 * Same match as for data sets, but on legal hold parameters.
	 */
	public List<JobDetailsModel> getNonFinishedJobsUsingLegalHold(String legalHoldId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		for (JobDetailsModel job : getNonFinishedJobs()) {
			for (Parameter sessionParameter : job.getSettings().getSessionParameters()) {
				if (sessionParameter.isLegalHold() && legalHoldId.equals(sessionParameter.getValue())) {
					jobs.add(job);
					break;
				}
			}
		}

		return jobs;
	}
	
	/**
	 * Staged jobs and entries without settings are left out even when their workflow id matches.
	 */
	public List<JobDetailsModel> getBacklogJobsUsingWorkflow(String workflowId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
			JobModel model = jobDetailsModel.getSettings();
			if (model != null && workflowId.equals(model.getLibraryWorkflowId()) && !model.getInStaging()) {
				jobs.add(jobDetailsModel);
			}
		}

		return jobs;
	}

	public List<JobDetailsModel> getNonFinishedJobsUsingMatter(String matterId) {
		List<JobDetailsModel> jobs = new ArrayList<>();

		List<JobDetailsModel> nonFinishedJobs = new ArrayList<>(backlogJobsDetails.values());

		for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
			nonFinishedJobs.add(jobDetailsCacheModel.getJobDetailsModel());
		}

		for (JobDetailsModel job : nonFinishedJobs) {
			if (matterId.equals(job.getSettings().getMatterId())) {
				jobs.add(job);
			}
		}

		return jobs;
	}

	/**
	 * A null or empty filter set matches every value.
	 */
	private<T> boolean matchesFilter(Set<T> filterSet,T value) {
		return filterSet == null || filterSet.size() == 0 || filterSet.contains(value);
	}
	
	@io.swagger.v3.oas.annotations.Operation(
			tags = { 
					"Jobs" 
			},
			operationId = "SetJobsDisplayFilter",
			summary = "Set Display Filter",
			description = "Sets the filter to use when searching for jobs, for example jobs in a specific state or submitted by a specific user",
			responses = @ApiResponse(
					description = "The filter",
					content = @Content(array = @ArraySchema(schema = @Schema(implementation = JobFilter.class)))))
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Path("/filter")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setProcessingJobsDisplayFilter(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
			@io.swagger.v3.oas.annotations.Parameter(description = "The filter") JobFilter filter) {
		// Filters are kept per session, so two sessions of the same user hold separate filters.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		sessionsFilter.put(user.getSessionId(), filter);
		// Resetting the cache key makes the next GET rebuild its response instead of returning the
		// previous filter.
		ResponseCache.getInstance().resetKeyId(CacheKey.JOBS_LIST_FILTER, user.getSessionId());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(filter).build();
	}
	
	@io.swagger.v3.oas.annotations.Operation(
			tags = { 
					"Jobs" 
			},
			operationId = "GetJobDisplayFilter",
			summary = "Get Display Filter",
			description = "Get the current filter",
			responses = @ApiResponse(
					description = "The filter",
					content = @Content(array = @ArraySchema(schema = @Schema(implementation = JobFilter.class)))))
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/filter")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProcessingJobDisplayFilter(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.JOBS_LIST_FILTER,
				user.getSessionId());

		// A cached response is returned when the cache can serve one; a CacheException falls
		// through to building the response from the session's filter.
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getSessionId());
		} catch (CacheException e) {
			JobFilter filter = sessionsFilter.get(user.getSessionId());
			// A session with no filter yet gets an empty one, which is stored so later calls
			// return the same object.
			if (filter == null) {
				filter = new JobFilter();
				sessionsFilter.put(user.getSessionId(), filter);
			}

			// The ETag pairs the cache modification time with the short session id, so it differs
			// between sessions.
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(filter).build();
		}
	}

}

package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.workers.ServerWorker;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.general.ConciseObject;
import com.ralravia.automate.utils.models.api.job.JobArchiveFilter;
import com.ralravia.automate.utils.models.api.job.JobFilter;
import com.ralravia.automate.utils.models.internal.job.JobDetailsCacheModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.job.JobState;
import com.ralravia.automate.utils.responsecache.CacheException;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.security.policies.ApplicationFeatures;
import com.ralravia.automate.utils.workflow.ExecutionState;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.HashSet;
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
	private final SchedulerApplication schedulerApplication;
	private final Map<String, JobDetailsModel> backlogJobsDetails;
	private final Map<String, JobDetailsModel> finishedJobsDetails;
	private final Map<String, JobDetailsCacheModel> runningJobsCachedDetails;
	private final Map<String, JobFilter> sessionsFilter;

	@io.swagger.v3.oas.annotations.Operation(
		tags="Jobs",
	    operationId = "GetJobsWithFilter",
		summary = "Get Jobs with Filter",
		description = "List the jobs that match all of the conditions in the previously set filter, for example jobs in a specific state or submitted by a specific user",
		responses = {
		@ApiResponse(
			description = "The jobs that match the filter",
		    content = @Content(array = @ArraySchema(schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Job.class)))
		    )
		})
	@SecurityRequirement(name="Bearer_Token")
	@GET
	@Path("/filterResults")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProcessingJobsWithFilter(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list jobs with filter");
		}

		List<com.ralravia.automate.utils.models.api.job.Job> jobsList = new ArrayList<com.ralravia.automate.utils.models.api.job.Job>();
		// The filter is stored per session id. A session with no stored filter gets every job
		// visible to the user, with no limit.
		JobFilter filter = sessionsFilter.get(user.getSessionId());
		int count = 0;
		// A job is kept only if every condition passes. The later checks keep running after a
		// failure, but they can only clear the flag, never set it again.
		for(com.ralravia.automate.utils.models.api.job.Job jobModel : getJobsVisibleBy(user)){
			boolean matchesFilter = true;
			if(filter != null){
				// A job is included only if it matches every condition of the filter.
				if(!matchesFilter(filter.getClientIds(), jobModel.getClientId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getMatterIds(), jobModel.getMatterId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getEngineIds(), jobModel.getEngineId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getResourcePoolIds(), jobModel.getResourcePoolId())){
					// A job with a null resource pool is compared again as "", so a filter that
					// lists "" also selects jobs that have no pool.
					if(!(jobModel.getResourcePoolId() == null ? matchesFilter(filter.getResourcePoolIds(),"") : false)){
						matchesFilter = false;
					}
				}
				if(!matchesFilter(filter.getJobIds(), jobModel.getId())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getPriorities(), jobModel.getPriority())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getExecutionStates(), jobModel.getExecutionState())){
					matchesFilter = false;
				}
				if(!matchesFilter(filter.getSubmitters(), jobModel.getSubmittedBy())){
					matchesFilter = false;
				}
				// Both date bounds are inclusive. A job with no date is excluded whenever that
				// bound is set.
				if(filter.getSubmittedDateOnOrAfter() != null){
					if(jobModel.getSubmittedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getSubmittedDateOnOrAfter().getMillis() > jobModel.getSubmittedDate()){
							matchesFilter = false;
						}
					}
				}
				if(filter.getSubmittedDateOnOrBefore() != null){
					if(jobModel.getSubmittedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getSubmittedDateOnOrBefore().getMillis() < jobModel.getSubmittedDate()){
							matchesFilter = false;
						}
					}
				}
				if(filter.getLastStateChangedDateOnOrAfter() != null){
					if(jobModel.getLastStateChangedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getLastStateChangedDateOnOrAfter().getMillis() > jobModel.getLastStateChangedDate()){
							matchesFilter = false;
						}
					}
				}
				if(filter.getLastStateChangedDateOnOrBefore() != null){
					if(jobModel.getLastStateChangedDate() == null){
						matchesFilter = false;
					} else{
						if(filter.getLastStateChangedDateOnOrBefore().getMillis() < jobModel.getLastStateChangedDate()){
							matchesFilter = false;
						}
					}
				}
			}
			if(matchesFilter){
				count++;
				jobsList.add(jobModel);
			}
			// The limit counts only matching jobs and is checked after each job, so the loop stops
			// as soon as the list holds maxCount entries.
			if(filter!=null && filter.getMaxCount()!=null && count >= filter.getMaxCount()){
				break;
			}
		}

		// The hash of the filtered list serves as the ETag. The response cache may answer from the
		// request and the hash. If it throws, the full list is returned with that ETag.
		String lastHash= ResponseCache.getInstance().hashObject(jobsList);
		try{
			return ResponseCache.getInstance().getResponse(lastHash, request);
		}catch (CacheException e){
			return Response
					.status(Response.Status.OK)
					.header("ETag", lastHash)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(jobsList)
					.build();
		}
	}

	@SecurityRequirement(name="Bearer_Token")
	@GET
	@Path("/archivedUsers")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Set<String> listArchiveUsers(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list archive job users");
		}
		Set<String> userNamesSet= new HashSet<String>();
		if (user.getName() != null) {
			userNamesSet.add(user.getName());
		}
		// Users who may see resources or all clients also get every submitter name from the
		// archive. Other users see only their own name, and null names are skipped.
		if( schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user)  ||
				schedulerApplication.getSecurityPolicyUtil().isUserAllowedAllClients(user)) {
			List<String> submittedByUsers= schedulerApplication.getJobsArchiveDao().getAllSubmittedBy();
			for (String submittedBy : submittedByUsers) {
				if (submittedBy != null) {
					userNamesSet.add(submittedBy);
				}
			}
		}
		return userNamesSet;
	}

	@io.swagger.v3.oas.annotations.Operation(
		tags = "Jobs",
		operationId = "ListArchivedJobs",
		summary = "List Archived Jobs with Filter.",
		description = "List the archived jobs that match all of the conditions in the specified filter",
		responses = {
		@ApiResponse(
			description = "The list of jobs that match the filter",
			content = @Content(array = @ArraySchema (schema = @Schema(implementation = ConciseObject.class)))
		)
		})
	@SecurityRequirement(name="Bearer_Token")
	@POST
	@Path("/filterArchiveList")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response listArchivedProcessingJobs(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The filter") JobArchiveFilter filter) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list jobs with filter");
		}

		// The same archive query backs both endpoints. This one trims each job to a concise form
		// and applies maxCount again.
		List<com.ralravia.automate.utils.models.api.job.Job> jobsList= getArchivedJobList(user, filter);
		Integer maxCount = null;
		if (filter != null) {
			maxCount = filter.getMaxCount();
		}
		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(ResponseUtils.getConciseList(jobsList, maxCount))
				.build();
	}

	@io.swagger.v3.oas.annotations.Operation(
			tags = "Jobs",
			operationId = "GetArchivedJobs",
			summary = "Get Archived Jobs with Filter.",
			description = "Get the archived jobs that match all of the conditions in the specified filter. Use ListArchivedJobs unless full information is required",
			responses = {
			@ApiResponse(
				description = "The jobs that match the filter",
				content = @Content(array = @ArraySchema (schema = @Schema(implementation = com.ralravia.automate.utils.models.api.job.Job.class)))
			)
			})
	@SecurityRequirement(name="Bearer_Token")
	@POST
	@Path("/filterArchive")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getArchivedProcessingJobs(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(description = "The filter") JobArchiveFilter filter) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Received request to list jobs with filter");
		}

		List<com.ralravia.automate.utils.models.api.job.Job> jobslist= getArchivedJobList(user, filter);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(jobslist).build();
	}

	/**
	 * Helper method which gets a list of archived jobs for the specified user and archive job filter.
	 * @return the archived jobs the user is allowed to view
	 */
	private List<com.ralravia.automate.utils.models.api.job.Job> getArchivedJobList(BearerUser user, JobArchiveFilter filter){
		// The default limit of 50 applies only when no filter is sent. A filter sent without
		// maxCount passes null through to the query.
		if(filter==null) {
			filter= new JobArchiveFilter();
			filter.setMaxCount(50);
		}
		// The search needs an upper time bound to work from; default to now.
		if (filter.getLastStateChangedDateOnOrBefore() == 0) {
			filter.setLastStateChangedDateOnOrBefore( new DateTime(DateTimeZone.UTC).getMillis());
		}
		List<com.ralravia.automate.utils.models.api.job.Job> jobsList=new ArrayList<com.ralravia.automate.utils.models.api.job.Job>();
		Set<String> submitters= new HashSet<String>();
		// If entered submitters, add them to set. Otherwise add the empty list sentinel
		if(filter.getSubmitters()!=null && filter.getSubmitters().size()>0){
			submitters.addAll(filter.getSubmitters());
		}
		else {
			// An empty or null submitter list becomes a single marker value, so the set passed to
			// the archive query is never empty. Client ids and matter ids below follow the same
			// rule.
			submitters.add("__EMPTY_LIST_SENTINEL__");
		}
		// If entered clientIds, add them to set. Otherwise add the empty list sentinel
		Set<String> clientIds= new HashSet<String>();
		if(filter.getClientIds()!=null && filter.getClientIds().size()>0){
			clientIds.addAll(filter.getClientIds());
		}
		else {
			clientIds.add("__EMPTY_LIST_SENTINEL__");
		}
		// If entered matterIds, add them to set. Otherwise add the empty list sentinel
		Set<String> matterIds= new HashSet<String>();
		if(filter.getMatterIds()!=null && filter.getMatterIds().size()>0){
			matterIds.addAll(filter.getMatterIds());
		}
		else {
			matterIds.add("__EMPTY_LIST_SENTINEL__");
		}
		List<JobDetailsModel> jobDetailsModels =
				schedulerApplication.getJobsArchiveDao().getJobDetails(JobState.ARCHIVED, filter.getLastStateChangedDateOnOrBefore(), filter.getLastStateChangedDateOnOrAfter(), filter.getMaxCount(), submitters, clientIds, matterIds);
		for(JobDetailsModel jobDetailsModel: jobDetailsModels) {
			JobModel jobModel= jobDetailsModel.getSettings();
			com.ralravia.automate.utils.models.api.job.Job result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
			// Jobs without VIEW permission are dropped after the query, so the result can hold
			// fewer entries than maxCount. Names and user comments are resolved only for the jobs
			// that are kept.
			if(result.getUserPermissions().contains(Permission.VIEW)) {
				resolveJobNames(result);
				resolveJobUserComments(user, result);
				jobsList.add(result);
			}
		}
		return jobsList;
	}

	@SecurityRequirement(name="Bearer_Token")
	@POST
	@Path("/archiveExists")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public boolean getArchiveExists(
			@io.swagger.v3.oas.annotations.Parameter(hidden=true) @Auth BearerUser user) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		Set<ApplicationFeatures> userFeatures = schedulerApplication.getUserResource().getUserFeatures(user);
		// A user without VIEW_JOBS gets false even when archived jobs exist, so the archive count
		// is not revealed.
		if(!userFeatures.contains(ApplicationFeatures.VIEW_JOBS)) {
			return false;
		}
		Integer jobsCount = schedulerApplication.getJobsArchiveDao().getJobsCount();
		return jobsCount > 0;
	}

	/**
	 * Gives up to three archive retries for jobs that are not yet visible in the archive.
	 */
	public JobDetailsModel getJobDetailsModel(String id){
		return getJobDetailsModel(id, 3);
	}
	
	/**
	 * Reads only the running jobs cache and does not apply the staleness check or change the
	 * state.
	 */
	public JobDetailsModel getRunningJobModel(String id){
		JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
		if (jobDetailsCacheModel != null) {
			return jobDetailsCacheModel.getJobDetailsModel();
		}

		return null;
	}
	
	/**
	 * Lookup order is backlog, finished, running cache, then archive. A hit in the running cache
	 * may change that job's execution state as a side effect. A null id returns null at once.
	 */
	public JobDetailsModel getJobDetailsModel(String id, int retry) {
		if (id == null) {
			return null;
		}
		JobDetailsModel jobDetailsModel = null;
		jobDetailsModel = backlogJobsDetails.get(id);
		if (jobDetailsModel != null) {
			return jobDetailsModel;
		} else {
			// search in finishedJobsDetails, otherwise in the running jobs cache and then the archive
			jobDetailsModel = finishedJobsDetails.get(id);
			if (jobDetailsModel != null) {
				return jobDetailsModel;
			}
			else{
				// look for the model in the running jobs cache
				JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
				if (jobDetailsCacheModel != null) {
					jobDetailsModel = jobDetailsCacheModel.getJobDetailsModel();
					// A cached running job is stale once its creation date plus the disconnect
					// timeout is at or before now. For example, a creation date of 10,000 ms, a
					// timeout of 30,000 ms and a current time of 40,000 ms give 0, so the job is
					// stale; at 39,999 ms it is not.
					boolean isStale= jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getJobDisconnectedTimeout() - new DateTime(DateTimeZone.UTC).getMillis() <= 0;
					if(isStale) {
						// No status received within the disconnect timeout: mark the job as DISCONNECTED.
						if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() != ExecutionState.DISCONNECTED) {
							String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
							LOGGER.error(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() + " on engine " + engineId + " got disconnected. Last status received at " + jobDetailsCacheModel.getCreationDate() + ". Current time is " + new DateTime(DateTimeZone.UTC).getMillis() + ". ");
							String jobServerId= jobDetailsCacheModel.getJobDetailsModel().getSettings().getServerId();
							ServerWorker serverWorker= schedulerApplication.getServerResource().getServerWorkers().get(jobServerId);
							if (serverWorker != null) {
								serverWorker.logServerTimingInfo();
							}
						}
						// The state is set on every lookup of a stale job, but the error and the
						// server timing info are logged only on the first change to DISCONNECTED,
						// so repeated lookups do not flood the log.
						jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.DISCONNECTED);
					}
					else {
						// Check to see if engine reconnected.
						if(jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED) {
							String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
							LOGGER.warn(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() + " on engine " + engineId + " reconnected.");
						}
						// Keep PAUSING, STOPPING, PAUSED and STOPPED states; any other state goes back to RUNNING.
						if(!(jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSING) || 
								jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPING) ||
								jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSED) ||
								jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPED))) {
							jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.RUNNING);
						}
					}
					// Return the model.
					return jobDetailsModel;
				} else{
					// the model is not either in backlog, finished, or in running. So it is safe to check on archive.
					jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(id);
					// The archive is tried again after a 100 ms pause, up to retry more times,
					// through recursion. The one-argument overload passes 3, which gives at most
					// four archive lookups and about 300 ms of sleeping.
					if (jobDetailsModel == null && retry > 0) {
						LOGGER.warn("Cannot get job with ID " + FormattingUtils.encodeForLog(id) + ". Retrying " + "(" + retry + " left)");
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							LOGGER.info("Cannot retry");
						}
						return getJobDetailsModel(id, retry - 1);
					} else if (jobDetailsModel == null) {
						if(LOGGER.isDebugEnabled()){
							LOGGER.debug("Cannot get job with ID " + FormattingUtils.encodeForLog(id) + ". Giving up.");
						}
						return null;
					} else {

						return jobDetailsModel;
					}
				}
			}
		}
	}
}

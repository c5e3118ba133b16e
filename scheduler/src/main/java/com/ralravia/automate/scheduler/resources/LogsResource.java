/*
 * Serves centralized scheduler logs over REST as zip downloads, either system-wide for a time
 * window or for one job, and also owns the machinery that writes and trims that log store. Each
 * request checks the licence, then permissions, then hands the logging DAOs from
 * RolloverLoggingHelper to ZippedLogsStreamingOutput, which streams the archive. The form-POST
 * variants authenticate a UI token and then delegate to the GET handlers. The constructor starts a
 * LogWriter and, when centralized logging is enabled, two background tasks: a daily retention
 * clean-up and a periodic size check that either rolls to a new database or deletes the earliest
 * entries. Both tasks and the constructor synchronize on the active DAO object itself, and the
 * size check holds daoLock while rolling.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDao;
import com.ralravia.automate.scheduler.persistance.logging.LoggingDataSourceDetails;
import com.ralravia.automate.scheduler.persistance.logging.RolloverLoggingHelper;
import com.ralravia.automate.scheduler.utils.LogWriter;
import com.ralravia.automate.scheduler.utils.ZippedLogsStreamingOutput;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Every endpoint answers in JSON unless a method overrides the consumed type, as the two form-POST
 * handlers do.
 */
@Path("/v1/scheduler/resources/logs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LogsResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogsResource.class);

	/**
	 * Gives access to configuration, licence checks, security policy, the authenticator and the
	 * other resources these handlers consult.
	 */
	private SchedulerApplication schedulerApplication;
	private LogWriter writer;
	/**
	 * Tracks the set of logging databases and which one is active; both download streams receive
	 * all of its DAOs, not only the active one.
	 */
	private final RolloverLoggingHelper rolloverLoggingHelper;

	/**
	 * Per-database size limit in the units that getDatabaseSize returns; the size check task
	 * compares against it.
	 */
	private final long maxDatabaseSize;
	private final int databaseSizeCheckInterval;

	private final int retentionPeriod;

	/**
	 * Epoch milliseconds of the oldest log line, refreshed after each background task run.
	 */
	private long earliestLog;

	/**
	 * Single-permit semaphore that the size check task holds while rolling the active database; it
	 * is exposed so other code can take the same permit.
	 */
	private Semaphore daoLock;
	
	public LogsResource(SchedulerApplication schedulerApplication, LoggingDataSourceDetails details) {
		this.schedulerApplication = schedulerApplication;
		// The helper must load existing databases before the writer starts and before the active
		// DAO is queried below.
		rolloverLoggingHelper = new RolloverLoggingHelper(schedulerApplication, this,details);
		rolloverLoggingHelper.loadExistingDatabases();
		writer = new LogWriter(this, 1);
		writer.start();

		retentionPeriod = schedulerApplication.getConfiguration().getCentralizedLoggingRetention();
		if (rolloverLoggingHelper.isDatabaseRollable()) {
			// With rolling enabled, the overall limit is split evenly across databases, e.g. a
			// limit of 10 GB with 5 rolling databases gives 2 GB per database.
			maxDatabaseSize = schedulerApplication.getConfiguration().getCentralizedLoggingMaxSize()/schedulerApplication.getConfiguration().getMaxRollingLoggingDatabases();
		}else {
			maxDatabaseSize = schedulerApplication.getConfiguration().getCentralizedLoggingMaxSize();
		}
		databaseSizeCheckInterval = schedulerApplication.getConfiguration().getCentralizedLoggingSizeCheckInterval();
		// Uses the active DAO as the monitor, the same one the background tasks lock on, so this
		// first read does not interleave with them.
		synchronized (rolloverLoggingHelper.getActiveLoggingDao()) {
			updateEarliestLog();
		}
		initializeDeleteTask();
		initializeSizeCheckTask();

		daoLock = new Semaphore(1);
	}

	public Semaphore getDaoLock(){
		return this.daoLock;
	}

	public void stopWriter() {
		writer.stop();
	}

	/**
	 * Starts a fresh writer without stopping the current one; stopWriter does that.
	 */
	public void resetWriter() {
		writer = new LogWriter(this, 1);
		writer.start();
	}

	public LoggingDao getActiveLoggingDao() {
		return rolloverLoggingHelper.getActiveLoggingDao();
	}
	
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/system")
	public Response getSystemLogs(@Auth BearerUser user,@QueryParam("afterEpoch") Long afterEpoch, @QueryParam("beforeEpoch") Long beforeEpoch) {
		//Check for proper licence
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN,BuiltInScopeIdentifiers.RESOURCES));
		
		// Needs DOWNLOAD_LOGS on the built-in RESOURCES scope; the user's identifiers are matched
		// against that single scope.
		if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.DOWNLOAD_LOGS)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Status.FORBIDDEN);
		}
		
		// A missing end defaults to now, and a missing start defaults to the end minus the
		// retention period, e.g. 30 days of retention gives a window of 30 × 86,400,000 ms ending
		// at the end time.
		if (beforeEpoch == null) {
			beforeEpoch = Instant.now().toEpochMilli();
		}
		if (afterEpoch == null) {
			afterEpoch = Instant.ofEpochMilli(beforeEpoch).minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();
		}

		// An epoch of 0 is treated like a missing value: a 0 end becomes now, and a 0 start
		// becomes end minus retention; both being 0 gives the default window ending now.
		if (beforeEpoch == 0 && afterEpoch!=0){
			beforeEpoch = Instant.now().toEpochMilli();
		}else if (beforeEpoch != 0 && afterEpoch==0){
			afterEpoch = Instant.ofEpochMilli(beforeEpoch).minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();
		}
		if (beforeEpoch == 0 && afterEpoch == 0){
			beforeEpoch = Instant.now().toEpochMilli();
			afterEpoch = Instant.ofEpochMilli(beforeEpoch).minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();
		}

		String filenameRange = getFilenameRange(afterEpoch,beforeEpoch);
		String fileName = "automate-logs ("+filenameRange+").zip";
		// No job model is passed, so the stream covers all jobs within the time window.
		StreamingOutput stream = new ZippedLogsStreamingOutput(rolloverLoggingHelper.getLoggingDaos(), null, afterEpoch, beforeEpoch, schedulerApplication);
		return ResponseUtils.buildStreamingOutputResponse(stream, fileName);
	}
	
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/job")
	public Response getJobLogs(@Auth BearerUser user, @QueryParam("jobId") String jobId) {
		//Check for proper licence
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		//check job model exists for job id
		JobDetailsModel existingJobDetails = schedulerApplication.getJobResource().getJobDetailsModel(jobId);
		// An unknown job id gives a 404 whose message parameters carry the id.
		if (existingJobDetails == null) {
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String,String>(){{
				put("jobId", jobId);
			}}, Status.NOT_FOUND);
		}
		// Later edits go to this new model, which is built from the stored one, not to the stored
		// reference.
		JobDetailsModel jobDetailsModel = new JobDetailsModel(existingJobDetails);
		LOGGER.info("Job logs preparing " + jobDetailsModel + " logs ...");
		//drop references to execution profiles and resource pools that no longer exist
		if(jobDetailsModel.getSettings().getExecutionProfileId() != null) {
			// An execution profile id whose profile lookup returns null is cleared, so the
			// exported settings name no missing profile; resource pools get the same treatment
			// below.
			if(schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobDetailsModel.getSettings().getExecutionProfileId()) == null) {
				jobDetailsModel.getSettings().setExecutionProfileId(null);
			}
		}
		
		if(jobDetailsModel.getSettings().getResourcePoolId() != null) {
			if(schedulerApplication.getResourcePoolResource().getResourcePool(jobDetailsModel.getSettings().getResourcePoolId()) == null) {
				jobDetailsModel.getSettings().setResourcePoolId(null);
			}
		}
		
		//get the permissions
		JobModel jobModel = jobDetailsModel.getSettings();
		// Works out the caller's permissions on this job; the returned model is what the check
		// below inspects and what replaces the settings on success.
		JobModel result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);		
		
		//require both view and download logs permissions on the job
		if(!result.getUserPermissions().contains(Permission.VIEW) || !result.getUserPermissions().contains(Permission.DOWNLOAD_LOGS)) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>)null, Status.FORBIDDEN);	
		}else {
			jobDetailsModel.setSettings(result);
		}
		
		//Small post fix to make the filenames shorter
		String fileName = "job-" + getShortId(jobId) +".zip";
		LOGGER.info("Job logs preparing file name: " + fileName);
		// The job model is passed instead of a time window, with 0 given for both bounds.
		StreamingOutput stream = new ZippedLogsStreamingOutput(rolloverLoggingHelper.getLoggingDaos(),jobDetailsModel, 0, 0, schedulerApplication);
		return ResponseUtils.buildStreamingOutputResponse(stream, fileName);
	}
	
	@POST
	@Path("/system")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getSystemLogStreams(@Parameter(hidden=true) @Context HttpServletRequest req, @FormParam("token") String token, @FormParam("afterDate") Long afterEpoch, @FormParam("beforeDate") Long beforeEpoch) throws ParseException, AuthenticationException {
		//Check for proper licence
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		// after: GMT 00:00:00 before: GMT 23:59:59
		if (beforeEpoch == null) {
			// Missing dates get the same defaults as in getSystemLogs, applied before the end date
			// is widened.
			beforeEpoch = Instant.now().toEpochMilli();
		}
		if (afterEpoch == null) {
			afterEpoch = Instant.ofEpochMilli(beforeEpoch).minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();
		}

		if(beforeEpoch > 0) {
			// The form sends dates at the start of a day, so the end moves to the last millisecond
			// of that day, e.g. a 00:00:00.000 GMT value becomes 23:59:59.999 GMT the same day.
			beforeEpoch =  Instant.ofEpochMilli(beforeEpoch).plus(1, ChronoUnit.DAYS).minus(1, ChronoUnit.MILLIS).toEpochMilli();
		}
		
		// The token arrives as a form field rather than a header, so the UI token authenticator is
		// called directly; with no user, the reply is a bare 403 with no body.
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);
		if (user.isPresent()) {
			// Reuses the GET handler, so licence and permission checks run again with the
			// authenticated user.
			return getSystemLogs(user.get(), afterEpoch, beforeEpoch);
		}else {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
			return Response.status(Status.FORBIDDEN).build();
		}
	}
	
	
	@POST
	@Path("/job")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getJobLogStreams(@Parameter(hidden=true) @Context HttpServletRequest req, @FormParam("token") String token, @FormParam("jobId") String jobId) throws AuthenticationException {
		//Check for proper licence
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token, req);
		if (user.isPresent()) {
			// The job permission checks happen inside getJobLogs once the token resolves to a
			// user.
			return getJobLogs(user.get(), jobId);
		}else {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), jobId);
			return Response.status(Status.FORBIDDEN).build();
		}
	}

	private void updateEarliestLog() {
		// Only the active DAO is asked; when it returns null the value falls back to the current
		// time.
		Long tempEarliestLog = rolloverLoggingHelper.getActiveLoggingDao().getEarliestLogs();
		if (tempEarliestLog != null) {
			earliestLog = tempEarliestLog;
		}else {
			earliestLog = Instant.now().toEpochMilli();
		}
	}

	public Long getEarliestLog() {
		return earliestLog;
	}
	
	public void cleanup() {
		writer.stop();
	}

	
	//abbreviate uuids to their first segment
	public String getShortId(String id) {
		// Keeps only the first segment of a five-part dash-separated id, e.g.
		// "a1b2c3d4-e5f6-7890-abcd-ef0123456789" gives "a1b2c3d4"; any other shape, or null, gives
		// null.
		if(id != null) {
			String[] idSplit = id.split("-");
			if (idSplit.length==5){
				return idSplit[0];
			}
		}
		return null;
	}

	private String getFilenameRange(long afterEpoch,long beforeEpoch){
		// Prints in Joda's default time zone as yyyyMMdd-yyyyMMdd, using the start and end dates
		// of the window.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd");
		return formatter.print(afterEpoch)+"-"+formatter.print(beforeEpoch);
	}
	private String getFilenameDate(long epoch){
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");
		return formatter.print(epoch);
	}

	private long getDatabaseSize() {
		return rolloverLoggingHelper.getActiveLoggingDao().getDatabaseSize();
	}

	private void initializeSizeCheckTask() {
		LOGGER.info("Centralized logging database initializing monitor ...");
		// No monitor task is scheduled unless centralized logging is enabled, but the info message
		// above is logged either way.
		if (schedulerApplication.getConfiguration().getEnableCentralizedLogging()) {

			// run this task on interval
			ScheduledExecutorService sizeSchedule = Executors.newScheduledThreadPool(1);
			// Fixed delay, so the first run comes 30 seconds after start and each later run comes
			// databaseSizeCheckInterval seconds after the previous run ends.
			sizeSchedule.scheduleWithFixedDelay(() -> {
				LOGGER.info("Centralized logging database monitor task ...");
				Long databaseSize = 0l;
				Long previousDatabaseSize = 0l;
				try {
					LOGGER.info("Centralized logging database monitor task acquiring lock...");
					// The size is read under the DAO monitor, but the lock is released before the
					// decision below.
					synchronized (rolloverLoggingHelper.getActiveLoggingDao()) {
						LOGGER.info("Centralized logging database monitor task acquired lock");
						databaseSize = getDatabaseSize();
						LOGGER.info("Centralized logging database size: " + FormattingUtils.sizeToDisplaySize(databaseSize) + ". Max allowed size " + FormattingUtils.sizeToDisplaySize(maxDatabaseSize));
					}

					// delete entries if bigger than max size
					if (databaseSize > maxDatabaseSize) {
						// Rolling swaps in a new active database instead of deleting rows; any
						// Throwable is logged and the permit is released in the finally block.
						if (rolloverLoggingHelper.isDatabaseRollable()){
							try {
								daoLock.acquire();
								rolloverLoggingHelper.rollActiveLoggingDao();
							} catch (Throwable e){
								LOGGER.error("Unexpected error while rolling database",e);
							} finally {
								daoLock.release();
							}
						} else {
							LOGGER.info("Centralized logging database deleting old log lines ...");
							synchronized (rolloverLoggingHelper.getActiveLoggingDao()) {
								// Each round deletes the earliest logs and re-measures. The loop
								// stops once the size is below the limit, once a round leaves the
								// size equal to the previous round's size, or after 1024 rounds.
								for (int i = 0; i< 1024; i++) {
									// loop to clear existing overflow, at most 1024 deletion rounds per run
									rolloverLoggingHelper.getActiveLoggingDao().deleteEarliestLogs();
									
									// recheck size
									databaseSize = getDatabaseSize();
									LOGGER.info("Centralized logging database new size: " + FormattingUtils.sizeToDisplaySize(databaseSize));
									if (databaseSize < maxDatabaseSize) {
										LOGGER.info("Centralized logging database new size within acceptable limits");
										break;
									}else if (databaseSize.equals(previousDatabaseSize) == true) {
										LOGGER.info("Centralized logging database deletion did not reduce the size, skipping additional deletions");
										break;
									}
									// Records this round's size so the next round can tell whether
									// deleting had any effect.
									previousDatabaseSize = databaseSize;
								}
							}
							
						}
					}
				} catch (Exception e) {
					LOGGER.error("Unexpected error occurred handling Centralized logging database",e);
				}
				// Runs after every check, including when an exception was caught above, so
				// earliestLog follows any deletion or roll.
				updateEarliestLog();
			}, 30, databaseSizeCheckInterval, TimeUnit.SECONDS);
		}
	}

	public LogWriter getWriter() {
		return writer;
	}

	private void initializeDeleteTask() {
		if (schedulerApplication.getConfiguration().getEnableCentralizedLogging()) {
			// run this task once a day at midnight
			ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
			// calculate how many minutes till midnight
			LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.MINUTES);
			// Despite its name, this holds the minutes from now until the next local midnight,
			// e.g. 90 when started at 22:30; it becomes the task's initial delay.
			long midnightEpoch = LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.MINUTES);
			
			// Runs first at local midnight and then every 1440 minutes, i.e. every 24 hours, all
			// while holding the active DAO monitor.
			scheduler.scheduleAtFixedRate(() -> {
				synchronized (rolloverLoggingHelper.getActiveLoggingDao()) {
					// The cutoff is now minus the retention period in epoch milliseconds, and the
					// same value is passed to each of the three deletions.
					long range = Instant.now().minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();
					LOGGER.info("Running clean-up task on logging store, deleting entries after " + Instant.now().minus(retentionPeriod, ChronoUnit.DAYS).toString());
					try {
						// Each deletion has its own try block, so a failure in one still lets the
						// others and the earliestLog refresh run.
						int deletedLogs = rolloverLoggingHelper.getActiveLoggingDao().deleteLogs(range);
						LOGGER.info("Deleted "+deletedLogs+" logs");
					} catch (Exception e) {
						LOGGER.error("Unexpected error occurred while deleting logs",e);
					}
					
					try {
						int deletedHistoryComponents = rolloverLoggingHelper.getActiveLoggingDao().deleteComponentHistoryAfter(range);
						LOGGER.info("Deleted "+deletedHistoryComponents+" history components");
					} catch (Exception e) {
						LOGGER.error("Unexpected error occurred while history components",e);
					}
					
					try {
						int deletedJobHistory = rolloverLoggingHelper.getActiveLoggingDao().deleteJobHistoryAfter(range);
						LOGGER.info("Deleted "+deletedJobHistory+" job history entries");
					} catch (Exception e) {
						LOGGER.error("Unexpected error while deleting job history",e);
					}

	
					// Refreshes earliestLog while still inside the monitor, after all three
					// deletions.
					updateEarliestLog();
				}
			}, midnightEpoch, 1440, TimeUnit.MINUTES);
		}
	}

	

}

/*
 * Provides named locks that jobs take in turn: each lock holds an ordered list of job ids, and the
 * first id is the holder. tryAcquireLock queues the caller and answers true only when it is first,
 * dropping leading jobs that are no longer running. releaseLock removes the job and answers true
 * only if it was the holder. Both endpoints read and change the in-memory map under the resource's
 * monitor and then mirror the changed lock to the configuration store, which initializeFromStore
 * reads back into the map.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.lock.Lock;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/lock")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LockResource {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LockResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private final SchedulerApplication schedulerApplication;
	
	/**
	 * Maps lock name to Lock; it starts empty until initializeFromStore loads the persisted locks,
	 * and both endpoints access it only inside synchronized (this).
	 */
	private final Map<String, Lock> activeLocks;

	public LockResource(final SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		this.activeLocks = new HashMap<>();
	}
	
	/**
	 * A persisted lock whose name is already in the map replaces the in-memory entry.
	 */
	public void initializeFromStore() {
		LOGGER.info("Initializing Locks from store");
		final List<Lock> locks = schedulerApplication.getSchedulerConfigurationDao().getLocks();
		for (Lock lock : locks) {
			activeLocks.put(lock.getName(), lock);
		}
	}
	
	/**
	 * Try to acquire a lock
	 * @param bearerUser
	 * @param request
	 * @param jobId The ID of the job
	 * @param lockName The name of the Lock
	 * @return
	 */
	@Operation(tags = "Lock", 
    	   operationId = "TryAcquireLock",
    	   summary = "Try Acquire Lock",
    	   description = "Try to acquire a lock for the job", 
           responses = { @ApiResponse(description="The status of the acquire command",
                         content=@Content(schema=@Schema(implementation = Boolean.class))) })
   @SecurityRequirement(name = "Bearer_Token")
   @POST
   @Path("/{jobId}")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response tryAcquireLock(@Parameter(hidden=true) @Auth final BearerUser bearerUser,
		   				  @Parameter(hidden=true) @Context final HttpServletRequest request,
		   				  @Parameter(description = "The job ID") @PathParam("jobId") final String jobId,
                          @Parameter(description = "The name of the lock") @QueryParam(value = "lockName") final String lockName) {
	   
	   // The licence is checked before any lock state is read or changed.
	   schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
	   
	   LOGGER.info("Locks - Try acquire lock " + lockName + " for job " + jobId);
	   boolean result;
	   // The whole read, modify and persist sequence runs under one monitor, so concurrent
	   // requests see a consistent queue.
	   synchronized (this) {
		   Lock activeLock = activeLocks.get(lockName);
		   if (activeLock != null) {
			   final List<String> lockJobIds = activeLock.getJobIds();
			   // The loop keeps removing a stale head until it finds a live holder or an empty
			   // queue. Example: with queue [A, B], A not running and B running, a call for C
			   // removes A, appends C and returns false; if B had also stopped, C would end up
			   // alone and get true.
			   while (true) {
				   if (lockJobIds.isEmpty()) {
					   LOGGER.info("Lock was not previously set");
					   lockJobIds.add(jobId);
					   result = true;
					   break;
				   }
				   final String firstJobId = lockJobIds.get(0);
				   if (firstJobId.equals(jobId)) {
					   LOGGER.info("Lock was previously set and this job is first in line");
					   result = true;
					   break;
				   }
				   // A null result means the head job is no longer running, so its claim is
				   // discarded.
				   final JobDetailsModel firstJobInLine = schedulerApplication.getJobResource().getRunningJobModel(firstJobId);
				   if (firstJobInLine == null) {
					   LOGGER.info("Lock was previously set and previous job is not running anymore");
					   lockJobIds.remove(0);
					   continue;
				   }
				   // Prevents a waiting job that polls repeatedly from being queued more than
				   // once.
				   if (!lockJobIds.contains(jobId)) {
					   LOGGER.info("Lock was previously set and other jobs are in line, adding this job to the queue");
					   lockJobIds.add(jobId);
				   }
				   // A waiting job receives false and must call again later to acquire the lock.
				   result = false;
				   break; // We can stop
			   }
		   } else {
			   LOGGER.info("Lock was not previously set");
			   activeLock = new Lock(lockName);
			   activeLock.getJobIds().add(jobId);
			   activeLocks.put(lockName, activeLock);
			   result = true;
		   }
		   if (result) {
			   LOGGER.info("Lock acquired");
		   } else {
			   LOGGER.info("Lock not acquired");
		   }
		   if (activeLock.getJobIds().isEmpty()) {
			   // Clean up immediately
			   activeLocks.remove(activeLock.getName());
		   }
		   // The lock is persisted after every attempt, even when its queue did not change.
		   updateLockDatabase(activeLock);
	   }
	   
	   // The HTTP status is always 200; the boolean body is the actual answer.
	   return Response.status(Response.Status.OK)
	        		  .type(MediaType.APPLICATION_JSON_TYPE)
	        		  .entity(result)
	        		  .build();
   }
   
   /**
	 * Release a lock
	 * @param bearerUser
	 * @param request
	 * @param jobId The ID of the job
	 * @param lockName The name of the Lock
	 * @return
	 */
	@Operation(tags = "Lock", 
		operationId = "ReleaseLock",
		summary = "Release Lock",
		description = "Release the lock for the job", 
		responses = { @ApiResponse(description="The status of the release command",
			content=@Content(schema=@Schema(implementation = Boolean.class))) })
	@SecurityRequirement(name = "Bearer_Token")
	@DELETE
	@Path("/{jobId}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response releaseLock(@Parameter(hidden=true) @Auth final BearerUser bearerUser,
		   		   			    @Parameter(hidden=true) @Context final HttpServletRequest request,
		   		   			    @Parameter(description = "The job ID") @PathParam("jobId") final String jobId,
		   		   			    @Parameter(description = "The name of the lock") @QueryParam(value = "lockName") final String lockName) {
	   
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		LOGGER.info("Locks - Release lock " + lockName + " for job " + jobId);
		boolean result;
		synchronized (this) {
			final Lock activeLock = activeLocks.get(lockName);

			if (activeLock == null) {
				LOGGER.info("Lock was not previously set");
				result = false;
			} else {
				final List<String> lockJobIds = activeLock.getJobIds();
				if (lockJobIds.isEmpty()) {
					LOGGER.info("Lock was not previously set");
					result = false;
				} else {
					final String firstJobId = lockJobIds.get(0);
					// Only the job at the head counts as holding the lock.
					result = firstJobId.equals(jobId);
					if (result == true) {
						LOGGER.info("Lock released");
					} else {
						LOGGER.info("Lock was not held by this job");
					}
					// The job is removed wherever it sits in the queue, so a waiting job can
					// withdraw. Example: with [A, B], a release by B leaves [A] and returns false.
					lockJobIds.remove(jobId);
				}
			}
			// An empty lock is dropped from memory, and the persist step below then deletes it
			// from the store.
			if (activeLock != null && activeLock.getJobIds().isEmpty()) {
				activeLocks.remove(activeLock.getName());
			}
			if (activeLock != null) {
				updateLockDatabase(activeLock);
			}
		}

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(result)
				.build();
	}
   
   /**
    * An empty lock is deleted by an id derived from its name with UidUtils.fromString; a non-empty
    * lock is upserted whole.
    */
   private void updateLockDatabase(final Lock lock) {
	  if (lock.getJobIds().isEmpty()) {
		   final String lockId = UidUtils.fromString(lock.getName());
		   schedulerApplication.getSchedulerConfigurationDao().deleteLock(lockId);
	   } else {
		   schedulerApplication.getSchedulerConfigurationDao().addOrUpdateLock(lock);
	   }
   }
	
}

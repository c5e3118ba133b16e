/*
 * Runs one resource pool's periodic work on a timer: each tick starts the subclass's manageWork
 * pass on a separate daemon thread with a time limit. A one-permit semaphore keeps ticks from
 * overlapping. The base class also supplies helpers for subclasses: it finds engine ids for a
 * role, either from auto-registered server tags or from the pool model. It lists this pool's
 * running jobs, highest priority first, and fills in or clears the display names on job models.
 * ping compares the pool status before and after the pass, so a webhook error event fires only
 * when the pool moves into error.
 */
package com.ralravia.automate.scheduler.workers;

import com.google.gson.reflect.TypeToken;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.resources.ResourcePoolResource;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.TagsUtil;
import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.engine.EngineRole;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.resourcepool.ResourcePool;
import com.ralravia.automate.utils.models.api.server.MaintenanceStatus;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.resourcepool.ResourcePoolModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public abstract class ResourcePoolWorker extends TimerTask {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolWorker.class);

	protected SchedulerApplication schedulerApplication;
	protected ResourcePoolResource resourcePoolResource;
	/**
	 * Replaced through setResourcePoolModel and read from the ping thread by every helper, so each
	 * pass sees whichever model was set last.
	 */
	protected ResourcePoolModel model;
	/**
	 * Single permit: at most one ping runs at a time, and a tick that finds it taken is skipped
	 * rather than queued.
	 */
	protected Semaphore pingSemaphore;
	/**
	 * Daemon timer, so it does not keep the JVM alive by itself.
	 */
	protected Timer timer;
	/**
	 * Milliseconds, passed to Thread.join; a value of 0 would make join wait without limit.
	 */
	protected long timeout;
	/**
	 * Cleared whenever a model with active explicitly false is set.
	 */
	protected boolean ranJob;
	
	public abstract void onBeforeDelete() throws IllegalStateException;
	public abstract boolean getUsingRemoteWorkers();
	
	/**
	 * With auto-registration on, collects the ids of all engines on every server that is tagged
	 * for this pool and whose ENGINE_ROLES tag contains the role. With it off, it takes the MAIN
	 * or REMOTE set from the model. Never returns null.
	 */
	public Set<String> getEngineIds(EngineRole engineRole) {
		Set<String> engineIds = new HashSet<>();
		if (Boolean.TRUE.equals(model.getAutoRegistrationEnabled())) {
			for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
				if (TagsUtil.hasTagValue(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, model.getId(),
						serverWorker.getModel().getTags())) {
					// A server with no ENGINE_ROLES tag contributes no engines, even when it is
					// tagged for this pool.
					String engineRoles = serverWorker.getModel().getTags().get(TagsUtil.ENGINE_ROLES);

					if (engineRoles != null) {
						// The anonymous TypeToken subclass keeps the generic type, so Gson builds
						// a set of EngineRole values instead of raw strings.
						Type setType = new TypeToken<HashSet<EngineRole>>() {
						}.getType();

						HashSet<EngineRole> engineRoleSet = SerializationUtils.fromJson(engineRoles, setType);

						// Get engines that have this role
						if (engineRoleSet.contains(engineRole)) {
							if (TagsUtil.hasTagValue(TagsUtil.AUTO_REGISTER_RESOURCE_POOL_ID, model.getId(),
									serverWorker.getModel().getTags())) {
								for (EngineModel engineModel : serverWorker.getEngineModels()) {
									engineIds.add(engineModel.getId());
								}
							}
						}
					}
				}
			}
		}
		else {
			// For example, with auto-registration off, REMOTE returns model.getRemoteEngineIds();
			// any other role value throws.
			switch (engineRole) {
				case MAIN:
					engineIds = model.getEngineIds();
					break;
				case REMOTE:
					engineIds = model.getRemoteEngineIds();
					break;
				default:
					throw new IllegalArgumentException("Unexpected EngineRole " + engineRole);
			}
		}
		// The model's sets may be null, so callers get an empty set instead.
		if (engineIds == null) {
			engineIds = new HashSet<>();
		}
		return engineIds;
	}

	public ResourcePoolWorker(SchedulerApplication schedulerApplication, ResourcePoolResource resourcePoolResource,
			ResourcePoolModel resourcePool) {

		this.schedulerApplication = schedulerApplication;
		this.resourcePoolResource = resourcePoolResource;
		model = resourcePool;
		pingSemaphore = new Semaphore(1);
		timer = new Timer(true);
		timeout = schedulerApplication.getConfiguration().getResourcePoolTimeout();
		ranJob = false;
	}

	public void ping() {
		String previousError = null;
		if (model != null && model.getStatus() != null && model.getStatus().getCode().equals(State.ERROR)) {
			previousError = model.getStatus().getMessage();
		}

		// Work runs once startup has finished, or during startup as soon as the job resource
		// exists.
		if (!schedulerApplication.getInitializing() || schedulerApplication.getJobResource() != null) {
			manageWork();
		}

		if (model != null && model.getStatus() != null && model.getStatus().getCode().equals(State.ERROR)
				&& previousError == null) {
			// The event payload is the pool as seen with system-user permissions applied.
			ResourcePool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), model);
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_ERROR, eventResult);
		}
	}

	public void setResourcePoolModel(ResourcePoolModel model) {
		this.model = model;
		
		//Reset ranJob to false when the resource pool is inactive
		if (model.getActive() != null && model.getActive().equals(false)) {
			ranJob = false;
		}

	}

	protected abstract void manageWork();

	protected List<JobDetailsModel> getRunningJobs() {
		List<JobDetailsModel> runningJobs = new ArrayList<>();
		if (schedulerApplication.getJobResource() != null) {
			// Collect jobs of this resource pool that are currently running
			if (schedulerApplication.getServerResource() != null) {
				for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
					
					// Skip servers that are in maintenance mode
					if (!(serverWorker.getModel().getMaintenanceStatus() == MaintenanceStatus.NONE)) {
						continue;
					}
					
					// running jobs
					for (EngineModel engineModel : serverWorker.getEngineModels()) {
						// Worker-agent-only engines are skipped, and so are engines not in RUNNING
						// state.
						if (!engineModel.getWorkerAgentOnly() && engineModel.getStatus().equals(EngineStatus.RUNNING)) {
							String jobId = engineModel.getRunningJobId();
							JobDetailsModel job = schedulerApplication.getJobResource().getJobDetailsModel(jobId);
							if (job.getSettings().getResourcePoolId().equals(model.getId())) {
								runningJobs.add(job);
							}
						}
					}
				}
			}
			
			// An ascending sort by priority followed by a reverse gives descending order;
			// priorities 1, 5, 3 become 5, 3, 1. Jobs with equal priority end up in the reverse of
			// the order they were found.
			runningJobs.sort(Comparator.comparing(o -> o.getSettings().getPriority()));
			Collections.reverse(runningJobs);
		}
		return runningJobs;
	}

	/**
	 * Copies names from the pool, engine and server. Matter, client and profile names are looked
	 * up only when the job holds their id, and a lookup that finds nothing leaves the old value in
	 * place.
	 */
	protected void resolveObjectNames(ServerWorker serverWorker, JobModel jobModel, EngineModel engineModel) {
		jobModel.setResourcePoolName(model.getName());
		jobModel.setEngineId(engineModel.getId());
		jobModel.setEngineName(engineModel.getName());
		jobModel.setServerId(serverWorker.getModel().getId());
		jobModel.setServerName(serverWorker.getModel().getName());

		if (jobModel.getMatterId() != null) {
			Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
			if (matter != null) {
				jobModel.setMatterName(matter.getName());
				jobModel.setMatterReference(matter.getReference());
			}
		}

		if (jobModel.getClientId() != null) {
			Client client = schedulerApplication.getClientMatterDao().getClient(jobModel.getClientId());
			if (client != null) {
				jobModel.setClientName(client.getName());
				jobModel.setClientReference(client.getReference());
			}
		}

		if (jobModel.getExecutionProfileId() != null) {
			ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource()
					.getExecutionProfile(jobModel.getExecutionProfileId());
			if (executionProfile != null) {
				jobModel.setExecutionProfileName(executionProfile.getName());
			}
		}
	}
	
	/**
	 * Clears only the display names; the engine and server ids set by resolveObjectNames are kept.
	 */
	protected void resetObjectNames(JobModel jobModel) {
		jobModel.setExecutionProfileName(null);
		jobModel.setResourcePoolName(null);
		jobModel.setEngineName(null);
		jobModel.setServerName(null);
		jobModel.setMatterName(null);
		jobModel.setClientName(null);
		jobModel.setMatterReference(null);
		jobModel.setClientReference(null);
	}

	@Override
	public void run() {

		// Non-blocking, so a timer tick never waits behind a ping that is still running.
		boolean lockAvailable = pingSemaphore.tryAcquire();
		if (lockAvailable) {
			Thread pingServerThread = new Thread(new Runnable() {
				public void run() {

					try {
						ping();
					} catch (Throwable t) {
						LOGGER.error(model + " ping error", t);
					}
				}
			});

			// A daemon thread cannot keep the process alive if a ping hangs.
			pingServerThread.setDaemon(true);
			pingServerThread.setName("Resource Pool Worker - ping");
			pingServerThread.start();

			try {
				pingServerThread.join(timeout);
				if (pingServerThread.isAlive()) {

					LOGGER.error(model + " ping did not complete");

					LOGGER.warn(model + " stack trace:");
					for (StackTraceElement stackTraceElement : pingServerThread.getStackTrace()) {
						LOGGER.warn("\t" + stackTraceElement.toString());
					}

					LOGGER.warn(model + " Interrupting");
					// The interrupt only stops ping if it is blocked in an interruptible call. The
					// second wait reads the timeout from configuration again.
					pingServerThread.interrupt();
					pingServerThread.join(schedulerApplication.getConfiguration().getResourcePoolTimeout());

					if (pingServerThread.isAlive()) {
						LOGGER.error(model + " ping thread did not interrupt");
					}
				}
			} catch (InterruptedException e) {
				// If the timer thread itself is interrupted, the code logs and goes on to release
				// the permit.
				LOGGER.error(model + " cannot wait for ping thread to complete", e);
			}

			// Released whether or not the ping thread finished, so a stuck ping does not block
			// later ticks.
			pingSemaphore.release();
		} else {
			LOGGER.warn(model + " ping lock not available");
		}
	}

}

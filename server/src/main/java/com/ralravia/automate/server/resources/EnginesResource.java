/*
 * Keeps an in-memory registry of engine workers keyed by engine id and exposes it as a JSON REST
 * resource for managing engines and controlling the jobs they run. Every endpoint first checks
 * that the caller carries the built-in API user identifier. Engines enter the registry either from
 * the persistent store via addEnginesFromStore or through POST. Each registered worker is then run
 * by its own daemon Timer at the configured ping interval. Changes to engines are written through
 * the engine configuration DAO. Commands and job starts are allowed or refused based on the engine
 * status held in the worker's model.
 */
package com.ralravia.automate.server.resources;

import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.server.workers.EngineWorker;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.engine.EngineCommand;
import com.ralravia.automate.utils.models.api.engine.EngineStatus;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.workflow.ExecutionMode;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All endpoints below sit under this base path and produce JSON unless a method overrides it.
 */
@Path("/v1/server/engines")
@Produces(MediaType.APPLICATION_JSON)
public class EnginesResource {

	/**
	 * Shared by all instances; used for request and failure logging throughout the resource.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EnginesResource.class);
	/**
	 * Formats localized messages from the "SchedulerText" bundle; used only to build the
	 * IllegalStateException messages in bootstrapJob and joinRemoteJob.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private ServerApplication serverApplication;
	private ServerConfiguration serverConfiguration;
	/**
	 * Registry of live workers keyed by engine id; every endpoint resolves its engineId path
	 * parameter through this map, and a missing key produces an error response instead of an
	 * exception.
	 */
	private Map<String, EngineWorker> engineWorkers;
	private static final long INITIALIZING_JOB_COMMAND_TIMEOUT = 3000L;
	/**
	 * Starts false and only setClosing changes it, to true; nothing in this class resets it.
	 */
	private boolean closing;

	public EnginesResource(ServerApplication serverApplication, ServerConfiguration serverConfiguration) {
		this.serverApplication = serverApplication;
		this.serverConfiguration = serverConfiguration;
		// A ConcurrentHashMap lets request threads add, look up and remove workers at the same
		// time without extra locking, and its iterators tolerate entries changing during a loop.
		this.engineWorkers = new ConcurrentHashMap<String, EngineWorker>();
	}

	public boolean getClosing() {
		return closing;
	}

	public void setClosing() {
		closing = true;
	}

	/**
	 * Returns the live map itself, so callers see and can change the same registry the endpoints
	 * use.
	 */
	public Map<String, EngineWorker> getEngineWorkers() {
		return engineWorkers;
	}

	@GET
	public List<EngineModel> listEngines(@Auth BearerUser user) {
		// Unlike the other endpoints, a caller without the API user identifier gets an empty list
		// with a normal response rather than an UNAUTHORIZED status.
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return new ArrayList<>();
		}

		// TreeSet orders engines by EngineModel's natural ordering; two models that compare as
		// equal would collapse into a single entry in the result.
		SortedSet<EngineModel> engines = new TreeSet<EngineModel>();

		for (String engineIds : engineWorkers.keySet()) {
			EngineModel engineModel = engineWorkers.get(engineIds).getModel();
			engineModel.setServerId(serverApplication.getInstanceId()); // To ensure server id is always correct.
			engines.add(engineModel);
		}

		// Copies the sorted set into a list so the JSON array keeps the TreeSet's order.
		List<EngineModel> enginesList = new ArrayList<>();
		enginesList.addAll(engines);

		return enginesList;
	}

	@Path("/{engineId}")
	@GET
	public Response getEngine(@Auth BearerUser user, @PathParam("engineId") String engineId) {
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		// An unknown id yields the cannotFindEngineId error; ExceptionUtils picks the HTTP status
		// because none is passed here.
		EngineWorker engineWorker = engineWorkers.get(engineId);
		if (engineWorker == null) {
			LOGGER.error("Cannot find engine with ID " + engineId);

			// Double-brace initialization builds an anonymous HashMap subclass holding the
			// parameters substituted into the translated error message.
			return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
				{
					put("engineId", engineId);
				}
			});
		}

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(engineWorker.getModel())
				.build();
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addEngine(@Auth BearerUser user, EngineModel engine) {

		// Same API user gate as the other endpoints; it is checked before the body is read, so
		// unauthorized callers never reach validation.
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		LOGGER.info("Received request to add a new engine with name " + engine.getName());

		// Check engine name value.
		if (engine.getName() == null || engine.getName().trim().length() == 0) {
			// A name that is null, empty or only whitespace (for example "   ", which trims to
			// length 0) is rejected before any id is assigned or anything is stored.
			LOGGER.error("Invalid engine name " + engine.getName());

			return ExceptionUtils.toResponse("invalidEngineName", (HashMap<String, String>) null);
		}

		// Assign a new  id only if not already provided.
		if (engine.getId() == null) {
			// A caller-supplied id is kept. If a stored row already has that id, addEngineInternal
			// updates that row instead of inserting a new one.
			engine.setId(UidUtils.getRandom());
		}

		// Server ID should be always set to the current server.
		engine.setServerId(serverApplication.getInstanceId());

		// Reset all dynamic attributes.
		engine.setNuixVersion("");
		engine.setJavaVersion("");
		engine.setCurrentExecutionMode(null);
		engine.setStatus(null);
		engine.setError("");
		engine.setEngineVersion("");

		// Duplicate-name checking, persistence and starting the worker all happen in
		// addEngineInternal; this method only validates the request and prepares the model.
		return addEngineInternal(engine);
	}

	/**
	 * Loads every engine persisted under this server's instance id and starts a worker for each
	 * one, without checking names or writing back to the store. Calling it again puts a new worker
	 * under each id, replacing the previous map entry.
	 */
	public void addEnginesFromStore() {
		LOGGER.info("Adding Engines from store");
		List<EngineModel> engineModels = serverApplication.getEngineServerConfigurationDao()
				.getServerEngines(serverApplication.getInstanceId());

		for (EngineModel engineModel : engineModels) {
			// The stored record's server id is overwritten with the current instance id before the
			// worker sees the model.
			engineModel.setServerId(serverApplication.getInstanceId());
			initializeEngineWorker(engineModel);
		}
	}

	/**
	 * Creates the worker, registers it under the engine id and starts its periodic run. It
	 * registers first so the worker is already in the map when its first run fires with zero
	 * delay. The return value is not used by callers in this class.
	 */
	private EngineWorker initializeEngineWorker(EngineModel engine) {
		EngineWorker engineWorker = new EngineWorker(serverApplication, engine);
		engineWorkers.put(engine.getId(), engineWorker);

		// Each engine gets its own Timer thread. Passing true makes that thread a daemon, so these
		// timers alone do not keep the JVM running.
		Timer timer = new Timer(true);
		// Timer.schedule with delay 0 runs the worker immediately and then again after each ping
		// interval in milliseconds, using fixed-delay timing, so a slow run pushes later runs
		// back.
		timer.schedule(engineWorker, 0, serverApplication.getConfiguration().getEnginePingInterval());
		return engineWorker;
	}

	private Response addEngineInternal(EngineModel engine) {
		LOGGER.info("Received request to add " + engine);

		try {
			// Linear scan for an existing engine with the same name; String.equals is
			// case-sensitive, so "Engine1" and "engine1" both pass.
			boolean serverWithNameExists = false;
			for (EngineWorker engineWorker : engineWorkers.values()) {
				// Workers whose model or name is null are skipped so the comparison below never
				// dereferences null.
				if (engineWorker.getModel() == null || engineWorker.getModel().getName() == null) {
					continue;
				}

				if (engineWorker.getModel().getName().equals(engine.getName())) {
					serverWithNameExists = true;
					break;
				}
			}

			if (serverWithNameExists) {
				LOGGER.error("An engine with name " + engine.getName() + " already exists");

				// A duplicate name is reported as BAD_REQUEST and nothing is stored or started.
				return ExceptionUtils.toResponse("engineExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
			}

			engine.setName(engine.getName().trim());

			// updateEngine returns the number of affected rows. Zero means no stored row has this
			// id, so the engine is inserted instead; a freshly generated random id always takes
			// this path.
			if (serverApplication.getEngineServerConfigurationDao().updateEngine(engine) == 0) {
				serverApplication.getEngineServerConfigurationDao().addEngine(engine);
			}

			// The worker starts only after the store write succeeds. A DAO exception goes to the
			// catch block, so no worker is registered for an engine that was never stored.
			initializeEngineWorker(engine);
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(engine)
					.build();
		} catch (Exception e) {
			LOGGER.error("Cannot add engine", e);
			return ExceptionUtils.toResponse("cannotAddEngine", (HashMap<String, String>) null, e);
		}
	}

	@Path("/{engineId}/command")
	@PUT
	public Response sendEngineCommand(@Auth BearerUser user, @PathParam("engineId") String engineId,
																		EngineCommand engineCommand) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		// String concatenation prints "null" for a missing command, so this log line cannot fail;
		// the null is only handled later in the switch.
		LOGGER.info("Received command " + engineCommand.getCommand() + " for " + engineId);

		EngineWorker engineWorker = engineWorkers.get(engineId);
		if (engineWorker == null) {
			LOGGER.error("Cannot send command " + engineCommand + " to missing engine worker");

			return ExceptionUtils.toResponse("cannotSendCommandEngineJob",
        new HashMap<String, String>() {
              {
                put("engineCommandModel", "" + engineCommand.getCommand());
              }
            });
		}

		// The status is read once into a snapshot. Every status gate in the switch uses this value
		// even if the model's status changes while the command runs.
		EngineStatus engineStatus = engineWorker.getModel().getStatus();

		LOGGER.info(engineWorker.getModel() + " run command " + engineCommand.toString());

		// commandForRunningJob is true only when the engine currently holds a job whose id equals
		// the command's jobId. For example, with job "j1" loaded and a command for "j2", or with
		// no job loaded, it stays false.
		JobModel engineJobModel = engineWorker.getJobModel();
		boolean commandForRunningJob = false;

		if (engineJobModel != null && engineJobModel.getId().equals(engineCommand.getJobId())) {
			commandForRunningJob = true;
		}

		try {

			// Switching on a null command throws NullPointerException. It is inside the try, so
			// the catch below turns it into a cannotSendCommand response.
			switch (engineCommand.getCommand()) {
				case RUN_BOOTSTRAPPED_JOB:
					// RUN_BOOTSTRAPPED_JOB is accepted only when the snapshot status is PENDING;
					// any other status returns cannotSendCommandEngineIn with the command and
					// status as parameters.
					if (engineStatus != EngineStatus.PENDING) {
						LOGGER.error("Cannot send command " + engineCommand + " to engine with status " + engineStatus);

						return ExceptionUtils.toResponse("cannotSendCommandEngineIn", new HashMap<String, String>() {
              {
                put("engineCommandModel", "" + engineCommand.getCommand());
                put("engineStatus", "" + engineStatus);
              }
            });
					}

					engineWorker.runBootstrappedJob();
					break;
				case SLEEP:
					// SLEEP has two accepted cases: acknowledging a FINISHED engine, or
					// acknowledging a RUNNING engine that is marked worker-agent-only. Every other
					// combination is rejected.
					if (engineStatus == EngineStatus.FINISHED) {
						engineWorker.acknowledgeFinishedStatus();
					} else if (engineStatus == EngineStatus.RUNNING && engineWorker.getModel().getWorkerAgentOnly()) {
						engineWorker.acknowledgeWorkerAgentJobDone();
					} else {
						LOGGER.error("Cannot send command " + engineCommand + " to " + engineWorker.getModel());

						return ExceptionUtils.toResponse("cannotSendCommandEngineIn", new HashMap<String, String>() {
              {
                put("engineCommandModel", "" + engineCommand.getCommand());
                put("engineStatus", "" + engineStatus);
              }
            });
					}
					break;
				case SHUTDOWN:
					// SHUTDOWN checks neither status nor job id and always calls shutdown with
					// true.
					engineWorker.shutdown(true);
					break;

				case ABORT:
					// ABORT is refused only when a different job is loaded. It is accepted when
					// the command matches the current job and also when the engine has no job at
					// all.
					if (!commandForRunningJob && engineJobModel != null) {
						LOGGER.error("Cannot send command " + engineCommand + " to different job");

						return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning",
              new HashMap<String, String>() {
                {
                  put("engineCommandModel", "" + engineCommand.getCommand());
                }
              });
					}
					engineWorker.abort();
					break;
				case SKIP:
					// SKIP uses the same rule as ABORT, then passes the command's operation id to
					// the worker to choose which operation to skip.
					if (!commandForRunningJob && engineJobModel != null) {
						LOGGER.error("Cannot send command " + engineCommand + " to different job");

						return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning",
              new HashMap<String, String>() {
                {
                  put("engineCommandModel", "" + engineCommand.getCommand());
                }
              });
					}
					engineWorker.skipOperation(engineCommand.getOperationId());
					break;
				case STOP:
					// Unlike ABORT and SKIP, STOP needs a matching loaded job. With no job loaded,
					// commandForRunningJob is false, so the command is rejected.
					if (commandForRunningJob) {
						engineWorker.stop();
					} else {
						LOGGER.error("Cannot send command " + engineCommand + " to different job");

						return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning",
              new HashMap<String, String>() {
                {
                  put("engineCommandModel", "" + engineCommand.getCommand());
                }
              });
					}
					break;
				case PAUSE:
					// PAUSE follows the STOP rule and is accepted only for the job currently
					// loaded on the engine.
					if (commandForRunningJob) {
						engineWorker.pause();
					} else {
						LOGGER.error("Cannot send command " + engineCommand + " to different job");

						return ExceptionUtils.toResponse("cannotSendCommandEngineJobRunning",
              new HashMap<String, String>() {
                {
                  put("engineCommandModel", "" + engineCommand.getCommand());
                }
              });
					}
					break;
				// Any other enum constant is answered with unexpectedCommandEngine and sent
				// nowhere.
				default:
					Response response = ExceptionUtils.toResponse("unexpectedCommandEngine",
            new HashMap<String, String>() {
              {
                put("engineCommandModel", "" + engineCommand.getCommand());
              }
            });
					return response;
			}
		} catch (RemoteException | NullPointerException e) {
			LOGGER.error("Cannot send command", e);

			return ExceptionUtils.toResponse("cannotSendCommand", new HashMap<String, String>() {
        {
          put("engineCommandModel", "" + engineCommand.getCommand());
        }
      }, e);
		}

		// On success the response carries the worker's model as it stands after the command call
		// returns.
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(engineWorker.getModel())
				.build();
	}

	/**
	 * Applies a partial update to the registered engine's model in memory, saves it, then notifies
	 * the worker. Name, supported mode, target and minimum worker counts, priority and licence
	 * source are changed only when present in the request. The execution profile id is always
	 * copied, so a request that omits it clears the engine's profile.
	 */
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{engineId}")
	@PUT
	public Response updateEngine(@Parameter(hidden = true) @Auth BearerUser user,
															 @PathParam("engineId") String engineId, EngineModel engineModel) {
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		// The worker is looked up by the path id; any id inside the request body is not used for
		// the lookup.
		EngineWorker originalEngineWorker = engineWorkers.get(engineId);

		if (originalEngineWorker == null) {
			return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
        {
          put("engineId", engineId);
        }
      });
		}

		EngineModel originalEngineModel = originalEngineWorker.getModel();

		// Update with values provided only. They are optional
		if (engineModel.getName() != null) {
			// Ensure no other engines exist with this name except itself.

			for (EngineWorker engineWorker : engineWorkers.values()) {
				// The engine being updated is skipped, so renaming it to its own current name is
				// not reported as a conflict.
				if (engineWorker == originalEngineWorker || engineWorker == null) {
					continue;
				}
				EngineModel existingEngine = engineWorker.getModel();

				// Names are matched exactly. A clash with any other registered engine returns
				// engineSameNameExists as BAD_REQUEST before any field of the model has been
				// changed.
				if (existingEngine != null && existingEngine.getName().equals(engineModel.getName())) {
					return ExceptionUtils.toResponse("engineSameNameExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
				}
			}

			originalEngineModel.setName(engineModel.getName());
		}

		if (engineModel.getSupportedExecutionMode() != null) {
			originalEngineModel.setSupportedExecutionMode(engineModel.getSupportedExecutionMode());
		}

		if (engineModel.getTargetNuixWorkers() != null) {
			originalEngineModel.setTargetNuixWorkers(engineModel.getTargetNuixWorkers());
		}

		if (engineModel.getMinNuixWorkers() != null) {
			originalEngineModel.setMinNuixWorkers(engineModel.getMinNuixWorkers());
		}

		if (engineModel.getPriority() != null) {
			originalEngineModel.setPriority(engineModel.getPriority());
		}

		if (engineModel.getNuixLicenceSourceId() != null) {
			originalEngineModel.setNuixLicenceSourceId(engineModel.getNuixLicenceSourceId());
		}

		// Nullable Value
		originalEngineModel.setExecutionProfileId(engineModel.getExecutionProfileId());

		// The native mode forces the licence source and both worker counts back to null,
		// overriding values set earlier in this request. For example, mode AUTOMATE_NATIVE with
		// target workers 4 ends with target workers null.
		if (ExecutionMode.AUTOMATE_NATIVE.equals(engineModel.getSupportedExecutionMode())) {
			originalEngineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NATIVE);
			originalEngineModel.setNuixLicenceSourceId(null);
			originalEngineModel.setTargetNuixWorkers(null);
			originalEngineModel.setMinNuixWorkers(null);
		}

		// Same update-then-insert pattern as addEngineInternal: zero updated rows means the engine
		// is inserted instead.
		if (serverApplication.getEngineServerConfigurationDao().updateEngine(originalEngineModel) == 0) {
			serverApplication.getEngineServerConfigurationDao().addEngine(originalEngineModel);
		}

		// The worker is told about the change only after the model has been mutated and saved, so
		// it sees the final values.
		originalEngineWorker.updateEngine();

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(originalEngineModel)
				.build();
	}

	/**
	 * Deletes an engine unless its status is RUNNING or FINISHED; every other status, including
	 * null, is allowed.
	 */
	@Path("/{engineId}")
	@DELETE
	public Response removeEngine(@Auth BearerUser user, @PathParam("engineId") String engineId) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		LOGGER.info("Received request to delete engine " + engineId);

		EngineWorker engineWorker = engineWorkers.get(engineId);
		if (engineWorker == null) {
			return ExceptionUtils.toResponse("cannotFindEngine", new HashMap<String, String>() {
        {
          put("engineId", engineId);
        }
      });
		}

		EngineStatus engineStatus = engineWorker.getModel().getStatus();
		// Busy engines are refused with BAD_REQUEST, and neither the store nor the registry is
		// changed.
		if (engineStatus == EngineStatus.RUNNING || engineStatus == EngineStatus.FINISHED) {

			return ExceptionUtils.toResponse("cannotDeleteEngineItIn",
        new HashMap<String, String>() {
          {
            put("engineWorker", engineWorker.getModel().getName());
            put("engineStatus", "" + engineStatus);
          }
        }, Response.Status.BAD_REQUEST);
		}

		// The stored row is deleted before the try block, so a failure here does not produce a
		// cannotDeleteEngine response.
		serverApplication.getEngineServerConfigurationDao().deleteEngine(engineId);

		try {
			// The worker is removed from the map before it is closed, so later lookups cannot find
			// a worker that is shutting down.
			engineWorkers.remove(engineId);
			engineWorker.close();
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("engineDeleted", new HashMap<String, String>() {
        {
          put("engineWorker", engineWorker.getModel().getName());
        }
      })).build();
		} catch (Exception e) {
			LOGGER.error("Cannot delete engine", e);

			return ExceptionUtils.toResponse("cannotDeleteEngine", new HashMap<String, String>() {
        {
          put("engineId", engineId);
        }
      }, e);
		}
	}

	/**
	 * Deletes every engine that is not RUNNING or FINISHED. Busy engines are logged and kept, and
	 * the response is still a normal empty body that does not list which engines remained.
	 */
	@DELETE
	public Response removeAllEngines(@Auth BearerUser user) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		LOGGER.info("Received request to delete all engines");

		Set<String> engineIds = new HashSet<String>();
		// The keys are copied into a separate set first, so removing entries from the map does not
		// affect the ids this loop visits.
		engineIds.addAll(engineWorkers.keySet());

		for (String engineId : engineIds) {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			EngineStatus engineStatus = engineWorker.getModel().getStatus();
			if (engineStatus == EngineStatus.RUNNING || engineStatus == EngineStatus.FINISHED) {
				LOGGER.warn("Cannot delete engine " + engineId + " because it is in state " + engineStatus);
			} else {
				serverApplication.getEngineServerConfigurationDao().deleteEngine(engineId);
				engineWorkers.remove(engineId);
				engineWorker.close();
			}
		}

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
	}
  
	/**
	 * Removes every engine with no authorization check and no status-based skipping. RUNNING or
	 * FINISHED engines are aborted first, then removed like the others.
	 */
	public void removeAllEnginesInternal() {
		Set<String> engineIds = new HashSet<String>();
		engineIds.addAll(engineWorkers.keySet());
		for (String engineId : engineIds) {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			EngineStatus engineStatus = engineWorker.getModel().getStatus();

			if (engineStatus == EngineStatus.RUNNING || engineStatus == EngineStatus.FINISHED) {
				try {
					engineWorker.abort();
				} catch (RemoteException e) {
					LOGGER.warn("Cannot remove " + engineWorker, e);
				}
			}

			serverApplication.getEngineServerConfigurationDao().deleteEngine(engineId);
			engineWorkers.remove(engineId);
			engineWorker.close();
		}
	}

	/**
	 * Starts a job on an engine that must be in STANDBY. It resolves the job's execution profile
	 * from the server's profiles, attaches it to the request and hands the request to the worker.
	 * Both precondition failures throw IllegalStateException with a localized message, and the
	 * catch below returns cannotRunJob.
	 */
	@Path("/{engineId}/job")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response bootstrapJob(@Auth BearerUser user, @PathParam("engineId") String engineId,
															 BootstrappableJob bootstrappableJob) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		try {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			if (engineWorker == null) {
				return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
          {
            put("engineId", engineId);
          }
        });
			}

			LOGGER.info("Received request to bootstrap on " + engineWorker.getModel());

			// The status is checked before the profile lookup, so an engine in any other state
			// fails even when the profile is valid.
			if (engineWorker.getModel().getStatus() != EngineStatus.STANDBY) {
				throw new IllegalStateException(iu.getFormattedString("EngineResource.CannotRunJobInState",
            new LocalizedEnum("SchedulerText", engineWorker.getModel().getStatus()).toString()));
			}

			// The profile id comes from the embedded job model. An id that is not in the server's
			// profile map yields null, which the next check rejects.
			ExecutionProfileModel executionProfileModel = serverApplication.getServerExecutionProfiles().get(bootstrappableJob.getJobModel().getExecutionProfileId());
			bootstrappableJob.setExecutionProfile(executionProfileModel);

			if (bootstrappableJob.getExecutionProfile() == null) {
				throw new IllegalStateException(iu.getFormattedString("EngineResource.CannotFindExecutionProfile", bootstrappableJob.getJobModel().getExecutionProfileId()));
			}


			// The response carries the engine model returned by the worker's bootstrap call.
			EngineModel remoteEngine = engineWorker.bootstrapJob(bootstrappableJob);

			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(remoteEngine)
					.build();
		} catch (Exception e) {
			LOGGER.error("Cannot run job", e);

			return ExceptionUtils.toResponse("cannotRunJob", (HashMap<String, String>) null, e);
		}
	}

	/**
	 * Uses the same gates as bootstrapJob (STANDBY status and a resolvable execution profile) but
	 * calls joinRemoteJob on the worker instead.
	 */
	@Path("/{engineId}/remoteJob")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response joinRemoteJob(@Auth BearerUser user,
																@PathParam("engineId") String engineId, BootstrappableJob bootstrappableJob) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		try {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			if (engineWorker == null) {
				return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
          {
            put("engineId", engineId);
          }
        });
			}

			LOGGER.info("Received request to bootstrap on " + engineWorker.getModel());

			if (engineWorker.getModel().getStatus() != EngineStatus.STANDBY) {
				throw new IllegalStateException(iu.getFormattedString("EngineResource.CannotRunJobInState",
            new LocalizedEnum("SchedulerText",engineWorker.getModel().getStatus()).toString()));
			}

			ExecutionProfileModel executionProfileModel = serverApplication.getServerExecutionProfiles().get(bootstrappableJob.getJobModel().getExecutionProfileId());
			bootstrappableJob.setExecutionProfile(executionProfileModel);

			if (bootstrappableJob.getExecutionProfile() == null) {
				throw new IllegalStateException(iu.getFormattedString("EngineResource.CannotFindExecutionProfile", bootstrappableJob.getJobModel().getExecutionProfileId()));
			}

			// All failures, including those thrown by the worker, are caught below and returned as
			// cannotRunJob.
			EngineModel remoteEngine = engineWorker.joinRemoteJob(bootstrappableJob);

			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(remoteEngine)
					.build();
		} catch (Exception e) {
			LOGGER.error("Cannot run job", e);

			return ExceptionUtils.toResponse("cannotRunJob", (HashMap<String, String>) null, e);
		}
	}

	/**
	 * Returns the worker's current job model; when no job is loaded the entity is null.
	 */
	@Path("/{engineId}/job")
	@GET
	public Response getJobModel(@Auth BearerUser user, @PathParam("engineId") String engineId) {
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		try {

			EngineWorker engineWorker = engineWorkers.get(engineId);
			if (engineWorker == null) {
				// Unlike the other lookups, this error passes no engineId parameter to the
				// message.
				return ExceptionUtils.toResponse("cannotFindEngineId", (HashMap<String, String>) null);
			}

			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(engineWorker.getJobModel()).build();
		} catch (Exception e) {
			LOGGER.error("Cannot get job info", e);

			return ExceptionUtils.toResponse("cannotGetJobInfo", (HashMap<String, String>) null, e);
		}
	}

	@Path("/{engineId}/jobOperations")
	@GET
	public Response getJobOperations(@Auth BearerUser user, @PathParam("engineId") String engineId) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		try {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			if (engineWorker == null) {
				return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
          {
            put("engineId", engineId);
          }
        });
			}

			// The entity is whatever getOperations returns for the current job on this engine.
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(engineWorker.getOperations()).build();
		} catch (Exception e) {
			LOGGER.error("Cannot get job info", e);

			return ExceptionUtils.toResponse("cannotGetJobInfo", (HashMap<String, String>) null, e);
		}
	}

	/**
	 * Replaces the settings of the job currently loaded on the engine. The path id must equal that
	 * job's id; otherwise nothing is sent to the worker.
	 */
	@Path("/{engineId}/jobs/{id}/settings")
	@Produces(MediaType.APPLICATION_JSON)
	@PUT
	public Response updateJobSettings(@Auth BearerUser user,
																		@PathParam("engineId") String engineId, @PathParam("id") String workflowId,
																		JobModel newJobModel) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		LOGGER.info("Received request to update settings for job id " + workflowId);

		EngineWorker engineWorker = engineWorkers.get(engineId);
		if (engineWorker == null) {
			return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
        {
          put("engineId", engineId);
        }
      });
		}

		// The null check runs first, so getId is called only when a job is loaded. Both a missing
		// job and a different job give cannotUpdateSettingsEngineCurrently.
		if (engineWorker.getJobModel() == null || !engineWorker.getJobModel().getId().equals(workflowId)) {
			LOGGER.warn("Received command for " + engineWorker.getModel()
					+ " to update settings of workflow with ID " + workflowId + " but engine is currently running "
					+ engineWorker.getJobModel());
			return ExceptionUtils.toResponse("cannotUpdateSettingsEngineCurrently", (HashMap<String, String>) null);
		}

		try {
			// The response entity is whatever updateJobModel returns; only RemoteException and
			// NullPointerException from that call are mapped to cannotUpdateSettings.
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(engineWorker.updateJobModel(newJobModel)).build();
		} catch (RemoteException | NullPointerException e) {
			LOGGER.error("Cannot update settings", e);

			return ExceptionUtils.toResponse("cannotUpdateSettings", (HashMap<String, String>) null, e);
		}
	}

	/**
	 * Combines the current job's settings and its operation statuses into one JobDetailsModel, or
	 * returns a null entity when no job is loaded.
	 */
	@Path("/{engineId}/jobDetails")
	@GET
	public Response getJobDetails(@Auth BearerUser user, @PathParam("engineId") String engineId) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		try {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			if (engineWorker == null) {
				return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
          {
            put("engineId", engineId);
          }
        });
			}

			if (engineWorker.getJobModel() == null) {
				return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(null).build();
			} else {
				JobDetailsModel jobDetailsModel = new JobDetailsModel();
				// A new JobModel is built from the current one. The bearer token is cleared on
				// this new object, so the token is not returned, and the worker's own job model
				// keeps its field.
				JobModel jobSettings = new JobModel(engineWorker.getJobModel());

				jobSettings.setJobApiBearerToken(null);

				jobDetailsModel.setSettings(jobSettings);

				// This endpoint uses getFreshOperations, while getJobOperations uses
				// getOperations.
				List<OperationStatus> operations = engineWorker.getFreshOperations();
				jobDetailsModel.setOperations(operations);

				return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
						.entity(jobDetailsModel).build();
			}
		} catch (Exception e) {
			LOGGER.error("Cannot get job info", e);

			return ExceptionUtils.toResponse("cannotGetJobInfo", (HashMap<String, String>) null, e);
		}
	}

	@Path("/{engineId}/operationMimeTypeStats")
	@GET
	public Response getOperationMimeTypeStats(@Auth BearerUser user, @PathParam("engineId") String engineId) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		try {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			if (engineWorker == null) {
				return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
          {
            put("engineId", engineId);
          }
        });
			}

			// The body is whatever getOperationMimeTypeStats returns for this engine; any
			// exception becomes cannotGetJobInfo.
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(engineWorker.getOperationMimeTypeStats()).build();
		} catch (Exception e) {
			LOGGER.error("Cannot get job mime type info", e);

			return ExceptionUtils.toResponse("cannotGetJobInfo", (HashMap<String, String>) null, e);
		}
	}

	@Path("/{engineId}/runningLog")
	@GET
	public Response getRunningLog(@Auth BearerUser user, @PathParam("engineId") String engineId) {

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}

		try {
			EngineWorker engineWorker = engineWorkers.get(engineId);
			if (engineWorker == null) {
				return ExceptionUtils.toResponse("cannotFindEngineId", new HashMap<String, String>() {
          {
            put("engineId", engineId);
          }
        });
			}

			// Any exception while reading the running log is mapped to the shared cannotGetJobInfo
			// error.
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(engineWorker.getRunningLog()).build();
		} catch (Exception e) {
			LOGGER.error("Cannot get running log", e);

			return ExceptionUtils.toResponse("cannotGetJobInfo", (HashMap<String, String>) null, e);
		}
	}

	/**
	 * Lists the distinct submitters of the jobs currently loaded on registered engines. Engines
	 * without a job and jobs without a submitter are skipped.
	 */
	@Path("/users")
	@GET
	public Response getActiveUsers(@Auth BearerUser user) {
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			return Response.status(UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		}
		// A HashSet removes duplicates and has no order; for example, two engines running jobs for
		// the same user give one entry.
		Set<String> users = new HashSet<>();
		try {
			for (EngineWorker engineWorker : engineWorkers.values()) {
				JobModel jobModel = engineWorker.getJobModel();
				if (jobModel != null) {
					String userName = jobModel.getSubmittedBy();
					if (userName != null) {
						users.add(userName);
					}

				}
			}

			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(users).build();
		} catch (Exception e) {
			LOGGER.error("Cannot get server info", e);
			return ExceptionUtils.toResponse("cannotGetServerInfo", (HashMap<String, String>) null, e);
		}
	}
}

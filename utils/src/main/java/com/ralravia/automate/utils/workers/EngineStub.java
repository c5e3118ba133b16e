package com.ralravia.automate.utils.workers;

import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.models.api.job.JobOperationEvent;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.ralravia.automate.utils.models.internal.engine.EngineModel;
import com.ralravia.automate.utils.models.internal.job.BootstrappableJob;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.ralravia.automate.utils.utilization.OperationUtilizationModel;
import com.ralravia.automate.utils.utilization.consumption.Consumption;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Remote interface through which the worker agent drives an engine over RMI. Every method can
 * throw RemoteException when the call fails in transit, so callers must handle that for each call.
 * Most commands return the engine model as it stands afterwards, so the caller can read the
 * resulting state without a separate ping.
 */
public interface EngineStub extends Remote {

    /**
     * Initial configuration on engine install. Includes first time engine configuration via the first server of the
     * cluster and adding new engines to a cluster.
     * @param engineModel the model which baseline configuration which includes the software server url, broker url and
     *                    the engine id. One or none of these parameters can be changed at this stage.
     * @return The configured and persisted engine model which can be further used by the worker agent.
     * @throws RemoteException the remote exception
     */
    EngineModel configure(EngineModel engineModel,
                          BootstrappableJob job,
                          AutomateLicenceModel automateLicenceModel,
                          NuixLicenseSourceModel nuixLicenseSourceModel,
                          boolean launchImmediate) throws RemoteException;

    /**
     * This is used as an option to update any stale or stuck engine during operation. Based on an engine's state,
     * it may not be possible to change some properties. For example, it is impossible to change licences if an engine
     * is already running a job.
     * @param engineModel that carries updated properties
     * @return the updated engine model
     * @throws RemoteException the remote exception
     */
    EngineModel updateEngine(EngineModel engineModel,
                             NuixLicenseSourceModel nuixLicenseSourceModel) throws RemoteException;

    /**
     * Validates that an engine is alive and handshake succeeds for container identity
     * @return engine with status of the process
     * @throws RemoteException the remote exception
     */
    EngineModel ping() throws RemoteException;

    /**
     * Pause or stop running processes
     * @return engine with status paused
     * @throws RemoteException the remote exception
     */
    EngineModel standby() throws RemoteException;

    /**
     * Completely shutdown online engine.
     * @return engine with status shutdown
     * @throws RemoteException the remote exception
     */
    EngineModel shutdown() throws RemoteException;

    /**
     * Kills the engine
     * @throws RemoteException
     */
    EngineModel abort() throws RemoteException;

    /**
     * Marks an ongoing operation as skipped.
     * @param operationIndex the operation id in the job to be marked as skipped
     * @return engine model with skip signal set
     * @throws RemoteException the remote exception
     */
    EngineModel skipOperation(int operationIndex) throws RemoteException;

    /**
     * Stops the running operation or marks the operation as stopped if not running.
     * @return engine model with status signal set
     * @throws RemoteException the remote exception
     */
    EngineModel stop() throws RemoteException;

    /**
     * Pauses only the running job
     * @throws RemoteException
     */
    EngineModel pauseJob() throws RemoteException;

    /**
     * Returns model for running job on the worker engine or an object carrying state
     * @return the job model of the running job
     * @throws RemoteException the remote exception
     */
    JobModel getRunningJobStatus() throws RemoteException;

    /**
     * Acknowledge that finished status has been processed
     * @return engine model with acknowledged server status
     * @throws RemoteException the remote exception
     */
    EngineModel acknowledgeFinishedStatus() throws RemoteException;

    /**
     * Acknowledge that job is done by the worker agent.
     * @throws RemoteException
     */
    EngineModel acknowledgeWorkerAgentJobDone() throws RemoteException;

    /**
     * Gets the list of operations that were executed for the current running job in workflow engine and their statuses for UI.
     * @return operationStatus list
     * @throws RemoteException the remote exception
     */
    List<OperationStatus> getOperations() throws RemoteException;

    /**
     * Starts a bootstrapped job. Should be non-blocking.
     * @return running engine model with running job. Returns a baseline Engine model as this is a non-blocking operation.
     * @throws RemoteException the remote exception
     */
    EngineModel runBootstrappedJob() throws RemoteException;

    /**
     * Signal the worker engine to join worker broker service with it's connection details
     * for the first time.
     * @throws RemoteException
     */
    EngineModel joinWorkerBroker() throws RemoteException;

    /**
     * The remove methods return buffered items and take them out of the engine in one call. Each
     * result should be processed before polling again, because a later call will not return the
     * same items a second time.
     */
    List<OperationUtilizationModel> removeUtilizations() throws RemoteException;

    /**
     * Consumption records are taken out of the engine on read, so a failed or dropped call loses
     * them unless the caller keeps the returned list.
     */
    List<Consumption> removeConsumptions() throws RemoteException;

    /**
     * Processing events are removed on read, just like utilizations and consumptions.
     */
    List<JobOperationEvent> removeProcessingEvents() throws RemoteException;

    /**
     * Workflow dynamic updates are removed on read, so each one is seen only once.
     */
    List<WorkflowDynamicUpdate> removeWorkflowDynamicUpdates() throws RemoteException;

    /**
     * Session event infos are removed on read, so each one is seen only once.
     */
    List<EventInfo> removeSessionEventInfos() throws RemoteException;

    /**
     * Sends a changed job model to the engine and returns the model the engine now holds, which
     * the caller should use from then on.
     */
    JobModel updateJobModel(JobModel jobModel) throws RemoteException;

    /**
     * Engine logs describe the engine process itself, while execution logs come from the job it
     * runs.
     */
    List<LogEventModel> getEngineLogs() throws RemoteException;
    List<LogEventModel> getExecutionLogs() throws RemoteException;

    /**
     * Enable or disable engine logging model
     * @throws RemoteException
     */
    void updateEngineLogModel(boolean status) throws RemoteException;


    /**
     * Returns the mime type statistics of the operations in the running job.
     */
    List<OperationMimeTypeStats> getOperationMimeTypeStats() throws RemoteException;

    /**
     * Provides a RunningModel for Executing or Paused Job
     *
     * A Running Job structured to carry logs and state for current running job
     * @return RunningModel
     * @throws RemoteException
     */
    RunningLogEventsModel getRunningLog() throws RemoteException;
}

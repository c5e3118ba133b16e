/*
 * Reports one workflow run as a job to a licence session. The constructor registers a listener on
 * the run. startSchedule builds records for the server, engine, resource pool, client, matter,
 * library, workflow, execution profile, user and job, then sends the job start. After each
 * finished operation, the listener reports the case in use, the operation's utilization and the
 * job's progress; after an operation error, it reports the operation without volumes. close sends
 * the final job state with an end time and removes the listener. startSchedule must run before
 * operations finish, because the listener writes into the job it creates.
 */
package com.ralravia.automate.workflow.core.licence;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.services.Credentials;
import com.ralravia.automate.utils.licence.services.EventInfo;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.Product;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.DiagnosticLevel;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.Key;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.Workflow;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.workflow.core.execution.operations.CloseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperationImplementation;
import com.ralravia.automate.workflow.core.execution.workflow.UserCancelledException;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixCaseUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nuix.Licence;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WorkflowExecutionLicenceSession extends WorkflowLicenceSession {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionLicenceSession.class);


    private WorkflowExecution workflowExecution;

    /**
     * Record of the case currently in use. It is built on first use, updated by later operations,
     * and reset to null after a close-case operation.
     */
    private NuixCase nuixCase;

    /**
     * Null until startSchedule creates it; parameter merging and progress updates write into it.
     */
    private Job job;

    /**
     * Held so that close can remove exactly this listener from the run.
     */
    private WorkflowExecutionListener licenseExecutionListener;


    /**
     * Kept because startSchedule uses its id for the machine-based ids and its secret for the user
     * id.
     */
    private Key key;

    public WorkflowExecutionLicenceSession(WorkflowExecution workflowExecution,
                                           ExecutionContext executionContext,
                                           Credentials credentials, LicenceInfo licenceInfo, Licence nuixLicence,
                                           Product product, String productVersion, String nuixVersion,
                                           Key key, DiagnosticLevel diagnosticLevel) {
        super(executionContext, credentials, licenceInfo, nuixLicence, product, productVersion, nuixVersion, key, diagnosticLevel);

        this.workflowExecution = workflowExecution;
        this.key = key;

        // Only the finish and error callbacks do any work; all the other callbacks are empty.
        licenseExecutionListener = new WorkflowExecutionListener() {
            @Override
            public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

            }

            @Override
            public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
            }

            @Override
            public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {

            }

            @Override
            public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {

            }

            @Override
            public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception e) {

            }

            @Override
            public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {
            }

            @Override
            public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

            }

            @Override
            public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

            }

            // Builds the case record from the context's open case, stamps a modification time when
            // the operation changes the case, and sends the record on every call that passes the
            // first check.
            private void handleNuixCase(Operation operation) {

                // Only track the case when the operation uses one or a case is open
                if (!(operation instanceof UseCaseOperation) && workflowExecution.getExecutionContext().nuixCase == null) {
                    return;
                }

                // The record is built once per case. Later calls keep its name, id, location and
                // creation time, and only update the last-modified time.
                if (nuixCase == null) {
                    nuixCase = new NuixCase();

                    nuixCase.setNuixCaseName(workflowExecution.getExecutionContext().nuixCase.getName());
                    nuixCase.setNuixCaseId(workflowExecution.getExecutionContext().nuixCase.getGuid());
                    nuixCase.setNuixCaseLocation(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath());
                    nuixCase.setNuixCaseVersion(NuixCaseUtils.getNuixCaseVersion(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath()));

                    // A use-case operation supplies the creation time itself; for any other
                    // operation, the time is read from the case at its location.
                    if (operation instanceof UseCaseOperationImplementation) {
                        UseCaseOperationImplementation useCaseOperation = (UseCaseOperationImplementation) operation;
                        nuixCase.setNuixCaseCreationEpoch(useCaseOperation.getCaseCreationEpoch());
                    } else {
                        nuixCase.setNuixCaseCreationEpoch(NuixCaseUtils.getNuixCaseCreationTime(nuixCase.getNuixCaseLocation()));
                    }
                }

                if (operation.getModifiesNuixCase()) {
                    nuixCase.setNuixCaseLastModifiedEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
                }

                tryTrackNuixCaseAsync(nuixCase);
            }

            @Override
            public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast) {

                // The case is handled first so its id is known when the utilization is built
                // below.
                handleNuixCase(operation);

                if (operation instanceof ConfigureParametersOperation) {
                    ConfigureParametersOperation configureParametersOperation = (ConfigureParametersOperation)operation;
                    // Values the user set in a configure-parameters step are added to the job's
                    // parameters, replacing any parameter of the same name. Those that cannot be
                    // evaluated are logged and skipped.
                    if (configureParametersOperation.userParameters != null && configureParametersOperation.userParameters.size() > 0) {
                        for (Parameter parameter : configureParametersOperation.userParameters) {
                            try {
                                job.getJobParameters().put(parameter.getName(), parameter.getValue());
                            } catch (ParameterException e) {
                                LOGGER.warn("Cannot evaluate parameter " + parameter.getName());
                            }
                        }
                    }
                }

                // Utilization is requested with this session's id.
                com.ralravia.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(getId());

                // Each mime-type volume is tagged with its operation's id before sending.
                if (operationUtilization.getMimeTypeVolumes() != null) {
                    for (MimeTypeVolume mimeTypeVolume : operationUtilization.getMimeTypeVolumes()) {
                        mimeTypeVolume.setOperationId(operationUtilization.getOperationId());
                    }
                }
                if (nuixCase != null) {
                    operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());
                }
                tryTrackOperationUtilizationAsync(operationUtilization);

                // Clearing after the utilization is sent keeps the close-case operation linked to
                // the closed case. The next case-using operation then builds a new record.
                if (operation instanceof CloseCaseOperation) {
                    // Case was closed by workflow execution, clear existing case value
                    nuixCase = null;
                }

                // Sends the job's updated progress and flags after each finished operation,
                // without an end time.
                handleJobProgress(false);
            }

            @Override
            public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

                handleNuixCase(operation);
                com.ralravia.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(getId());
                // Volumes and utilization records are dropped so a failed operation is reported
                // without usage. The job progress is not updated on this path.
                operationUtilization.setMimeTypeVolumes(null);
                operationUtilization.setUtilizationRecords(null);
                if (nuixCase != null) {
                    operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());
                }
                tryTrackOperationUtilizationAsync(operationUtilization);
            }

            @Override
            public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String message) {

            }

            @Override
            public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation configureParametersOperation) {

            }

            @Override
            public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext executionContext, Operation operation) throws UserCancelledException {

            }
        };

        workflowExecution.addWorkflowExecutionListener(licenseExecutionListener);
    }

    @Override
    public synchronized void startSchedule() {
        // Server, engine and resource pool ids are derived from the computer name plus serial
        // number, a kind string and the key id. Each run on the same machine with the same key
        // uses the same inputs, and the kind string tells the three apart.
        Server server = new Server();
        server.setServerName(OsUtils.getComputerName());
        server.setServerId(UidUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "server", key.getId()).toString());

        Engine engine = new Engine();
        engine.setEngineName(OsUtils.getComputerName());
        engine.setEngineId(UidUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "engine", key.getId()).toString());
        engine.setServerId(server.getServerId());

        ResourcePool resourcePool = new ResourcePool();
        resourcePool.setResourcePoolName(OsUtils.getComputerName());
        resourcePool.setResourcePoolId(UidUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "resourcePool", key.getId()).toString());

        Client client = new Client();
        // Client, matter and execution profile use the fixed name "_Undefined", with ids derived
        // from that name and a kind string.
        client.setClientName("_Undefined");
        client.setClientId(UidUtils.fromString("_Undefined", "client").toString());

        Matter matter = new Matter();
        matter.setMatterName("_Undefined");
        matter.setMatterId(UidUtils.fromString("_Undefined", "matter").toString());
        matter.setClientId(client.getClientId());

        Library library = new Library();
        // The library is named after the folder holding the workflow file, while its id is still
        // derived from "_Undefined".
        library.setLibraryName(new File(workflowExecution.getWorkflowFilename()).getParentFile().getAbsolutePath());
        library.setLibraryId(UidUtils.fromString("_Undefined", "library").toString());

        Workflow workflow = new Workflow();
        workflow.setWorkflowName(workflowExecution.getWorkflow().getName());
        try {
            // The workflow id is derived from the workflow's XML; if reading the XML fails, a
            // random id is used instead.
            workflow.setWorkflowId(UidUtils.fromString(workflowExecution.getWorkflowXml()).toString());
        } catch (IOException e) {
            workflow.setWorkflowId(UidUtils.getRandom());
        }
        workflow.setLibraryId(library.getLibraryId());

        ExecutionProfile executionProfile = new ExecutionProfile();
        executionProfile.setExecutionProfileName("_Undefined");
        executionProfile.setExecutionProfileId(UidUtils.fromString("_Undefined", "executionProfile").toString());

        User user = new User();
        // The user name is lower-cased before the id is derived from it and the key secret, so
        // login names that differ only in case give the same input.
        user.setUserName(OsUtils.getUserName().toLowerCase());
        user.setUserTimeZone(TimeZone.getDefault().getID());
        user.setUserId(User.getIdFromName(user.getUserName(), key.getSecret()));

        job = new Job();
        job.setJobId(UidUtils.getRandom());
        job.setEngineId(engine.getEngineId());
        job.setExecutionProfileId(executionProfile.getExecutionProfileId());
        job.setJobExecutionState(ExecutionState.RUNNING);
        job.setJobName(workflowExecution.getWorkflow().getName());
        // The job starts with a small non-zero completion value; later updates take the run's own
        // percentage.
        job.setJobPercentageComplete(0.0001);
        // Submission and start both use the current UTC time in milliseconds.
        job.setJobSubmissionEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
        job.setJobStartEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
        job.setMatterId(matter.getMatterId());
        job.setResourcePoolId(resourcePool.getResourcePoolId());
        job.setJobSubmittedByUserId(user.getUserId());
        job.setWorkflowId(workflow.getWorkflowId());

        Map<String, String> jobParameters = new HashMap<>();
        Parameters parameters = workflowExecution.getExecutionContext().getSessionConfigParameters();
        // Session configuration parameters become the job's initial parameters; a parameter that
        // cannot be evaluated is left out.
        for (Parameter parameter : parameters.getParameters()) {
            try {
                jobParameters.put(parameter.getName(), parameter.getValue());
            } catch (ParameterException e) {
                // Noop
            }
        }
        job.setJobParameters(jobParameters);

        // All records, including the job, are built before the parent schedule starts, and the job
        // start is sent after it.
        super.startSchedule();

        tryTrackJobStartAsync(client, matter, library, workflow, server, engine, resourcePool, executionProfile, job, user);
    }

    /**
     * Copies the run's completion, state, and error, soft-error and warning flags into the job,
     * then sends it. Passing true also stamps the end time.
     */
    private void handleJobProgress(boolean jobFinished) {
        if (jobFinished) {
            job.setJobEndEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
        }

        job.setJobPercentageComplete(workflowExecution.getPercentageComplete());
        job.setJobExecutionState(workflowExecution.getExecutionState());
        job.setJobHasErrors(workflowExecution.getHasErrors());
        job.setJobHasSoftErrors(workflowExecution.getHasSoftErrors());
        job.setJobHasWarnings(workflowExecution.getHasWarnings());

        tryTrackJobUpdateAsync(job);
    }

    @Override
    public synchronized void close() {
        // The final update with the end time goes first. The listener is then removed so no later
        // operation events reach this session, and the parent closes last.
        handleJobProgress(true);
        if (licenseExecutionListener != null) {
            workflowExecution.removeWorkflowExecutionListener(licenseExecutionListener);
        }
        super.close();
    }

    @Override
    public EventInfo getSessionStartEvent() {
        EventInfo eventInfo = super.getSessionStartEvent();
        // The job id is added only once startSchedule has created the job.
        if (job != null) {
            eventInfo.getProperties().put("jobId", job.getJobId());
        }
        return eventInfo;
    }
}

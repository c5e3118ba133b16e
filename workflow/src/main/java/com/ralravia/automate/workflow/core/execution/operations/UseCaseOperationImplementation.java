/*
 * Opens or creates the Nuix case that later workflow operations act on, and records it in the
 * shared execution context. startTriggered evaluates the operation's parameters on the calling
 * thread and saves details of any case already held. It then starts a worker thread that closes
 * the workflow's earlier case and chooses a timezone. In predefined mode the worker then opens the
 * case, with queue cleanup, optional migration and lock retries, or creates it with optional
 * Elasticsearch settings. The worker reports its outcome only through shared fields:
 * executionContext.nuixCase, exception, executionState, stageName and caseCreationDate. On success
 * it calls trackFirstCase, which publishes case parameters and closes the case held before this
 * operation.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchService;
import com.ralravia.automate.utils.models.api.thirdparty.ElasticsearchUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.usecase.CaseBackend;
import com.ralravia.automate.workflow.core.execution.options.usecase.CaseType;
import com.ralravia.automate.workflow.core.execution.options.usecase.Method;
import com.ralravia.automate.workflow.core.execution.workflow.UndefinedParameter;
import com.ralravia.automate.workflow.core.utils.nuix.DerbyControlUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixCaseUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;
import com.ralravia.automate.workflow.core.utils.thirdparty.ThirdPartyUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.CaseFactory;
import nuix.LicenceException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Obtains the Nuix API case to act on for all future operations.
 */
public class UseCaseOperationImplementation extends UseCaseOperation implements ThirdPartyServiceOperation {
    /**
     * The logger is keyed on the parent UseCaseOperation class, so entries from this
     * implementation appear under that class's name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UseCaseOperation.class);

    /**
     * Length of one lock-retry wait, in seconds. The countdown ticks once per second starting from
     * this value, so a locked case is retried about once a minute.
     */
    private final transient int ATTEMPT_INTERVAL = 60;//seconds
    /**
     * Epoch milliseconds. It is read from the case files after a plain open and taken from the UTC
     * clock right after a create. The migration open and the reuse of the workstation case leave
     * it unchanged, which is 0 on a new instance.
     */
    protected long caseCreationDate; // Date the existing case was created. Or the new case was started.

    /**
     * Accessor to the case creation epoch
     * @return Epoch
     */
    public long getCaseCreationEpoch() {
        // Written by the worker thread, so a read made before the case is obtained returns the
        // earlier value.
        return caseCreationDate;
    }

    /**
     * Progress label appended by getPrintablePercentageComplete. Both the worker thread and the
     * lock countdown task rewrite it as the operation moves between stages.
     */
    private transient String stageName;

    /**
     * The case the execution context held when startTriggered ran. trackFirstCase closes it once a
     * different case has been obtained.
     */
    private transient Case previousCase;

    /**
     * Access to the case's creation date
     * @param nuixCase The open Case object
     * @return Time in milliseconds since epoch when the case was started.
     */
    private long getCaseCreationEpochFromCaseFile(Case nuixCase) {
        // Passes the case folder's absolute path to NuixCaseUtils; the result is epoch
        // milliseconds.
        return NuixCaseUtils.getNuixCaseCreationTime(nuixCase.getLocation().getAbsolutePath());
    }

    /**
     * A new instance is built at the start of each worker run. It prepares an existing case folder
     * before every open and reopens a case right after it is created.
     */
    private transient DerbyControlUtils derbyControlUtils;

    /**
     * Keyed by service id. It is read only when an Elasticsearch-backed case is created with
     * useElasticsearchService set, and elasticsearchServiceId selects the entry.
     */
    private transient Map<String, ThirdPartyService> thirdPartyServices;

    /**
     * Returns as soon as the worker thread starts. Failures inside the worker are never thrown to
     * the caller; they are left in exception and executionState for the caller to read.
     */
    @Override
    public void startTriggered() throws Exception {
        //Note our previous case so on compound case stuff can close previous one
        if (executionContext.nuixCase!=null) {
            // Saved before the worker replaces executionContext.nuixCase, so trackFirstCase can
            // still reach and close it.
            previousCase = executionContext.nuixCase;
        }

        // Cleared so the progress text does not show a stage left from an earlier run.
        stageName = "";

        LOGGER.info("Starting execution");

        executionContext.closeAllTabs();


        //Parse parameters
        caseLocation = executionContext.evalParameters(caseLocation, this).trim();
        caseDescription = executionContext.evalParameters(caseDescription, this);
        caseInvestigator = executionContext.evalParameters(caseInvestigator, this);
        addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseLocation",caseLocation));
        timeZoneId = executionContext.evalParameters(timeZoneId, this);
        // Normalized after the log line above, so the log shows the path as evaluated rather than
        // as normalized.
        caseLocation = FileUtils.normalize(caseLocation);

        elasticsearchServiceId = executionContext.evalParameters(elasticsearchServiceId, this);

        //Capture context about previous case we may have to act on
        if(executionContext.nuixCase != null) {
            // The first-case folder is written only while it is still undefined, so later
            // operations in the same execution keep the original value.
            if(executionContext.getExecutionBuiltInParameters().get("{first_case_folder}") instanceof UndefinedParameter) {
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{first_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath())));
            }
            // These values describe the case held before this operation. trackFirstCase overwrites
            // the last_* values with the case this operation obtains.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{previous_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_case_name}", executionContext.nuixCase.getName())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_case_guid}", executionContext.nuixCase.getGuid())));
        }

        //The actual work to get case opened/created
        startTriggerThread = new Thread(()-> {
            boolean caseOpened = false;
            boolean caseCreated = false;
            derbyControlUtils = new DerbyControlUtils(executionContext, this);

            if(!predefined) {
                // In prompt mode the values come from the prompt listeners rather than from the
                // stored configuration.
                addExecutionLog(iu.getString("UseCaseOperation.Log.PromptAtExecution"));
            }

            // The closing stage is shown first because closing the workflow's own case can take
            // time before any open or create begins.
            stageName = iu.getString("UseCaseOperation.Stage.ClosePreviousCase");
        	// Closes a case that the workflow itself opened. Reading previous_case_folder for the
        	// log can throw ParameterException, which only produces a warning.
        	boolean previousCaseClosed = executionContext.workflowExecution.closeCaseOpenedByWorkflow();
            if (previousCaseClosed){
            	try {
            		addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ClosedPreviousCase",executionContext.getExecutionBuiltInParameters().get("{previous_case_folder}").getValue()));
            	} catch (ParameterException e) {
            		LOGGER.warn("Cannot get previous case stats", e);
            	}
            }

            try {
                if(!predefined) {
                    // Prompt mode starts from the JVM default timezone and hands the operation to
                    // the prompt listeners. The whole open/create branch below is skipped, so the
                    // case must already be in executionContext.nuixCase when trackFirstCase runs.
                    timeZoneId = TimeZone.getDefault().getID();
                    executionContext.workflowExecution.fireOnUseCasePrompt(this);
                } else {
                    // If the placeholder evaluates to itself, no such parameter is defined and
                    // timeZoneId keeps its configured value. If it evaluates to an empty string,
                    // timeZoneId is cleared and no investigation timezone is applied. Example: a
                    // value of "Europe/Paris" sets timeZoneId to Joda's canonical id for that
                    // zone.
                    String timezoneIdParameter = "{case_timezone_id}";
                    String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
                    if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
                        if (evaluatedTimezoneIdParameter.length() > 0) {
                            try {
                                // DateTimeZone.forID throws for an unknown id. The catch turns
                                // that into a warning and leaves timeZoneId as it was.
                                DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                                timeZoneId = dateTimeZone.getID();
                                LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone)
                                        + " from ID " + timezoneIdParameter);
                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.SetTimezoneFromParameter",
                                        "{case_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
                            } catch (Exception e) {
                                LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                                addWarning(iu.getFormattedString("UseCaseOperation.Warning.ParameterInvalidTimezoneId",
                                        "{case_timezone_id}", evaluatedTimezoneIdParameter));
                            }
                        } else {
                            timeZoneId = "";
                        }
                    }

                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.UseCaseMethod", method));
                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.AttemptReopenIfLocked", attemptReopenIfLocked));
                    // attemptTimeout is counted in minutes, as the deadline below multiplies it by
                    // 60 000.
                    if (attemptReopenIfLocked)
                        addExecutionLog(iu.getNumeralString("UseCaseOperation.Log.AttemptTimeout", attemptTimeout));
                    CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
                    File directory = new File(caseLocation);
                    Map<String, Object> caseOpenOptions = new HashMap<>();
                    // A relative location is rejected for every method before anything touches the
                    // disk.
                    if (!FileUtils.isPathAbsolute(caseLocation)) {
                        String errorMsg = iu.getFormattedString("UseCaseOperation.Exception.CaseLocationRelative",caseLocation);
                        LOGGER.error("Case location can't be a relative path");
                        exception = new Exception(errorMsg);
                        executionState = ExecutionState.ERROR;
                        return;
                    } else if (method == Method.OPEN || method == Method.OPEN_CREATE) {
                        // Deadline for lock retries: with attemptTimeout 5 it is now plus 300 000
                        // ms. It is checked only after a lock failure, so at least one open
                        // attempt is always made, and a timeout of 0 fails on the first lock.
                        long timeoutTime = System.currentTimeMillis() + (attemptTimeout * 60 * 1000);
                        // Counts completed one-minute waits; the count appears in the timeout
                        // message.
                        long timeoutAttempts = 0;
                        while (true) {
                            try {
                                // Checked at the top of every pass, so a stop request during a
                                // lock wait takes effect on the next pass.
                                if (stopRequested) {
                                	trackStopped();
                                    return;
                                }
                                stageName = iu.getString("UseCaseOperation.Stage.OpeningCase");

                                // When the target folder is the case already open in the
                                // workstation, that case object is reused rather than opened a
                                // second time. This branch skips the queue cleanup, the write
                                // probe and reading the creation date.
                                if ((executionContext.workstationCase != null) && (executionContext.workstationCase.getLocation().getAbsolutePath().equals(directory.getAbsolutePath()))) {
                                    // Check if selected case to be opened is currently being used in Workstation
                                    executionContext.nuixCase = executionContext.workstationCase;
                                    String message = iu.getString("UseCaseOperation.Log.SelectedCurrentWorkstationCase");
                                    LOGGER.info("Selected current Workstation case");
                                    addExecutionLog(message);
                                } else {

                                    // Disable any queues items that are in a running state while opening the case. Open case will fail otherwise
                                    if (NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteProcessingQueue", directory.getAbsolutePath()));
                                    }

                                    // Disable any persistent queue items that are in a running state while opening the case. Open case will fail otherwise
                                    if (NuixUtils.disablePreviousPersistentQueue(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", directory.getAbsolutePath()));
                                    }

                                    // Disable any local stores processing queue items that are in a running state while opening the case. Open case will fail otherwise
                                    if (NuixUtils.disableLocalStoresProcessingQueue(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteStoresProcessingQueue", directory.getAbsolutePath()));
                                    }

                                    // Set any unfinalized remote stores to be marked as finalized. Open case will fail otherwise
                                    if (NuixUtils.disableUnfinalizedRemoteStores(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseUnfinalizedRemoteStores", directory.getAbsolutePath()));
                                    }

                                    // Derby preparation runs after all four cleanup steps and
                                    // immediately before the open.
                                    derbyControlUtils.prepareExistingCase(directory.getAbsolutePath());
                                    executionContext.nuixCase = caseFactory.open(directory);
                                    if (executionContext.nuixCase != null) {
                                        // A plain open leaves the case content untouched, unlike
                                        // the migration open below, which sets this flag to true.
                                        modifiesNuixCase = false;
                                        this.caseCreationDate = getCaseCreationEpochFromCaseFile(executionContext.nuixCase);
                                        try {
                                            // Writes and then deletes a probe file to show the
                                            // case folder is writable. An IOException ends the
                                            // operation with ERROR state.
                                            File tempFile = Paths.get(directory.getAbsolutePath()).resolve("automateCase.lock").toFile();
                                            org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                            tempFile.delete();
                                        } catch (IOException e) {
                                            LOGGER.error("Cannot write in case folder", e);
                                            exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", e));
                                            executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    }
                                    addExecutionLog(iu.getString("UseCaseOperation.Log.CaseOpened"));
                                }
                                // Set on both the open and the workstation-reuse paths; this is
                                // what keeps the creation block below from running.
                                caseOpened = true;
                                //If timezone ID specified, use it as the case's investigation timezone
                                if(timeZoneId != null && timeZoneId.length() > 0){
                                    executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone",FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                                }
                                break;
                            } catch (Exception ex) {
                                // The failure is sorted by its cause's message, compared in lower
                                // case. "locked" with retry enabled waits and tries again.
                                // "migration" either migrates or fails. Any other cause either
                                // falls through to creation or fails.
                                LOGGER.warn("Cannot open case, " + ex.getLocalizedMessage());
                                // check for cause of case open failure
                                Throwable cause = ex.getCause();

                                // Check for case locks
                                if (!attemptReopenIfLocked || cause == null || !cause.getMessage().toLowerCase().contains("locked")) {
                                    // Case locked and retry not enable, or case open failure for other reason

                                    // Check if case open failure is due to requiring migration
                                    if (cause != null && cause.getMessage().toLowerCase().contains("migration")) {
                                        // The migration open runs the processing and persistent
                                        // queue cleanup, then Derby preparation, then opens with
                                        // the "migrate" option set.
                                        if (migrateCaseIfRequired) {
                                            caseOpenOptions.put("migrate", true);
                                            try {
                                                stageName = iu.getString("UseCaseOperation.Stage.MigratingCase");

                                                //Disable any queues items that are in a running state while opening the case. Open case will fail otherwise
                                                if (NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath())) {
                                                    addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteProcessingQueue", directory.getAbsolutePath()));
                                                }

                                                //Disable any persistent queue items that are in a running state while opening the case. Open case will fail otherwise
                                                if (NuixUtils.disablePreviousPersistentQueue(directory.getAbsolutePath())) {
                                                    addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", directory.getAbsolutePath()));
                                                }

                                                derbyControlUtils.prepareExistingCase(directory.getAbsolutePath());
                                                // Any failure here is final: no lock retry applies
                                                // to a migration attempt, and the error is wrapped
                                                // as CannotOpenCase.
                                                executionContext.nuixCase = caseFactory.open(directory, caseOpenOptions);
                                                if (executionContext.nuixCase != null) {
                                                    modifiesNuixCase = true;
                                                    try {
                                                        File tempFile = Paths.get(directory.getAbsolutePath()).resolve("automateCase.lock").toFile();
                                                        org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                                        tempFile.delete();
                                                    } catch (IOException e) {
                                                        LOGGER.error("Cannot write in case folder", e);
                                                        exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                                        executionState = ExecutionState.ERROR;
                                                        return;
                                                    }
                                                }
                                                // The log and timezone steps mirror those of the
                                                // plain open, but caseCreationDate is not read on
                                                // this path.
                                                addExecutionLog(iu.getString("UseCaseOperation.Log.CaseMigrated"));
                                                //If timezone ID specified, use it as the case's investigation timezone
                                                if (timeZoneId != null && timeZoneId.length() > 0) {
                                                    executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                                                }
                                                caseOpened = true;
                                                break;
                                            } catch (Exception ex2) {
                                                LOGGER.warn("Cannot open case" + ex2.getLocalizedMessage());
                                                executionContext.nuixCase = null;
                                                exception = new IOException(iu.getString("UseCaseOperation.Exception.CannotOpenCase"), ex2);
                                                executionState = ExecutionState.ERROR;
                                                return;
                                            }
                                        } else {
                                            // Case needs migration, but option is not enabled
                                            executionContext.nuixCase = null;
                                            LOGGER.warn("Cannot open case, " + ex.getLocalizedMessage());
                                            exception = ex;
                                            executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    } else {
                                        //No case in the directory: with OPEN_CREATE fall through to creation, otherwise fail
                                        if (method == Method.OPEN_CREATE && !(ex instanceof LicenceException)
                                                && (!directory.exists() ||
                                                (directory.exists() && directory.list() != null && directory.list().length == 0) // empty directory
                                        )) {
                                            addExecutionLog(iu.getString("UseCaseOperation.Log.NoCaseInSpecifiedDirectory"));
                                            // Leaves the loop with caseOpened still false, so the
                                            // creation block below runs.
                                            break;
                                        } else {
                                            executionContext.nuixCase = null;
                                            exception = new IOException(iu.getString("UseCaseOperation.Exception.CannotOpenCase"), ex);
                                            executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    }
                                } else {
                                    //Case is locked, we have reopen enabled, so keep trying until timeout is reached
                                    //Are we out of time?  Fail.
                                    if (System.currentTimeMillis() >= timeoutTime) {
                                        String message = iu.getNumeralString("UseCaseOperation.Log.TimeoutReached",timeoutAttempts);
                                        addExecutionLog(message);
                                        executionContext.nuixCase = null;
                                        LOGGER.info("Timeout has been reached, Attempted to open the case " + timeoutAttempts + " times, Operation no longer attempting to reopen case");
                                        exception = new Exception(message,ex);
                                        executionState = ExecutionState.ERROR;
                                        return;
                                    }
                                    // Still have time.  Wait a little and then try again.
                                    LOGGER.info("Case locked. Will attempt to reopen case in 1 minute.");

                                    // The ticker counts down from ATTEMPT_INTERVAL once a second.
                                    // At 60 it leaves the label alone, from 59 down to 1 it shows
                                    // the seconds left, and at 0 it sets the reopen stage and
                                    // shuts itself down. Trace: the tick at 0 s reads 60, at 1 s
                                    // reads 59, and at 60 s reads 0.
                                    AtomicLong countDown = new AtomicLong(ATTEMPT_INTERVAL);
                                    ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                                    executorService.scheduleAtFixedRate(() -> {
                                        // Renames the scheduler's own thread so it can be told
                                        // apart while debugging.
                                        Thread.currentThread().setName("Automate - Use Case Operation - Open Case");

                                        // A stop request shuts down the scheduler and records the
                                        // stop. awaitTermination then returns early, and the next
                                        // loop pass sees stopRequested and returns.
                                        if (stopRequested) {
                                            executorService.shutdown();
                                            trackStopped();
                                            return;
                                        }

                                        long value = countDown.get();
                                        if (value <= 0) {
                                            stageName = iu.getString("UseCaseOperation.Stage.ReopeningCase");
                                            LOGGER.info("Trying to reopen case.");
                                            executorService.shutdown();
                                        } else if (value < ATTEMPT_INTERVAL) {
                                            stageName = iu.getNumeralString("UseCaseOperation.Stage.CaseLockedRetrying",value);
                                        }
                                        countDown.decrementAndGet();
                                    }, 0, 1, TimeUnit.SECONDS);
                                    // Blocks the worker until the ticker shuts itself down or 60
                                    // seconds pass. Both happen at about one minute, so the wait
                                    // ends there either way.
                                    executorService.awaitTermination(ATTEMPT_INTERVAL, TimeUnit.SECONDS);
                                    timeoutAttempts++;
                                }
                            }
                        }

                        // If we're unable to open the case, and we've set our method to allow case creation, and we made it this far without marking
                        // the operation as errored out and bailing, let's create the case...
                    }

                    // Reached for CREATE, or for OPEN_CREATE after the loop broke without a case.
                    // All failure paths above returned, so no error is pending here.
                    if ((method == Method.CREATE || method == Method.OPEN_CREATE) && !caseOpened) {
                        try {

                            //If we will be creating the target directory, go ahead and do so now to ensure that we can do that
                            if(!directory.exists()) {
                                boolean directoryCreated = directory.mkdirs();
                                if (!directoryCreated) {
                                    String errorMsg = "Cannot create case directory or missing privileges.";
                                    LOGGER.error(errorMsg);
                                    exception = new Exception(iu.getString("UseCaseOperation.Exception.CannotCreateCaseDirectoryMissingPrivileges"));
                                    executionState = ExecutionState.ERROR;
                                    return;
                                }
                            } else {
                                try {
                                    File tempFile = Paths.get(directory.getAbsolutePath()).resolve("automateCase.lock").toFile();
                                    org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                    tempFile.delete();
                                } catch (IOException e) {
                                    LOGGER.error("Cannot write in case folder", e);
                                    exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                    executionState = ExecutionState.ERROR;
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            // Any unexpected exception from creating or probing the folder is
                            // reported as CannotCreateCaseDirectory, with its printable message
                            // included.
                            LOGGER.error("Cannot create case directory", ex);
                            exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseDirectoryException",
                                    ExceptionUtils.getExceptionPrintableMessage(ex)));
                            executionState = ExecutionState.ERROR;
                            return;
                        }

                        Map<String, Object> caseCreationOptions = new HashMap<>();
                        // The case name is the folder's last path element, trimmed: a folder
                        // /cases/Matter 01 gives the name "Matter 01". The compound flag follows
                        // caseType.
                        caseCreationOptions.put("name", directory.getName().trim());
                        caseCreationOptions.put("description", caseDescription);
                        caseCreationOptions.put("investigator", caseInvestigator);
                        caseCreationOptions.put("compound", caseType == CaseType.COMPOUND);

                        // Elastic settings are gathered into a single map and passed to the
                        // factory under "elasticSearchSettings". The simple backend adds no entry.
                        if (caseBackend == CaseBackend.ELASTIC) {
                            addExecutionLog(iu.getString("UseCaseOperation.Log.BackendElastic"));
                            Map<String, Object> elasticOptions = new HashMap<>();
                            elasticOptions.put("nuix.thirdpartyplugin", "Automate Workflow");
                            if (useElasticsearchService) {
                                // The supplied services are checked first. The configured id must
                                // then resolve to an entry; if it does not, an
                                // IllegalStateException is raised, which the outer Throwable
                                // handler turns into ERROR state.
                                ThirdPartyUtils.getInstance().verifyThirdPartyServiceSettings(this,
                                        thirdPartyServices.values(),
                                        ElasticSearchConfigureOperation.class.getSimpleName(),
                                        ParameterType.RELATIVITY_SERVICE);
                                if (thirdPartyServices == null ||
                                        thirdPartyServices.get(elasticsearchServiceId) == null) {
                                    throw new IllegalStateException(
                                            iu.getFormattedString("UseCaseOperation.Exception.MissingElasticsearchService",
                                                    elasticsearchServiceId));
                                }
                                // The entry is cast to ElasticsearchService and its credential to
                                // ElasticsearchUserCredential. A service of another type fails
                                // here with ClassCastException, which the outer handler reports
                                // the same way.
                                ElasticsearchService elasticsearchService =
                                        (ElasticsearchService) thirdPartyServices.get(elasticsearchServiceId);
                                ElasticsearchUserCredential userCredential =
                                        (ElasticsearchUserCredential) elasticsearchService.getUserCredential();
                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ElasticsearchService",
                                        elasticsearchService.getName()));
                                // Each property value is evaluated for parameters. Entries whose
                                // trimmed name or evaluated value is empty are skipped, and the
                                // rest are logged by name and value.
                                for (Map.Entry<String, String> property : elasticsearchService.getElasticProperties().entrySet()) {
                                    String name = property.getKey().trim();
                                    String value = property.getValue();
                                    value = executionContext.evalParameters(value, this);
                                    if (!name.isEmpty() && !value.isEmpty()) {
                                        addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ElasticProperties", name, value));
                                        elasticOptions.put(name, value);
                                    }
                                }
                                // Credential properties are added only for the secret-properties
                                // authentication method, and they are logged by name only, so
                                // their values stay out of the log.
                                if (elasticsearchService.getAuthenticationMethod().equals(ThirdPartyAuthenticationMethod.SECRET_PROPERTIES)) {
                                    for (Map.Entry<String, String> property : userCredential.getProperties().entrySet()) {
                                        String name = property.getKey().trim();
                                        String value = property.getValue();
                                        value = executionContext.evalParameters(value, this);
                                        if (!name.isEmpty() && !value.isEmpty()) {
                                            addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ElasticSecureProperties", name));
                                            elasticOptions.put(name, value);
                                        }
                                    }
                                }
                            } else {
                                // Without a service, the properties come from the operation's own
                                // elasticProperties rows, each holding a name and a value. The
                                // logged value and the empty check use normal evaluation, but the
                                // stored value is evaluated again from the raw text with
                                // evalProtectedParameter.
                                for (Object[] elasticProperty : elasticProperties) {
                                    String name = elasticProperty[0].toString().trim();
                                    String value = elasticProperty[1].toString();
                                    value = executionContext.evalParameters(value, this);
                                    if (!name.isEmpty() && !value.isEmpty()) {
                                        addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ElasticProperties", name, value));
                                        value = elasticProperty[1].toString();
                                        value = executionContext.evalProtectedParameter(value);
                                        elasticOptions.put(name, value);
                                    }
                                }
                            }
                            caseCreationOptions.put("elasticSearchSettings", elasticOptions);
                        }

                        LOGGER.info("Creating case at " + directory.getAbsolutePath());

                        try {
                            stageName = iu.getString("UseCaseOperation.Stage.CreatingCase");

                            // The creation date is taken right after create returns, as UTC epoch
                            // milliseconds, rather than read from the case files.
                            executionContext.nuixCase = caseFactory.create(directory, caseCreationOptions);
                            this.caseCreationDate = DateTime.now(DateTimeZone.UTC).getMillis();
                            addExecutionLog(iu.getString("UseCaseOperation.Log.CaseCreated"));
                            // The case returned by reopenCreatedCase replaces the created one, and
                            // the timezone is applied to that returned case.
                            executionContext.nuixCase = derbyControlUtils.reopenCreatedCase(executionContext.nuixCase, caseFactory);
                            //If timezone ID specified, use it as the case's investigation timezone
                            if (timeZoneId != null && timeZoneId.length() > 0) {
                                executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                            }
                            caseCreated = true;
                        } catch (FileAlreadyExistsException ex) {
                            LOGGER.error("Cannot create case, folder " + directory.getAbsolutePath() + " is not empty");
                            executionContext.nuixCase = null;
                            exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseNotEmpty", directory.getAbsolutePath()), ex);
                            executionState = ExecutionState.ERROR;
                            return;
                        } catch (Exception ex) {
                            LOGGER.error("Cannot create case", ex);
                            executionContext.nuixCase = null;
                            exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCase", ex.getLocalizedMessage()));
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                    }
                }

                //Set up parameters and tracking for the obtained case
    			trackFirstCase();

    			//A failure to track the created case only yields a warning
    			if (caseCreated) {
                	// caseCreated stays false for opens, migrations and the prompt path, so only
                	// cases made in this run are recorded as created.
                	try {
                		executionContext.trackCaseCreated();
                	}
                	catch (Exception e) {
                		addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
                	}
                }

            } catch (Throwable e) {
                // Any Throwable from the block becomes the operation's exception with ERROR state,
                // and trackFinished is skipped. This includes the IllegalStateException from
                // trackFirstCase when no case was obtained.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }

            // Reached only when no early return ran, so the finished status is recorded only after
            // a case has been tracked.
            trackFinished();
        });

        //Name the thread so when it shows in debugging it has a descriptive name.
        startTriggerThread.setName("Automate - Operation " + getOperationName());

        //Start that thread
        startTriggerThread.start();
    }

    /**
     * Must run after executionContext.nuixCase is set. It registers the case session, logs the
     * case type, and throws IllegalStateException when there is no case. It then publishes the
     * first-case folder (once per execution), the last-case name, folder and guid, and the case
     * name as a custom parameter, and finally closes the earlier case.
     */
    void trackFirstCase() {
        //We are now tracking the case session
		executionContext.trackCaseSession();
		// The type is logged only when a case exists; a missing case is reported by the exception
		// thrown just after.
		if(executionContext.nuixCase!=null){
			executionContext.nuixCase.getLocation().getAbsolutePath();
			if (executionContext.nuixCase.isCompound()){
				addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseType",CaseType.COMPOUND));
			} else {
				addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseType",CaseType.SIMPLE));
			}

		}

		// Every statement below dereferences nuixCase, so this check must stay ahead of them.
		if (executionContext.nuixCase == null) {
			throw new IllegalStateException(iu.getString("UseCaseOperation.Error.MissingCase"));
        }

        // Tracking uses the location's toString, while the parameters below use the absolute path.
        executionContext.workflowExecution.trackWorkBeingPerformedInCase(executionContext.nuixCase.getLocation().toString());

        //If this is our first time obtaining a case, set first case folder to the newly obtained case
        if(executionContext.getExecutionBuiltInParameters().get("{first_case_folder}") instanceof UndefinedParameter) {
            executionContext.getExecutionBuiltInParameters().put(
                    trackParameter(
                            new StaticParameter(
                                    "{first_case_folder}",
                                    executionContext.nuixCase.getLocation().getAbsolutePath()
                            )
                    )
            );

            // If we ran in an open workstation case, this is that case based on evidence we entered it as our first case
            if(executionContext.nuixCase == executionContext.workstationCase) {
            	// Set only inside the first-case branch, so reusing the workstation case in a
            	// later operation leaves this flag unchanged.
            	executionContext.workflowExecutedInWorkstationCase = true;
            }
        }

        //Always set the last case folder to the currently obtained case
        executionContext.getExecutionBuiltInParameters().put(
                trackParameter(
                        new StaticParameter(
                                "{last_case_name}",
                                executionContext.nuixCase.getName()
                        )
                )
        );

        executionContext.getExecutionBuiltInParameters().put(
                trackParameter(
                        new StaticParameter(
                                "{last_case_folder}",
                                executionContext.nuixCase.getLocation().getAbsolutePath()
                        )
                )
        );

        executionContext.getExecutionBuiltInParameters().put(
                trackParameter(
                        new StaticParameter(
                                "{last_case_guid}",
                                executionContext.nuixCase.getGuid()
                        )
                )
        );

        // Unlike the values above, this name goes into the custom parameters rather than the
        // built-in ones.
        executionContext.getExecutionCustomParameters().put(
                trackParameter(
                        new StaticParameter(
                                "{case_or_workspace_name}",
                                executionContext.nuixCase.getName()
                        )
                )
        );

        //Close previous case
        try {
            // The earlier case is closed only if it is still open and is neither the new case nor
            // the workstation case, so reusing the same case object keeps it open. A failure to
            // close produces a warning and does not fail the operation.
            Case previousCase = this.previousCase;
            if(previousCase != null && !previousCase.isClosed() && previousCase != executionContext.nuixCase && previousCase != executionContext.workstationCase ) {
                LOGGER.info("Closing previous case " + previousCase.getLocation());
                previousCase.close();
            }
        } catch (Exception e) {
            addWarning(iu.getFormattedString("UseCaseOperation.Warning.CannotClosePreviousCase", e.getLocalizedMessage()));
            LOGGER.warn("Cannot close previous case", e);
        }
    }

	/**
	 * Nothing happens on resume; the worker thread has no paused state to leave.
	 */
	@Override
	public void resumeTriggered() {
	}

	/**
	 * Nothing happens on pause; an open or lock wait already in progress continues.
	 */
	@Override
	public void pauseTriggered() {
	}

	/**
	 * Nothing happens here; stopping works through stopRequested, which the open loop and the
	 * countdown task poll.
	 */
	@Override
	public void stopTriggered() {
	}

    /**
     * State is set directly by the worker thread, so there is nothing to refresh here.
     */
    @Override
    public void updateState() {
    }

	/**
	 * Builds "percent / stage" text. Example: a normalized value of 0.5 with stage X gives "50.00%
	 * / X". A NaN value drops the percent and gives " / X", and an empty stage drops the suffix.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)){
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0){
			result += " / " + stageName;
		}

		return result;

	}

	/**
	 * Always reported as 0; the stage label is the only progress indicator this operation gives.
	 */
	@Override
	protected double getPercentageComplete() {
		return 0;
	}

    /**
     * Must be called before the worker reaches Elasticsearch case creation. The map is stored as
     * given and read later on the worker thread.
     */
    @Override
    public void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices) {
        this.thirdPartyServices = thirdPartyServices;
    }
}

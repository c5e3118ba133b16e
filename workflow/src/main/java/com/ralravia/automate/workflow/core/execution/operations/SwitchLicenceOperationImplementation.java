/*
 * Switches or releases the engine's licence on a background thread when the start trigger fires,
 * and reports progress as time elapsed against the timeout. startTriggered first resolves
 * tokenised parameters. The thread then gets the engine from the execution context, logs the
 * request and calls switchLicence. It accepts the result only when the licence carries at least
 * one worker. The thread stores the engine in a field that getPrintablePercentageComplete reads to
 * append the engine's current message, so that text appears only after the thread has started;
 * stopTriggered interrupts the same thread, so startTriggered must have run first.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.switchlicence.LicenceSourceType;
import com.ralravia.automate.workflow.core.execution.workflow.Engine;

import java.io.IOException;

import nuix.Licence;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SwitchLicenceOperationImplementation extends SwitchLicenceOperation {
    
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(SwitchLicenceOperation.class);
    
    /**
     * Set by the start thread and read by the progress text; it stays null until the thread has
     * fetched it, so no engine message is shown before then.
     */
    private transient Engine engine; 
    private transient String stageName;
    private transient double percentageComplete;
    
    @Override
    public void startTriggered() throws Exception {
        // Evaluate any parameters at script run time by replacing tokens in
        // them with values from Execution Context
        filter = executionContext.evalParameters(filter, this);
        nmsUsername = executionContext.evalParameters(nmsUsername, this);
        // The password is resolved with the protected-parameter evaluator instead of the plain
        // token substitution used for the other fields.
        nmsPassword = executionContext.evalProtectedParameter(nmsPassword);
        nmsName = executionContext.evalParameters(nmsName, this);
        try {
            // If the evaluated parameter parses as an integer, it becomes the workflow's local
            // worker count, turns on the parallel settings flag and overrides this operation's
            // workers; any evaluation or parse failure is swallowed and all three keep their
            // earlier values.
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{}", this));
            executionContext.workflowParallelSettings = true;
            this.workers = executionContext.workflowLocalWorkersCount;
            this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.SetWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
        } catch (Exception e) { }
        //Setup thread which will run our "start" trigger actions 
        startTriggerThread = new Thread(()->{
            try {
                boolean licenceAcquired = false;
                engine = executionContext.getEngine();
                if(engine != null){
                    // A NONE source calls switchLicence without keeping its result, so
                    // licenceAcquired stays false, and the check after this block never turns that
                    // into an error.
                    if (licenceSourceType == LicenceSourceType.NONE) {
                        this.addExecutionLog(iu.getString("SwitchLicenceOperation.Log.ReleaseLicense"));
                        engine.switchLicence(filter, licenceSourceType, workers, nmsName, nmsPort, nmsUsername, nmsPassword, timeout);
                    } else {
                        this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Filter", filter));
                        this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Source", licenceSourceType));
                        this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Workers", workers));
                        // Server name and port are logged only for NMS, the username for both NMS
                        // and CLS, and the password never.
                        if(licenceSourceType == LicenceSourceType.NMS) {
                            this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.NuixManagementServerName", nmsName));
                            this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.NuixManagementServerPort", nmsPort));
                            this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Username", nmsUsername));
                        }
                        if(licenceSourceType == LicenceSourceType.CLS) {
                            this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Username", nmsUsername));
                        }

                        this.addExecutionLog(iu.getNumeralString("SwitchLicenceOperation.Log.Timeout", timeout));
                        Licence licence = null;
                        // A failed switch is only logged here; licence stays null and the acquired
                        // check below turns that into the operation's error.
                        try {
                            licence = engine.switchLicence(filter, licenceSourceType, workers, nmsName, nmsPort, nmsUsername, nmsPassword, timeout);
                        } catch (Exception e1) {
                            LOGGER.warn("Cannot acquire licence", e1);
                        }
                        // Only a licence with a positive worker count counts as acquired; a null
                        // licence, a null worker count or zero workers leaves licenceAcquired
                        // false.
                        if(licence != null && licence.getWorkers() != null && licence.getWorkers() > 0){
                            // Fewer workers than requested still counts as success: 8 requested
                            // and 4 granted logs a warning and carries on, while a requested count
                            // of 0 or less skips the comparison.
                            if (workers > 0 && workers > licence.getWorkers()){
                                LOGGER.warn("Required workers: " + workers + ". Engine acquired workers: " + licence.getWorkers());
                            }
                            licenceAcquired = true;
                            this.addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.AcquiredLicense", licence.getDescription(), iu.getNumeralString("SwitchLicenceOperation.Log.AcquiredLicenseWorkers", licence.getWorkers().intValue()), licence.isAudited() ? iu.getString("SwitchLicenceOperation.Log.AcquiredLicenseAudited") : ""));
                        }
                    }
                } else {
                    addWarning(iu.getString("SwitchLicenceOperation.Warning.EngineControllerNotAvailable"));
                }
                // For any source other than NONE, a missing engine or unacquired licence sets
                // ERROR with an IOException and skips trackFinished; with NONE the operation
                // finishes even when the engine was unavailable.
                if (!licenceAcquired && licenceSourceType != LicenceSourceType.NONE) {
                    exception = new IOException(iu.getString("SwitchLicenceOperation.Exception.LicenseNotAcquired"));
                    executionState = ExecutionState.ERROR;
                } else {
                    // Mark operation as finished, otherwise it will remain
                    // in "running" state until the script exits which may
                    // not be ideal if you have subsequent fire-and-forget
                    // operations which do not need to block the execution
                    // of the workflow
                    trackFinished();
                }
            } catch (Throwable e) {
                // Any throwable left in the thread, including one from the NONE branch's
                // switchLicence call, marks the operation as failed instead of escaping the
                // thread.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        //Name our thread something useful so we may find it easily in a thread dump to assist in debugging
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        //Kick off the start trigger actions
        startTriggerThread.start();
    }

    /**
     * Interrupting only sets the thread's flag; the thread's own code never checks it, so the
     * effect depends on whether a blocking call inside the engine responds.
     */
    @Override
    public void stopTriggered() {
        // The work from 'start' runs in a separate thread, so interrupt it
        startTriggerThread.interrupt();
    }
    
    @Override
    protected double getPercentageComplete() {
        try {
            // Progress is elapsed time over the timeout taken as seconds: 30 s after start with a
            // timeout of 120 gives 30000 / 120000 = 0.25; any exception, such as a start time not
            // yet set, yields 0.
            this.percentageComplete = (DateTime.now(DateTimeZone.UTC).getMillis() - startDateTime.getMillis()) / (1000.0 * timeout);
        } catch (Exception e) {
            this.percentageComplete = 0.0d;
        }
        
        return this.percentageComplete;
    }
    
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        // Uses the base class's normalised value; NaN prints no percentage, leaving only the
        // engine message if there is one, otherwise something like "25.00% / message".
        double percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", (percentageComplete * 100.0d));
        }

        if(engine != null){
            stageName = engine.getMessage();
            if ((stageName != null) && (stageName.length() > 0)) {
                if (result.length() > 0) {
                    result += " / ";
                }
                result += stageName;
            }
        }

        return result;
    }
}

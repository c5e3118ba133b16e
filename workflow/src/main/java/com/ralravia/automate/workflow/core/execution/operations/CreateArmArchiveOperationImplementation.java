/*
 * Creates and runs a Relativity ARM archive job on a background thread, built from the workspace
 * and the operation's archive settings. startTriggered checks the client and licence, confirms ARM
 * is installed, and assembles an ArmArchive from the option flags. It then submits the archive,
 * publishes the archive path as a parameter, and starts the job, optionally polling until it
 * completes. The worker thread writes stageName and percentageComplete, which the progress getters
 * read, so the reported progress follows the job while it runs. Any throwable is logged and stored
 * in exception, and executionState is set to ERROR instead of being rethrown.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmNotificationOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmArchive;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmExtendedWorkspaceDataOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmFileOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmMigratorOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmProcessingOptions;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CreateArmArchiveOperationImplementation extends CreateArmArchiveOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityLoadDynamicObjectsOperationImplementation.class);

    /**
     * Label of the current step, updated by the worker thread and appended to the printable
     * progress; transient, so it is not serialized with the operation's settings.
     */
    private transient String stageName;

    /**
     * Fraction of work done (0 to 1), written only by the worker thread: 0.15 while preparing, 0.3
     * after submission, up to 1.0 while polling, and 0.99 at the end.
     */
    private transient double percentageComplete;

    /**
     * Returns as soon as the worker thread is started; the caller learns the outcome through
     * executionState, exception and the progress getters, not through a thrown exception.
     */
    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                initializeRelativityClient(false);
                assertRelativityInstanceLicensed();

                // Placeholders in the configured directory are substituted in place, overwriting
                // the field with the evaluated text.
                this.archiveDirectory = executionContext.evalParameters(this.archiveDirectory, this);
                // A workspace id that does not evaluate to a number makes parseLong throw, which
                // the outer catch turns into an ERROR state before anything is sent to Relativity.
                Long relativityWorkspaceArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

                stageName = iu.getString("RelativityCreateArmArchiveOperation.Stage.PreparingArchive");
                percentageComplete = 0.15;

                //If ARM is not installed on the Relativity Instance, throw an exception.
                boolean armApplicationInstalled = relativityRestClient.instanceContainsArmApplication();
                if(!armApplicationInstalled){
                    throw new Exception(iu.getString("RelativityCreateArmArchiveOperation.Exception.ArmNotInstalled"));
                }

                ArmArchive archive = new ArmArchive();
                archive.setWorkspaceID(relativityWorkspaceArtifactId);

                if(useDefaultArchiveDirectory){
                    // With the default directory the path is sent empty and the flag tells the
                    // server to choose the location.
                    archive.setArchiveDirectory("");
                    archive.setUseDefaultArchiveDirectory(true);
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.UsingDefaultDirectory"));
                }
                else {
                    archive.setArchiveDirectory(this.archiveDirectory);
                    archive.setUseDefaultArchiveDirectory(false);
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmArchiveOperation.Info.ArchiveDirectory", this.archiveDirectory));
                }

                // 1000 * 60 * 5 = 300000 ms, so the job's scheduled start is five minutes after
                // the request is built.
                Long futureTime = System.currentTimeMillis() + (1000 * 60 * 5); // 5 minutes from now
                DateTime dt = new DateTime(futureTime);

                DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis();
                // Printed in UTC as an ISO timestamp without milliseconds, in the form
                // yyyy-MM-ddTHH:mm:ssZ.
                String scheduledStartTimeStr = fmt.withZoneUTC().print(dt);

                archive.setScheduledStartTime(scheduledStartTimeStr);

                // set job priority
                archive.setJobPriority(priority);
                addExecutionLog(iu.getFormattedString("RelativityCreateArmArchiveOperation.Info.JobPriority", priority));


                archive.setUiJobActionsLocked(lockUiJob);
                if(lockUiJob){
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.LockUi"));
                }

                // set whether to notify job creator or job excecutor when job completes
                ArmNotificationOptions notificationOptions = new ArmNotificationOptions();
                notificationOptions.setNotifyJobCreator(notifyJobCreator);
                notificationOptions.setNotifyJobExecutor(notifyJobExecutor);
                archive.setNotificationOptions(notificationOptions);

                // Only one log line is written for the notification choice; when both flags are
                // false nothing is logged.
                if( notifyJobCreator && notifyJobExecutor) {
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.NotifyBoth"));
                } else if(notifyJobExecutor) {
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.NotifyExecutor"));
                } else if(notifyJobCreator) {
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.NotifyCreator"));
                }

                //Add the type of data to be archived.
                ArmMigratorOptions migratorOptions = new ArmMigratorOptions();
                migratorOptions.setIncludeDatabaseBackup(includeDatabaseBackup);
                migratorOptions.setIncludeDtSearch(includeDtSearch);
                migratorOptions.setIncludeConceptualAnalytics(includeConceptualAnalytics);
                migratorOptions.setIncludeStructuredAnalytics(includeStructuralAnalytics);
                migratorOptions.setIncludeDataGrid(includeDataGrid);

                archive.setMigratorOptions(migratorOptions);

                //Add the files to be archived along with the behaviour to be considered if the files are missing.
                ArmFileOptions armFileOptions = new ArmFileOptions();
                armFileOptions.setIncludeLinkedFiles(includeLinkedFiles);
                armFileOptions.setIncludeRepositoryFiles(includeRepositoryFiles);
                armFileOptions.setMissingFileBehavior(missingFileBehaviour);

                // The missing-file behaviour is still sent when no files are included, but it is
                // only logged when at least one file kind is archived.
                if (includeLinkedFiles || includeRepositoryFiles) {
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.IncludingFiles"));
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmArchiveOperation.Info.MissingFileBehaviour", missingFileBehaviour));
                }

                archive.setFileOptions(armFileOptions);

                //Add the options for processing data.
                ArmProcessingOptions armProcessingOptions = new ArmProcessingOptions();
                armProcessingOptions.setIncludeProcessing(includeProcessing);
                armProcessingOptions.setIncludeProcessingFiles(includeProcessingFiles);
                armProcessingOptions.setProcessingMissingFileBehavior(missingProcessingFileBehaviour);

                archive.setProcessingOptions(armProcessingOptions);

                if (includeProcessing) {
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.IncludingProcessing"));
                }

                if(includeProcessingFiles){
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.IncludingProcessingFiles"));
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmArchiveOperation.Info.MissingProcessingFileBehaviour", missingProcessingFileBehaviour));
                }

                ArmExtendedWorkspaceDataOptions extendedWorkspaceDataOptions = new ArmExtendedWorkspaceDataOptions();
                extendedWorkspaceDataOptions.setIncludeExtendedWorkspaceData(includeExtendedWorkspaceData);
                extendedWorkspaceDataOptions.setApplicationErrorExportBehavior(missingErrorExportBehaviour);

                archive.setExtendedWorkspaceDataOptions(extendedWorkspaceDataOptions);

                if(includeExtendedWorkspaceData){
                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.IncludingExtendedWorkspace"));
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmArchiveOperation.Info.ErrorExportBehaviour", missingErrorExportBehaviour));
                }

                stageName = iu.getString("RelativityCreateArmArchiveOperation.Stage.CreatingArchive");
                percentageComplete = 0.3;

                // The returned job artifact id is the handle used for the path lookup, starting
                // the job, and every status poll below.
                Long jobArtifactId = relativityRestClient.createArmArchive(relativityWorkspaceArtifactId, archive);
                addExecutionLog(iu.getFormattedString("RelativityCreateArmArchiveOperation.Info.JobId", String.valueOf(jobArtifactId)));

                String path = relativityRestClient.getArmArchivePath(jobArtifactId);
                // The archive path is published before the job runs, so later operations can read
                // {last_arm_archive_path} even when this operation does not wait for completion.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_arm_archive_path}", path)));

                // Running the job is a separate call from creating it; without it the created job
                // would only exist on the server.
                relativityRestClient.runArmJob(jobArtifactId);

                if(waitForArchiveCompletion){

                    addExecutionLog(iu.getString("RelativityCreateArmArchiveOperation.Info.WaitingForCompletion"));

                    // The first status is read before the loop, so a job that has already
                    // completed skips polling entirely.
                    ArmJobStatus archiveStatus = relativityRestClient.getArmJobStatus(jobArtifactId);

                    // poll the job status every second until it completes
                    while(!RelativityUtils.getInstance().isArmJobCompleted(archiveStatus)){
                        // A stop request is checked once per poll, so it takes effect within about
                        // one second; the thrown exception is caught below and recorded like any
                        // other failure.
                        if (stopRequested) throw new WorkflowExecutionStopRequested();

                        if(archiveStatus.getCurrentJobStage() != null){
                            // Maps stage progress onto the remaining 70% after the 0.3 submission
                            // mark: for stage order 2 of 4 stages, 0.3 + (2 / 4) * 0.7 = 0.65.
                            percentageComplete = 0.3 + (((double)archiveStatus.getCurrentJobStage().getOrder() / (double)archiveStatus.getTotalNumberOfStages()) * 0.7);
                            stageName = archiveStatus.getCurrentJobStage().getName();
                        }
                        else {
                            // Without a current stage the progress holds at the submission mark
                            // and the job state's text is shown instead of a stage name.
                            percentageComplete = 0.3;
                            stageName = archiveStatus.getJobState().toString();
                        }

                        // The one-second sleep sets the polling interval; an interrupt here throws
                        // and ends the operation through the catch block.
                        Thread.sleep(1000);

                        archiveStatus = relativityRestClient.getArmJobStatus(jobArtifactId);
                    }


                }

                // When the operation does not wait, progress jumps straight from 0.3 to 0.99
                // before trackFinished marks the operation done.
                percentageComplete = 0.99;
                trackFinished();
            } catch(Throwable e) {
                // Catching Throwable keeps errors from escaping the thread unseen; the stored
                // exception and ERROR state are how the failure is reported.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // The thread name includes the operation name so the worker can be told apart in thread
        // dumps and logs.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Returns the raw fraction written by the worker thread; getPrintablePercentageComplete reads
     * it through getNormalizedPercentageComplete.
     */
    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Get the default printable percentage complete
        String result = "";
        double percentageComplete = -1.0;

        // The initial -1.0 is always replaced here by the normalized value.
        percentageComplete = getNormalizedPercentageComplete();

        // A NaN fraction leaves the percentage part empty, so only the stage name, if any, is
        // printed.
        if(!Double.isNaN(percentageComplete)){
            // Scales the fraction to a percent with two decimals: 0.65 prints as "65.00%".
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        // A non-empty stage name is appended after a slash, giving for example "65.00% / "
        // followed by the stage name; if the percentage was NaN the result starts with the
        // separator.
        if(stageName != null && stageName.length() > 0){
            result += " / " + stageName;
        }

        return result;
    }
}

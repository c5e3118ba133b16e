/*
 * Builds an ARM restore job from the operation's configured fields, submits it to a Relativity
 * instance over REST, starts it and, if asked, polls it until it completes. startTriggered does
 * all of this on a background thread. The thread resolves the resource pool first, then resolves
 * the SQL server, cache location, file repository, analytics servers and dtSearch location within
 * that pool, plus a matter, and writes their artifact IDs into the ArmRestore option objects.
 * While it runs, the thread updates stageName and percentageComplete, which the two progress
 * getters read. Any throwable ends the thread by recording it and setting the ERROR state; a clean
 * run ends with trackFinished.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.RelativityIdentifierType;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AssociatedResourcePoolType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmJobStatus;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmNotificationOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmAdvancedFileOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmDestinationOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmGroupMapping;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmMigratorsDestinationOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmRestore;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore.ArmUserMapping;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.List;

/**
 * Runtime side of the ARM restore operation; the configured values it reads (archive path,
 * identifiers, identifier types and flags) are inherited fields, not declared here.
 */
public class CreateArmRestoreOperationImplementation extends CreateArmRestoreOperation
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityLoadDynamicObjectsOperationImplementation.class);

    /**
     * Label of the current step, written by the worker thread and appended to the printable
     * progress; transient keeps it out of Java serialization.
     */
    private transient String stageName;
    /**
     * Progress fraction set by the worker: 0.05 while preparing, 0.30 once the job is being
     * created, between 0.30 and 1.0 while polling a running job, and 0.99 at the end.
     */
    private transient double percentageComplete;

    /**
     * Returns as soon as the worker thread is started; the outcome is reported later through
     * trackFinished, or through the exception and executionState fields, never through this call.
     */
    @Override
    protected void startTriggered() throws Exception
    {
        // The thread is kept in startTriggerThread, so code holding the operation can reach it
        // after this method returns.
        startTriggerThread = new Thread(()-> {
            // Every step below may throw; the catch at the end turns any failure, including an
            // IOException thrown on purpose for a missing resource, into an ERROR state.
            try
            {
                // Setup relativity rest client
                initializeRelativityClient(false);

                // If Relativity instance has been unlicensed, throw an exception
                assertRelativityInstanceLicensed();

                // Evaluate parameters in the configured values
                archivePath = executionContext.evalParameters(archivePath, this);
                // Each identifier field is overwritten with its evaluated form before any lookup
                // uses it, so the lookups and the log messages see substituted values, not
                // parameter tokens.
                resourcePoolIdentifier = executionContext.evalParameters(resourcePoolIdentifier, this);
                databaseServerIdentifier = executionContext.evalParameters(databaseServerIdentifier, this);
                matterIdentifier = executionContext.evalParameters(matterIdentifier, this);
                cacheLocationIdentifier = executionContext.evalParameters(cacheLocationIdentifier, this);
                fileRepositoryIdentifier = executionContext.evalParameters(fileRepositoryIdentifier, this);
                structuredAnalyticsServerIdentifier = executionContext.evalParameters(structuredAnalyticsServerIdentifier, this);
                conceptualAnalyticsServerIdentifier = executionContext.evalParameters(conceptualAnalyticsServerIdentifier, this);
                dtSearchLocationIdentifier = executionContext.evalParameters(dtSearchLocationIdentifier, this);
                existingTargetDatabase = executionContext.evalParameters(existingTargetDatabase, this);

                // Default the case or workspace name parameter when it is not set
                if(executionContext.evalParameters("{case_or_workspace_name}", this).equals("{case_or_workspace_name}")){
                    // An unchanged return from evalParameters means nothing resolved the token;
                    // the tracked static parameter makes later evaluations of it yield Admin
                    // Workspace.
                    executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter(
                            "{case_or_workspace_name}", "Admin Workspace")));
                }

                //******************************************************************************************************
                //******************* Pull in Relativity Parameters to create the ARM restore **************************
                //******************************************************************************************************
                
                Long resourcePoolArtifactId=-1L;
                // The required IDs start at -1 and are each reassigned before use, or the thread
                // throws; the optional analytics and dtSearch IDs stay null when their feature
                // flag is off, matching the null sent to the migrator options.
                Long databaseServerArtifactId=-1L;
                Long matterArtifactId=-1L;
                Long cacheLocationArtifactId=-1L;
                Long fileRepositoryArtifactId=-1L;
                Long structuredAnalyticsArtifactId=null;
                Long conceptualAnalyticsArtifactId=null;
                Long dtSearchArtifactId=null;
                String existingTargetDatabaseId = null;

                // The stage label comes from the resource bundle, and 0.05 shows the run has
                // started before any job exists.
                stageName = iu.getString("RelativityCreateArmRestoreOperation.Stage.PreparingForRestore");
                percentageComplete = 0.05;
                
                // Checked before any resource lookup, so an instance without ARM fails at once
                // with a clear message instead of at job creation.
                boolean armApplicationInstalled = relativityRestClient.instanceContainsArmApplication();
                if(!armApplicationInstalled)
                {
                    throw new IOException(iu.getString("RelativityCreateArmRestoreOperation.Exception.ArmNotInstalled"));
                }

                // The restore request is filled in step by step below and is only sent at
                // createArmRestore.
                ArmRestore restore = new ArmRestore();
                
                restore.setArchivePath(archivePath);
                addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.ArchivePath", archivePath));

                restore.setJobPriority(priority);
                addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.Priority", priority));

                restore.setUiJobActionsLocked(lockUiJobActions);
                addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.LockUi"));

                ArmNotificationOptions notificationOptions = new ArmNotificationOptions();
                notificationOptions.setNotifyJobCreator(notifyJobCreator);
                notificationOptions.setNotifyJobExecutor(notifyJobExecutor);
                restore.setNotificationOptions(notificationOptions);
                // Exactly one message is logged for the notify flags; when both are false, nothing
                // is logged.
                if(notifyJobCreator && notifyJobExecutor)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.NotifyBoth"));
                }
                else if(notifyJobCreator)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.NotifyCreator"));
                }
                else if(notifyJobExecutor)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.NotifyExecutor"));
                }
                
                ArmDestinationOptions destinationOptions = new ArmDestinationOptions();

                // Resource pools are queried across the whole instance; every later server list is
                // queried for the chosen pool, so the pool has to be resolved first.
                List<EligibleObject> eligibleResourcePools = relativityRestClient.queryResourcePools();

                EligibleObject eligibleResourcePool = null;
                // With an identifier, the pool must match it by the configured identifier type or
                // the run fails; without one, the first pool in the returned order is taken, so
                // for pools [A, B] the result is A.
                if (useResourcePoolIdentifier) {
                    eligibleResourcePool = RelativityUtils.getInstance().filterEligibleObject(resourcePoolIdentifier, resourcePoolIdentifierType, eligibleResourcePools, RelativityFieldType.RESOURCE_POOL);
                    if (eligibleResourcePool == null) {
                        throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedResourcePool", String.valueOf(resourcePoolIdentifier)));
                    }
                } else {
                    if (eligibleResourcePools != null && eligibleResourcePools.size() > 0) {
                        eligibleResourcePool = eligibleResourcePools.get(0);
                    }
                }
                // This null check can only fire in the no-identifier branch, when the pool list is
                // null or empty.
                if (eligibleResourcePool == null) {
                    throw new IOException(iu.getString("RelativityCreateArmRestoreOperation.Exception.NoResourcePoolsExist"));
                } else {
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.ResourcePool", eligibleResourcePool.getName()));
                    resourcePoolArtifactId = eligibleResourcePool.getArtifactId();
                    destinationOptions.setResourcePoolID(resourcePoolArtifactId);
                }

                // SQL servers are limited to the chosen pool's artifact ID, so a server outside
                // that pool can never be picked.
                List<EligibleObject> eligibleDatabaseServers = relativityRestClient.queryAssociatedResourcePoolObject(resourcePoolArtifactId, AssociatedResourcePoolType.SQL_SERVERS);

                EligibleObject eligibleDatabaseServer = null;
                // A database identifier is used only when a resource pool identifier is also in
                // use; otherwise the pool's first SQL server is taken even if
                // useDatabaseIdentifier is set.
                if (useResourcePoolIdentifier && useDatabaseIdentifier) {
                    eligibleDatabaseServer = RelativityUtils.getInstance().filterEligibleObject(databaseServerIdentifier, databaseServerIdentifierType, eligibleDatabaseServers, RelativityFieldType.SQL_SERVER);
                    if (eligibleDatabaseServer == null) {
                        throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedDatabaseServer", String.valueOf(databaseServerIdentifier)));
                    }
                } else {
                    if (eligibleDatabaseServers != null && eligibleDatabaseServers.size() > 0) {
                        eligibleDatabaseServer = eligibleDatabaseServers.get(0);
                    }
                }
                if (eligibleDatabaseServer == null) {
                    throw new IOException(iu.getString("RelativityCreateArmRestoreOperation.Exception.NoDatabaseServersExist"));
                } else {
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.DatabaseServer", eligibleDatabaseServer.getName()));
                    databaseServerArtifactId = eligibleDatabaseServer.getArtifactId();
                    destinationOptions.setDatabaseServerID(databaseServerArtifactId);
                }

                List<EligibleObject> eligibleCacheLocations = relativityRestClient.queryAssociatedResourcePoolObject(resourcePoolArtifactId, AssociatedResourcePoolType.CACHE_LOCATION_SERVERS);

                EligibleObject eligibleCacheLocation = null;
                // Same rule as the database server: the cache location identifier counts only with
                // a resource pool identifier, otherwise the first listed location wins.
                if (useResourcePoolIdentifier && useCacheLocationIdentifier) {
                    eligibleCacheLocation = RelativityUtils.getInstance().filterEligibleObject(cacheLocationIdentifier, cacheLocationIdentifierType, eligibleCacheLocations, RelativityFieldType.CACHE_LOCATION);
                    if (eligibleCacheLocation == null) {
                        throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedCacheLocation", String.valueOf(cacheLocationIdentifier)));
                    }
                } else {
                    if (eligibleCacheLocations != null && eligibleCacheLocations.size() > 0) {
                        eligibleCacheLocation = eligibleCacheLocations.get(0);
                    }
                }
                if (eligibleCacheLocation == null) {
                    throw new IOException(iu.getString("RelativityCreateArmRestoreOperation.Exception.NoCacheLocationsExist"));
                } else {
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.CacheLocation", eligibleCacheLocation.getName()));
                    cacheLocationArtifactId = eligibleCacheLocation.getArtifactId();
                    destinationOptions.setCacheLocationID(cacheLocationArtifactId);
                }

                List<EligibleObject> eligibleFileRepositories = relativityRestClient.queryAssociatedResourcePoolObject(resourcePoolArtifactId, AssociatedResourcePoolType.FILE_REPOSITORIES);

                EligibleObject eligibleFileRepository = null;
                // Same rule again for file repositories: an identifier counts only with a resource
                // pool identifier, otherwise the first listed repository is used.
                if (useResourcePoolIdentifier && useFileRepositoryIdentifier) {
                    eligibleFileRepository = RelativityUtils.getInstance().filterEligibleObject(fileRepositoryIdentifier, fileRepositoryIdentifierType, eligibleFileRepositories, RelativityFieldType.FILE_REPOSITORY);
                    if (eligibleFileRepository == null) {
                        throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedFileRepository", String.valueOf(fileRepositoryIdentifier)));
                    }
                } else {
                    if (eligibleFileRepositories != null && eligibleFileRepositories.size() > 0) {
                        eligibleFileRepository = eligibleFileRepositories.get(0);
                    }
                }
                if (eligibleFileRepository == null) {
                    throw new IOException(iu.getString("RelativityCreateArmRestoreOperation.Exception.NoFileRepositoriesExist"));
                } else {
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.FileRepository", eligibleFileRepository.getName()));
                    fileRepositoryArtifactId = eligibleFileRepository.getArtifactId();
                    destinationOptions.setFileRepositoryID(fileRepositoryArtifactId);
                }

                // Find the matter without a workspace. Without a configured identifier,
                // fall back to the matter artifact ID parameter.
                if (!useMatterIdentifier) {
                    // Overwrites the matter fields so the query below and the error message both
                    // use the artifact ID from the protected parameter.
                    matterIdentifierType = RelativityIdentifierType.ARTIFACT_ID;
                    matterIdentifier = executionContext.evalProtectedParameter("{relativity_matter_id}");
                }

                // Unlike the pool-scoped resources, the matter has no first-item fallback: it must
                // match the identifier or the run fails.
                List<EligibleObject> eligibleMatters = relativityRestClient.queryEligibleMattersNoWorkspace(matterIdentifierType, matterIdentifier);

                EligibleObject eligibleMatter = RelativityUtils.getInstance().filterAllEligibleObject(matterIdentifier, matterIdentifierType, eligibleMatters, RelativityFieldType.MATTER);
                if (eligibleMatter == null) {
                    throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedMatter", String.valueOf(matterIdentifier)));
                } else {
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.Matter", eligibleMatter.getName()));
                    matterArtifactId = eligibleMatter.getArtifactId();
                    destinationOptions.setMatterID(matterArtifactId);
                }

                // Set only after all five destination IDs are filled, so a failed lookup never
                // leaves a partly built destination attached to the request.
                restore.setDestinationOptions(destinationOptions);

                ArmMigratorsDestinationOptions migratorsDestinationOptions = new ArmMigratorsDestinationOptions();

                // The analytics server list is queried once, even when both analytics flags are
                // off, and shared by the structured and conceptual lookups, so the same server can
                // serve both.
                List<EligibleObject> eligibleAnalyticServers = relativityRestClient.queryAssociatedResourcePoolObject(resourcePoolArtifactId, AssociatedResourcePoolType.ANALYTICS_SERVERS);

                // Analytics servers have no first-item fallback; when the flag is on, the
                // identifier must match, and when it is off the ID is set to null.
                if (hasStructuredAnalytics) {
                    EligibleObject eligibleStructuralAnalyticsServer = RelativityUtils.getInstance().filterEligibleObject(structuredAnalyticsServerIdentifier, structuredAnalyticsServerIdentifierType, eligibleAnalyticServers, RelativityFieldType.ANALYTICS_SEVER);
                    if (eligibleStructuralAnalyticsServer == null) {
                        throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedStructuredAnalytics", String.valueOf(structuredAnalyticsServerIdentifier)));
                    } else {
                        addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.StructuredAnalytics", eligibleStructuralAnalyticsServer.getName()));
                        structuredAnalyticsArtifactId = eligibleStructuralAnalyticsServer.getArtifactId();
                        migratorsDestinationOptions.setStructuredAnalyticsServerID(structuredAnalyticsArtifactId);
                    }
                } else {
                    migratorsDestinationOptions.setStructuredAnalyticsServerID(null);
                }

                // Resolved the same way as the structured server: the identifier must match when
                // the flag is on, and null is sent when it is off.
                if(hasConceptualAnalytics)
                {
                    EligibleObject eligibleConceptualAnalyticsServer = RelativityUtils.getInstance().filterEligibleObject(conceptualAnalyticsServerIdentifier, conceptualAnalyticsServerIdentifierType, eligibleAnalyticServers, RelativityFieldType.ANALYTICS_SEVER);
                    if (eligibleConceptualAnalyticsServer == null) {
                        throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedConceptualAnalytics", String.valueOf(conceptualAnalyticsServerIdentifier)));
                    }else{
                        addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.ConceptualAnalytics", eligibleConceptualAnalyticsServer.getName()));
                        conceptualAnalyticsArtifactId = eligibleConceptualAnalyticsServer.getArtifactId();
                        migratorsDestinationOptions.setConceptualAnalyticsServerID(conceptualAnalyticsArtifactId);
                    }
                }else{
                    migratorsDestinationOptions.setConceptualAnalyticsServerID(null);
                }
                
                if(hasDtSearchLocation)
                {
                    // The dtSearch location is matched against the pool's dtSearch index share
                    // locations under the DT_INDEX field type. A null result ends the run with an error.
                    List<EligibleObject> eligibleDtSearchIndexLocations = relativityRestClient.queryAssociatedResourcePoolObject(resourcePoolArtifactId, AssociatedResourcePoolType.DT_SEARCH_INDEX_SHARE_LOCATIONS);
                    EligibleObject eligibleDtSearchLocations = RelativityUtils.getInstance().filterEligibleObject(dtSearchLocationIdentifier, dtSearchLocationIdentifierType, eligibleDtSearchIndexLocations, RelativityFieldType.DT_INDEX);
                    if(eligibleDtSearchLocations == null)
                    {
                        throw new IOException(iu.getFormattedString("RelativityCreateArmRestoreOperation.Exception.MissingDefinedDtSearch", String.valueOf(dtSearchLocationIdentifier)));
                    }
                    else
                    {
                        addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.DtSearchLocation", eligibleDtSearchLocations.getName()));
                        dtSearchArtifactId = eligibleDtSearchLocations.getArtifactId();
                        // The dtSearch list is only queried when the flag is set, unlike the
                        // analytics list above.
                        migratorsDestinationOptions.setDtSearchLocationID(dtSearchArtifactId);
                    }
                }
                else
                {
                    migratorsDestinationOptions.setDtSearchLocationID(null);
                }

                restore.setMigratorsDestinationOptions(migratorsDestinationOptions);

                ArmAdvancedFileOptions advancedFileOptions = new ArmAdvancedFileOptions();
                // The three advanced file flags are copied as configured; a log line is written
                // only for each flag that is true.
                advancedFileOptions.setReferenceFilesAsArchiveLinks(referenceFilesAsArchiveLinks);
                if(referenceFilesAsArchiveLinks)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.ReferenceFilesAsArchiveLinks"));
                }
                
                advancedFileOptions.setUpdateRepositoryFilePaths(updateRepositoryFilePaths);
                if(updateRepositoryFilePaths)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.UpdateRepositoryFilePaths"));
                }
                
                advancedFileOptions.setUpdateLinkedFilePaths(updateLinkedFilePaths);
                if(updateLinkedFilePaths)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.UpdateLinkedFilePaths"));
                }

                restore.setAdvancedFileOptions(advancedFileOptions);

                ArmUserMapping userMapping = new ArmUserMapping();
                // Explicit user mappings are always null here, so only the automatic mapping flag
                // decides how users are mapped.
                userMapping.setUserMappings(null);
                userMapping.setAutoMapUsers(autoMapUsers);
                if(autoMapUsers)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.AutoMapUsers"));
                }

                restore.setUserMapping(userMapping);

                ArmGroupMapping groupMapping = new ArmGroupMapping();
                // Group mapping follows the same rule as users: explicit mappings are null and
                // only the auto-map flag is sent.
                groupMapping.setGroupMappings(null);
                groupMapping.setAutoMapGroups(autoMapGroups);
                if(autoMapGroups)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.AutoMapGroups"));
                }

                restore.setGroupMapping(groupMapping);

                // The existing target database is sent only when the backup holds no database
                // backup; otherwise null is sent even if a value was configured.
                if(backupDoesNotContainDatabaseBackup)
                {
                    restore.setExistingTargetDatabase(existingTargetDatabase);
                    addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.ExistingTargetDatabase", existingTargetDatabase));
                }
                else
                {
                    restore.setExistingTargetDatabase(null);
                }

                //******************************************************************************************************
                //****************** Create and run the ARM restore job, optionally waiting for it *********************
                //******************************************************************************************************

                stageName = iu.getString("RelativityCreateArmRestoreOperation.Stage.CreatingRestore");
                percentageComplete = 0.30;

                // createArmRestore returns the artifact ID of the new job, and runArmJob starts
                // that job; without waitForCompletion the operation finishes right after the run
                // is requested.
                Long jobArtifactId = relativityRestClient.createArmRestore(restore);
                addExecutionLog(iu.getFormattedString("RelativityCreateArmRestoreOperation.Info.JobId", String.valueOf(jobArtifactId)));

                relativityRestClient.runArmJob(jobArtifactId);

                // Wait for completion
                if(waitForCompletion)
                {
                    addExecutionLog(iu.getString("RelativityCreateArmRestoreOperation.Info.WaitingForCompletion"));
                    // The status is fetched once before the loop and then once per pass, so a job
                    // that is already complete skips the loop body entirely.
                    ArmJobStatus restoreStatus = relativityRestClient.getArmJobStatus(jobArtifactId);
                    while(!RelativityUtils.getInstance().isArmJobCompleted(restoreStatus))
                    {
                        // If they've requested stop, throw an exception
                        if(stopRequested)
                        {
                            // The stop request is checked on each poll before sleeping, so a stop
                            // takes effect within about one second; the exception is handled by
                            // the catch below like any other failure.
                            throw new WorkflowExecutionStopRequested();
                        }

                        if(restoreStatus.getCurrentJobStage() != null)
                        {
                            // Job stages map onto the remaining 70 percent: at stage order 3 of 5
                            // it gives 0.30 + 3/5 × 0.70 = 0.72. The cast to double avoids integer
                            // division, which would give 3/5 = 0.
                            percentageComplete = 0.30 + ((double)restoreStatus.getCurrentJobStage().getOrder().intValue() / restoreStatus.getTotalNumberOfStages().intValue() * 0.70);
                            stageName = restoreStatus.getCurrentJobStage().getName();
                        }
                        else
                        {
                            // When the job reports no current stage, progress stays at the
                            // creation mark and the job state's text is shown instead.
                            percentageComplete = 0.30;
                            stageName = restoreStatus.getJobState().toString();
                        }

                        // An interrupt during this sleep throws InterruptedException, which the
                        // catch below records as an ERROR.
                        Thread.sleep(1000);

                        restoreStatus = relativityRestClient.getArmJobStatus(jobArtifactId);
                    }
                }

                // Finalize the operation
                percentageComplete = 0.99;
                // Reached only when no step threw; 0.99 is the last value the worker sets.
                trackFinished();
            }
            catch(Throwable e)
            {
                // Something went wrong with operation, set and log exception
                LOGGER.error("Operation unchecked exception", e);
                // The failure is stored in fields instead of being rethrown, because a throw would
                // only end the worker thread and the caller would never see it.
                exception = e;
                executionState = ExecutionState.ERROR;
            }

        });
        // The thread name includes the operation name, so this worker can be identified in thread
        // dumps and logs.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Returns the raw fraction written by the worker thread; the printable form below reads
        // getNormalizedPercentageComplete instead.
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        // This local shadows the field of the same name; the -1 is replaced on the next line.
        double percentageComplete=-1;
        percentageComplete = getNormalizedPercentageComplete();
        // A NaN value leaves the percentage out; a normalized value of 0.72 formats as 72.00%,
        // using the default locale's decimal separator.
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%",(percentageComplete * 100.0));
        }
        // The stage is appended after a slash, as in 72.00% / Restoring; when the value is NaN and
        // there is no stage, the result is an empty string.
        if(stageName != null && stageName.length() > 0){
            result += " / " + stageName;
        }
        return result;
    }
}

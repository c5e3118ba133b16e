package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureNuixOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParallelProcessingSettingsSource;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.AddedWorkers;
import nuix.LicenceException;
import nuix.ParallelProcessingConfigurable;
import nuix.ProcessingJob;
import nuix.profile.ProcessingProfile;

public class NuixWorkerUtils
{
	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixWorkerUtils.class);
	protected static transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Returns null when the named profile cannot be found; otherwise the profile's own settings
	 * map, which callers may modify before passing it to a processor.
	 */
	private static Map<String, Object> getProcessingProfileParallelProcessingSettings(ExecutionContext executionContext, String processingProfileName)
	{
		ProcessingProfile existingProfile = NuixUtils.getProcessingProfile(executionContext.nuixCase, executionContext.nuixUtilities, processingProfileName);
		if(existingProfile != null)
		{
			return existingProfile.getParallelProcessingSettings();
		}
		return null;
	}

	/**
	 * Returns the Configure Nuix operation nearest before (or at) the current operation in
	 * workflow order, or null when there is no execution context or workflow execution.
	 */
	private static ConfigureNuixOperation getLastRanConfigureNuixOperation(ExecutionContext executionContext, Operation currentOperation)
	{
		ConfigureNuixOperation previousConfigureNuixOperation = null;
		if(executionContext == null || executionContext.workflowExecution == null)
		{
			return previousConfigureNuixOperation;
		} else {
			for(int i = 0; i < executionContext.workflowExecution.getWorkflow().getOperations().size(); i++)
			{
				Operation operation = executionContext.workflowExecution.getWorkflow().getOperations().get(i);
				if(operation instanceof ConfigureNuixOperation)
				{
					previousConfigureNuixOperation = (ConfigureNuixOperation)operation;
				}
				// The scan stops at the current operation's position, so only Configure Nuix
				// operations at or before it count, and the last one wins. With no match the last
				// Configure Nuix in the whole workflow is returned.
				if (i == currentOperation.executionPosition) return previousConfigureNuixOperation;
			}
		}
		return previousConfigureNuixOperation;
	}

	/***
	 * When no Configure Nuix operation ran before the current operation, falls back to the "Default"
	 * processing profile and records it as the processing profile name parameter. A warning is added
	 * if the "Default" profile has no parallel processing settings.
	 * @param executionContext Workflow variables and objects, used to find the most recent Configure Nuix operation.
	 * @param currentOperation The current operation, used for logging and to track any parameters that are set
	 */
	public static void verifyWorkerSettings(ExecutionContext executionContext, Operation currentOperation)
	{
		ConfigureNuixOperation previousConfigureNuixOperation = getLastRanConfigureNuixOperation(executionContext, currentOperation);
		if (previousConfigureNuixOperation == null)
		{
			Map<String, Object> processingProfileParallelSettings = getProcessingProfileParallelProcessingSettings(executionContext, "Default");

			// Just add a note to the log
			currentOperation.addExecutionLog(iu.getString("NuixWorkerUtils.NoConfigureNuix"));
			if (processingProfileParallelSettings == null)
			{
				currentOperation.addWarning(iu.getString("NuixWorkerUtils.InvalidProcessingProfile"));
				return;
			}

			// Add the profile to the execution context
			//noinspection unchecked
			executionContext.getExecutionBuiltInParameters().put(currentOperation.trackParameter(new StaticParameter("{wfn_processing_profile_name}", "Default")));
		}
	}

	/**
	 * Builds the processor's parallel settings in order: profile settings, then workflow
	 * overrides, then defaults for a missing runLocalWorkers, then the command-line temp folder,
	 * then the job broker address. A later step overwrites the keys of an earlier one.
	 */
	public static void setWorkerSettings(ExecutionContext executionContext, Operation currentOperation, ParallelProcessingConfigurable processor, boolean logAdditionalInfo) throws Exception
	{
		ConfigureNuixOperation previousConfigureNuixOperation = getLastRanConfigureNuixOperation(executionContext, currentOperation);

		// Let's check to see if we need to apply processing profile settings. shouldApplyProcessingProfileWorkerSettings handles this logic.
		boolean applyProcessingProfileSettings = shouldApplyProcessingProfileWorkerSettings(executionContext, currentOperation, previousConfigureNuixOperation);

		String processingProfileName = "Default";
		if(applyProcessingProfileSettings)
		{
			// Use the selected processing profile if the parameter is set, otherwise the "Default" profile
			String evaluatedProcessingProfileName = executionContext.evalParameters("{wfn_processing_profile_name}", currentOperation);
			// evalParameters returns the placeholder text unchanged when the parameter is not set,
			// so equality with the placeholder means "use Default".
			if(!evaluatedProcessingProfileName.equalsIgnoreCase("{wfn_processing_profile_name}"))
			{
				processingProfileName = evaluatedProcessingProfileName;
			}
			// Apply profile settings to worker settings
			LOGGER.info("Settings worker settings from processing profile " + processingProfileName);

			if (previousConfigureNuixOperation == null)
			{
				// Just add a note to the log
				currentOperation.addExecutionLog(iu.getString("NuixWorkerUtils.NoConfigureNuix"));
			} else {
				currentOperation.addExecutionLog(iu.getFormattedString("NuixWorkerUtils.MissingWorkerBasedSettings", processingProfileName));
			}

			Map<String,Object> profileParallelSettings = getProcessingProfileParallelProcessingSettings(executionContext, processingProfileName);

			if(profileParallelSettings == null)
			{
				LOGGER.error("Failed to set parallel processing settings from processing profile " + processingProfileName + " processing profile does not exist or has null settings");
				currentOperation.addWarning(iu.getFormattedString("NuixWorkerUtils.CannotSetParallelProcessingSettingsFromProfile", processingProfileName));
			} else {
				try {
					// If the profile has at least one worker but no runLocalWorkers setting, turn local workers on explicitly
					Integer localWorkerCount = (Integer)profileParallelSettings.get("workerCount");
					// A profile with workerCount 1 or more but no runLocalWorkers key would
					// otherwise leave the local-worker flag unset; it is forced to true here.
					if (localWorkerCount != null && localWorkerCount >= 1 && !profileParallelSettings.containsKey("runLocalWorkers"))
					{
						profileParallelSettings.put("runLocalWorkers", true);
					}

					processor.setParallelProcessingSettings(profileParallelSettings);
				} catch (Throwable t) {
					LOGGER.error("Failed to apply settings from processing profile " + processingProfileName, t);
					currentOperation.addWarning(iu.getFormattedString("NuixWorkerUtils.CannotApplyParallelProcessingSettingsFromProfile", ExceptionUtils.getExceptionPrintableMessage(t)));
				}
			}
		}

		//
		//  If the workflow defines its own parallel settings (workflowParallelSettings)
		//    If workflowLocalWorkersCount == 0
		//    - Then turn local workers off and set the worker count to 1
		//    Otherwise
		//    - Then turn local workers on with the configured worker count, capped by the licence
		if(executionContext.workflowParallelSettings)
		{
			LOGGER.info("Setting workflow-defined parallel settings");

			// For most settings, we only want to change them if we actually have a value
			// for them configured, otherwise we leave the profile's settings as is
			Map<String,Object> parallelSettings = processor.getParallelProcessingSettings();

			// A count of 0 still sets workerCount to 1 along with runLocalWorkers false.
			if(executionContext.workflowLocalWorkersCount == 0)
			{
				LOGGER.info("Setting runLocalWorkers to false");

				// No local workers, only remote workers are used
				parallelSettings.put("runLocalWorkers",false);
				// Add to the Operation's Warning array so that we can console log the warning if desired.
				if (logAdditionalInfo)
				{
					currentOperation.addWarning(iu.getString("NuixWorkerUtils.OperationMustUseAtLeastLocalWorker"));
				}
				// The worker count must still be at least 1
				parallelSettings.put("workerCount" , 1);
			}
			else
			{
				LOGGER.info("Setting runLocalWorkers to true");
				parallelSettings.put("runLocalWorkers",true);
				// Never request more workers than the licence allows
				parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
			}

			try {
				// Always create the worker temp directory
				Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
			} catch (Throwable t){
				// A temp folder that cannot be created aborts the operation instead of adding a
				// warning.
				throw new Exception(iu.getString("NuixWorkerUtils.InvalidWorkerTempFolder"), t);
			}

			parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
			parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);

			// If we are using remote workers
			if (executionContext.workflowBrokerWorkersCount > 0)
			{
				parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
			}
			try
			{
				processor.setParallelProcessingSettings(parallelSettings);
			}
			catch (Throwable t)
			{
				throw new Exception(iu.getString("NuixWorkerUtils.CannotSetParallelProcessingSettings"), t);
			}
		} else {
			// The workflow does not define its own parallel settings.
			if(Objects.equals(processor.getParallelProcessingSettings().get("runLocalWorkers"), false))
			{
				if(logAdditionalInfo)
				{
					currentOperation.addWarning(iu.getString("NuixWorkerUtils.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
				}
				// A profile without local workers switches on workflow parallel settings with 2
				// requested broker workers, which addRemoteWorkers then uses.
				executionContext.workflowBrokerWorkersCount = 2;
				executionContext.workflowParallelSettings = true;
			}
		}

		Boolean runLocalWorkers = (Boolean)processor.getParallelProcessingSettings().get("runLocalWorkers");
		// When no step set the flag, local workers default to on with the full licensed worker
		// count.
		if(runLocalWorkers == null)
		{
			processor.getParallelProcessingSettings().put("runLocalWorkers", true);
			processor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
			runLocalWorkers = true;
		}
		if(runLocalWorkers)
		{
			Integer configurationWorkerCount = (Integer)processor.getParallelProcessingSettings().get("workerCount");
			if (configurationWorkerCount != null)
			{
				if(logAdditionalInfo)
				{
					// The logged count is capped by the licence even when the stored workerCount
					// is higher.
					currentOperation.addExecutionLog(iu.getFormattedString("NuixWorkerUtils.LocalWorkers",
							Integer.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount))
					);
				}
			}

			// After doing checks for configuration and remote workers, use the configured worker temp path if applicable
			Object workerTemp = processor.getParallelProcessingSettings().get("workerTemp");
			String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
			// The nuix.worker.tmpdir system property always overrides any temp folder from the
			// profile or workflow.
			if(commandLineWorkerTemp != null)
			{
				LOGGER.warn("Setting worker temp from command line");
				processor.getParallelProcessingSettings().put("workerTemp", commandLineWorkerTemp);
				workerTemp = commandLineWorkerTemp;
			}
			if(workerTemp != null)
			{
				currentOperation.addExecutionLog(iu.getFormattedString("NuixWorkerUtils.WorkerTemp", workerTemp));
			}
			else
			{
				currentOperation.addExecutionLog(iu.getString("NuixWorkerUtils.InvalidWorkerTempFolder"));
			}
		}

		// Apply the job's remote broker address, if one is set
		if(executionContext.jobBrokerIp != null)
		{
			if(logAdditionalInfo)
			{
				currentOperation.addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
			}
			// Applied after all other steps, so the job broker address replaces any workflow
			// broker address.
			processor.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
		}
	}

	public static Integer getProcessorWorkerMemory(ParallelProcessingConfigurable processor){
		Integer memorySettings = null;
		try{
			memorySettings = Integer.parseInt(String.valueOf(processor.getParallelProcessingSettings().get("workerMemory")));
		}
		catch(Exception ex){
			LOGGER.warn("Unable to get memory settings from processor",ex);
		}
		return memorySettings;
	}

	/**
	 * Keeps requesting the outstanding remote workers until all are added, the job finishes, or a
	 * stop is requested; fulfilledWorkerCount accumulates every worker added.
	 */
	public static void addRemoteWorkers(ExecutionContext executionContext, Operation operation, ProcessingJob processor, AtomicInteger fulfilledWorkerCount) throws Exception
	{
		int workersPendingCount = executionContext.workflowBrokerWorkersCount;
		// Used to throw warning when we are unable to fulfill requested workers for whatever reason
		int failedAttemptsToAddWorkers = 0;
		if(executionContext.jobBrokerIp != null && executionContext.workflowBrokerWorkersCount > 0)
		{
			while(workersPendingCount > 0 && processor != null && !processor.hasFinished() && !operation.getStopRequested())
			{
				try {
					if(Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
					}
					AddedWorkers addedWorkers = processor.addWorkers(workersPendingCount);
					InetAddress addedWorkersAddress = addedWorkers.getAddress();
					int addedWorkersCount = addedWorkers.getCount();

					fulfilledWorkerCount.addAndGet(addedWorkersCount);

					if(addedWorkersCount > 0) {
						if (addedWorkersAddress != null) {
							operation.addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
						}
						resetCurrentWorkerDelay(operation);
						workersPendingCount -= addedWorkers.getCount();
					} else {
						failedAttemptsToAddWorkers++;
						// If we are unable to add workers after a number of attempts, then issue a warning to the user
						if(failedAttemptsToAddWorkers == 10){
							// Example: 5 requested and 3 still pending gives "only 2".
							int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
							String countAvailableRendering;
							if(countAvailable == 0){
								countAvailableRendering = "none";
							} else if (countAvailable == 1){
								countAvailableRendering = "only 1";
							} else {
								countAvailableRendering = "only "+countAvailable;
							}

							LOGGER.warn(iu.getFormattedString("ExportItemsOperation.Warning.AttemptedToStartInitially",executionContext.workflowBrokerWorkersCount,countAvailableRendering));
						}

						increaseCurrentWorkerDelay(operation);
					}
					LOGGER.info(workersPendingCount + " remote workers remain to be added");
				} catch(LicenceException licenceEx) {
					// License worker count exceeded, so we just want to wait till later
					increaseCurrentWorkerDelay(operation);
					// A licence limit is treated as temporary: back off and retry.
					Thread.sleep(operation.currentRemoteWorkerDelay);
				} catch(InterruptedException interruptEx){
					LOGGER.info("Interrupted ",interruptEx);
					throw interruptEx;
				} catch(Exception ex) {
					// If not caused by interruption, log and then pause for remote worker delay before trying again
					if (!ExceptionUtils.isCausedByInterrupt(ex)) {
						LOGGER.warn("Cannot add remote workers", ex);
						increaseCurrentWorkerDelay(operation);
						Thread.sleep(operation.currentRemoteWorkerDelay);
					}
				}
			}
		}
	}

	private static void increaseCurrentWorkerDelay(Operation operation){
		long previousRemoteWorkerDelay = operation.currentRemoteWorkerDelay;
		// The delay doubles each time up to a 10000 ms ceiling, e.g. 5000 then 10000 then 10000. A
		// delay of 0 stays 0.
		operation.currentRemoteWorkerDelay = Math.min(operation.currentRemoteWorkerDelay * 2,10000);
		if(previousRemoteWorkerDelay != operation.currentRemoteWorkerDelay){
			LOGGER.info("Increasing remote worker delay to "+operation.currentRemoteWorkerDelay);
		}
	}
	private static void resetCurrentWorkerDelay(Operation operation){
		LOGGER.info("Resetting remote worker delay");
		// Any successful addition returns the delay to 5000 ms.
		operation.currentRemoteWorkerDelay = 5000;
	}

	/**
	 * Profile worker settings are applied when no Configure Nuix operation ran. After one ran,
	 * they are applied only when it took its settings from a profile, the configuration-profile
	 * parameter is not "true", and neither local worker count nor memory parses to a number.
	 */
	private static boolean shouldApplyProcessingProfileWorkerSettings(ExecutionContext executionContext, Operation currentOperation, ConfigureNuixOperation previousConfigureNuixOperation) throws ParameterException {
		// Check the previous Configure Nuix operation settings and the parameters:
		//	   - '{wfn_use_configuration_profile}'  => configurationProfileSet
		// 	   - '{local_worker_count}'
		//	   - '{local_worker_memory}'
		if(previousConfigureNuixOperation != null)
		{
			boolean configurationProfileSet = executionContext.evalParameters("{wfn_use_configuration_profile}", currentOperation).equalsIgnoreCase("true");
			boolean profileWorkerConfigurationSource = previousConfigureNuixOperation.parallelProcessingSettingsSource == ParallelProcessingSettingsSource.PROFILE;

			// -1 marks "not set"; an unset or non-numeric parameter leaves it at -1 because the
			// exception is swallowed.
			int localWorkerCount = -1;
			// Get local worker count from the workflow variable local_worker_count
			try
			{
				String localWorkerCountString = executionContext.evalParameters("{local_worker_count}", currentOperation);
				localWorkerCount = Integer.parseInt(localWorkerCountString);
			} catch (Exception e) { /* The parameter may not exist */ }

			int localWorkerMemory = -1;
			// Get local worker memory from the workflow variable local_worker_memory
			try
			{
				String localWorkerMemoryString = executionContext.evalParameters("{local_worker_memory}", currentOperation);
				localWorkerMemory = Integer.parseInt(localWorkerMemoryString);
			} catch (Exception e) { /* The parameter may not exist */ }

			return !(configurationProfileSet) && profileWorkerConfigurationSource && (localWorkerCount == -1 && localWorkerMemory == -1);
		} else {
			// Run set settings based on profile.
			return true;
		}
	}
}

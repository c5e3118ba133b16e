/*
 * Base class for one workflow step: it carries the serialized user options and keeps the transient
 * run state, progress, warnings and logs that the workflow execution reads. A run goes
 * beforeStart, then start, which checks for an open case and the execution mode, marks the step
 * RUNNING, schedules a fixed-rate timer whose callback is call(), and invokes the startTriggered
 * hook; work launched through runStartTriggeredThread ends in trackFinished. call() polls
 * updateState, counts its failures and cancels the timer once executionState is terminal, while
 * pause, resume, stop, skip and abort change that same state. Warnings, execution logs and
 * completion reach the registered OperationListeners, and reflection over public fields drives the
 * options text, the utilization settings and the overwriting of fields from session parameters.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.reflect.TypeToken;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExecutionParameter;
import com.ralravia.automate.utils.general.ExecutionParameters;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.OperationMimeTypeStats;
import com.ralravia.automate.utils.general.ReflectionUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.TimerTask;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.logging.CircularBufferLog;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.ui.IconType;
import com.ralravia.automate.utils.ui.Icons;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.OperationSetting;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.LogLevel;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.execution.workflow.UserCancelledException;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.ObjectMapperProvider;
import com.ralravia.automate.workflow.core.utils.general.OperationRunnable;
import com.ralravia.automate.workflow.core.utils.general.OperationWarning;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

/**
 * This abstract class defines the necessary properties and methods that every operation should have.
 *
 */
public abstract class Operation implements TimerTask.Callback, Serializable {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(Operation.class);

	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Used as both the initial delay and the repeat period, in milliseconds, of the timer
	 * scheduled in start.
	 */
	private final transient int TIMER_PERIOD_MS = 100;
	/**
	 * Upper bound on the length of the string getOptionsPrintableText returns, the three-character
	 * ellipsis included.
	 */
	private final transient int MAX_OPTIONS_LENGTH = 256;
	/**
	 * Used by trackParameter while maxDisplayParameterLength is still 0, unless the system
	 * property read there parses as an int.
	 */
	private final transient int DEFAULT_MAX_DISPLAY_PARAMETER_LENGTH = 1000;
	private transient int maxDisplayParameterLength;

	/**
	 * Bounds, in milliseconds, for currentRemoteWorkerDelay: increaseCurrentWorkerDelay doubles
	 * within them and resetCurrentWorkerDelay returns to the minimum.
	 */
	public static final long MIN_ADD_WORKER_DELAY = 5000L;
	public static final long MAX_ADD_WORKER_DELAY = 10000L;
	public transient long currentRemoteWorkerDelay = MIN_ADD_WORKER_DELAY;

	/**
	 * Doubles the delay up to the cap: 5000 becomes 10000, and further calls stay at 10000 and log
	 * nothing because the value no longer changes.
	 */
	protected void increaseCurrentWorkerDelay() {
		long previousRemoteWorkerDelay = currentRemoteWorkerDelay;
		currentRemoteWorkerDelay = Math.min(currentRemoteWorkerDelay * 2L, MAX_ADD_WORKER_DELAY);

		if (previousRemoteWorkerDelay != currentRemoteWorkerDelay) {
			LOGGER.info("Increasing remote worker delay to " + currentRemoteWorkerDelay);
		}
	}

	protected void resetCurrentWorkerDelay() {
		LOGGER.info("Resetting remote worker delay");
		currentRemoteWorkerDelay = MIN_ADD_WORKER_DELAY;
	}

	/**
	 * getOptionsText renders disabled, skippable, softFail and suppressWarnings itself, so the
	 * marker keeps them, and notes, out of the reflected list in getOptionsPrintableText.
	 */
	@ExcludeFromPrintableOptions
	public String notes = "";
	@ExcludeFromPrintableOptions
	public boolean disabled;
	/**
	 * Boxed so it can be null; every read in this class goes through Boolean.TRUE.equals, so null
	 * behaves as false, and the same holds for suppressWarnings below.
	 */
	@ExcludeFromPrintableOptions
	public Boolean softFail;
	@ExcludeFromPrintableOptions
	public Boolean suppressWarnings;
	@ExcludeFromPrintableOptions
	public boolean skippable;
	/**
	 * Gate for overwriteOperationFields; while false no field changes from session parameters, and
	 * the field is on the blacklist so a parameter cannot switch it itself.
	 */
	public boolean enableFieldOverwrite;
	/**
	 * normalize clamps this to 0.01..9999 and rounds it to two decimals.
	 */
	public double progressWeight = 1.0;
	/**
	 * Both positions are set by beforeStart; workflowPosition names the timer thread in call and
	 * seeds the stats index, executionPosition forms the utilization operation id and appears in
	 * the cleared-warnings log.
	 */
	public transient int workflowPosition;
	public transient int executionPosition;
	/**
	 * finishedRunning treats ERROR, SOFT_ERROR, FINISHED and STOPPED as terminal, and call cancels
	 * the timer in ERROR, FINISHED and STOPPED.
	 */
	public transient ExecutionState executionState = ExecutionState.NOT_STARTED;

	public transient boolean modifiedSinceWorkflowSaved = false;

	/**
	 * startDateTime is set only by beforeStart for enabled operations, and getEta returns null
	 * while it is null; once finishedDateTime is set, getEta returns it as the ETA.
	 */
	public transient DateTime startDateTime = null;
	public transient DateTime finishedDateTime = null;
	protected transient String caseId = null;
	protected transient JFrame executionUiFrame;
	/**
	 * Either flag makes trackFinished record STOPPED instead of FINISHED.
	 */
	protected transient boolean stopRequested = false;
	protected transient boolean skipRequested = false;
	protected transient boolean requiresCase = true;
	/**
	 * Set by runStartTriggeredThread; abort interrupts this thread.
	 */
	protected transient Thread startTriggerThread;
	/**
	 * Holds the Throwable that moved the operation to ERROR from start, call,
	 * countUpdateStateError or the start-trigger thread.
	 */
	protected transient Throwable exception;
	transient ExecutionContext executionContext;
	/**
	 * Receives logging and finished events; start also copies these listeners onto the temporary
	 * use-case operation it may create.
	 */
	private transient List<OperationListener> operationListeners = new ArrayList<>();

	/**
	 * Becomes true only when start moves an enabled NOT_STARTED operation to RUNNING; skip, stop
	 * and resume branch on it.
	 */
	private transient boolean wasStartTriggered = false;
	/**
	 * The task and timer are created together in start and cancelled together in call once the
	 * state is terminal.
	 */
	private transient TimerTask timerTask;
	private transient Timer operationExecutionTimer;
	/**
	 * warningMessages keeps persistent warnings in insertion order; uniqueWarningMessages is
	 * filled by setInitialWarnings and consulted by addWarning to mark a message as repeated;
	 * transientWarningMessages holds warnings that can later be resolved and removed, such as the
	 * disk space warning.
	 */
	private transient List<String> warningMessages;
	private transient Set<String> uniqueWarningMessages;
	private transient Set<String> transientWarningMessages = new LinkedHashSet<>();

	private transient String errorMessage;
	/**
	 * Highest progress returned so far, so getNormalizedPercentageComplete cannot report a lower
	 * value; start resets it to 0.
	 */
	private transient double previousPercentageComplete = 0.0d;
	private transient String originalState;

	/**
	 * Stores the historical progress for calculating ETAs
	 */
	private transient List<OperationProgress> historicalProgress = null;

	/**
	 * Lower and upper bounds, in seconds, for the moving-average window in getEta; 43200 seconds
	 * is 12 hours.
	 */
	private transient int minEtaSeconds = 60;
	private transient int maxEtaSeconds = 43200;

	/**
	 * Wall-clock milliseconds at which call first saw the licence exception; the grace period is
	 * measured from here.
	 */
	private transient long licenceInvalidStartTime;

	/**
	 * Consecutive failing updateState runs; a successful run in call resets it, and the 121st
	 * failure in a row moves the operation to ERROR.
	 */
	private transient long updateStateErrorCount = 0;

	private transient long updateStateAllowedErrorCount = 120;

	/**
	 * Holds a running log of operation status and progress
	 */
	private transient CircularBufferLog runningLog = new CircularBufferLog();
	/**
	 * Accumulates the item and volume figures fed by the track methods below;
	 * getPrintableProcessingSpeed and getAuditedSize read it.
	 */
	private transient OperationMimeTypeStats operationMimeTypeStats = new OperationMimeTypeStats();
	/**
	 * Collects every Parameter passed through trackParameter.
	 */
	private transient ExecutionParameters executionParameters = new ExecutionParameters();
	protected static final String OPERATION_PAUSED_MESSAGE = "temporarily halted due to insufficient free disk space.";

	/**
	 * getModifiesNuixCase returns true only when both this flag and requiresCase are true.
	 */
	protected transient boolean modifiesNuixCase = true;

	public String getOriginalState() {
		return originalState;
	}

	public void setOriginalState(String originalState) {
		this.originalState = originalState;
	}

	public boolean getRequiresCase() {
		return requiresCase;
	}

	public boolean getSkipRequested() {
		return skipRequested;
	}

	public void addOperationListener(OperationListener operationListener) {
		operationListeners.add(operationListener);
	}

	/**
	 * List.remove drops only the first equal entry, so a listener added twice stays registered
	 * once.
	 */
	public void removeOperationListener(OperationListener operationListener) {
		operationListeners.remove(operationListener);
	}

	/**
	 * Builds one event per message and hands it, with the message and level, to each listener in
	 * registration order.
	 */
	private void fireWorkflowExecutionLogging(String message, LogLevel logLevel) {
		OperationEvent operationEvent = new OperationEvent(this);

		for (OperationListener operationListener : operationListeners) {
			operationListener.operationExecutionLogging(operationEvent, message, logLevel);
		}
	}

	/**
	 * Listeners get no event object here; the only caller is trackFinished.
	 */
	private void fireExecutionFinished() {
		for (OperationListener operationListener : operationListeners) {
			operationListener.executionFinished();
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		setErrorMessage(errorMessage, false);
	}

	/**
	 * The message is always stored. A hard error sets ERROR; a soft error sets SOFT_ERROR unless
	 * warnings are suppressed, in which case the state is left as it is and only an existing error
	 * state leads to trackFinished.
	 */
	public void setErrorMessage(String errorMessage, boolean softError) {
		this.errorMessage = errorMessage;

		if (softError) {
			if (!areWarningsSuppressed()) {
				executionState = ExecutionState.SOFT_ERROR;
			}
			else {
				// If we already have an error state, call trackFinished
				if (executionState == ExecutionState.ERROR || executionState == ExecutionState.SOFT_ERROR) {
					trackFinished();
				}
			}
		} else {
			executionState = ExecutionState.ERROR;
			this.errorMessage = errorMessage;
		}

	}

	@JsonIgnore
	public void setExecutionUiFrame(JFrame executionUiFrame) {
		this.executionUiFrame = executionUiFrame;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * Derives the needed mode from getRequiredFeatures, the workstation feature taking precedence,
	 * but throws only when the workflow runs AUTOMATE_NATIVE and either NUIX feature is present;
	 * the derived mode appears only in the message. Example: the default feature set {NUIX} under
	 * AUTOMATE_NATIVE throws, naming AUTOMATE_NUIX. start calls this after setting RUNNING, so the
	 * exception is caught there and becomes ERROR.
	 */
	private void checkExecutionMode() {
		Set<Feature> features = getRequiredFeatures();
		ExecutionMode executionMode = executionContext.workflowExecution.getWorkflow()
				.getExecutionMode();
		ExecutionMode requiredExecutionMode;

		if (features.contains(Feature.NUIX_WORKSTATION)) {
			requiredExecutionMode = ExecutionMode.WORKFLOW_NUIX;
		} else if (features.contains(Feature.NUIX)) {
			requiredExecutionMode = ExecutionMode.AUTOMATE_NUIX;
		} else {
			requiredExecutionMode = ExecutionMode.AUTOMATE_NATIVE;
		}

		if (executionMode == ExecutionMode.AUTOMATE_NATIVE &&
			(features.contains(Feature.NUIX_WORKSTATION) || features.contains(Feature.NUIX))) {
			throw new IllegalStateException(
				iu.getFormattedString("WorkflowExecution.Error.InvalidExecutionMode",
									  getOperationName(), requiredExecutionMode));
		}
	}

	/**
	 * Hook invoked by start once the operation is RUNNING and the timer is scheduled; anything it
	 * throws is caught by start and turns the state to ERROR.
	 */
	protected void startTriggered() throws Exception {

	}

	/**
	 * Called by resume only after a real start; the base does nothing.
	 */
	protected void resumeTriggered() {

	}

	protected void pauseTriggered() {

	}

	/**
	 * Called by skip and stop right after they set STOPPING; the base does nothing.
	 */
	protected void stopTriggered() {

	}

	public void cleanUp() {
		LOGGER.info("Cleaning up");
	}

	/**
	 * Before a real start only a log line is written and the state is untouched. After it, only a
	 * RUNNING operation reacts: it moves to STOPPING with skipRequested set, which trackFinished
	 * later records as STOPPED.
	 */
	public void skip() {
		if (!wasStartTriggered) {
			LOGGER.info("Request to skip operation [" + this.toString() + "] before starting");
		} else {
			LOGGER.info("Request to stop operation [" + this.toString() + "]");
			if (executionState == ExecutionState.RUNNING) {
				addExecutionLog(iu.getString("Operation.Log.Skip"));
				skipRequested = true;
				executionState = ExecutionState.STOPPING;
				stopTriggered();
			}
		}
	}

	/**
	 * Interrupts the start-trigger thread every 100 ms until it dies or about 5 seconds have
	 * passed, then returns whether or not the thread stopped; an interruption of the calling
	 * thread while sleeping is only logged and the loop continues.
	 */
	public void abort() {
		int timeoutIncrement = 100;
		LOGGER.error("Aborting Thread");
		for (int timeout = 0; timeout < 5000 && startTriggerThread != null &&
			startTriggerThread.isAlive(); timeout += timeoutIncrement) {
			startTriggerThread.interrupt();
			try {
				Thread.sleep(timeoutIncrement);
			} catch (InterruptedException e) {
				LOGGER.error("Cannot sleep waiting for the start thread to interrupt", e);
			}
		}
	}

	public boolean getEncounteredWarnings() {

		// If we have warnings collection and actual items then we have warnings

		if ( warningMessages != null && warningMessages.size() > 0) {
			return true;
		}

		if (transientWarningMessages != null && transientWarningMessages.size() > 0 ) {
			return true;
		}

		return false;

	}

	/**
	 * Needs both SOFT_ERROR and a non-blank message; getEncounteredError looks only at the
	 * message, so it is also true for soft errors.
	 */
	public boolean getEncounteredSoftError() {
		return  executionState == ExecutionState.SOFT_ERROR
				&& errorMessage != null && errorMessage.trim().length() > 0;
	}

	public boolean getEncounteredError() {
		return errorMessage != null && errorMessage.trim().length() > 0;
	}

	/**
	 * Both collections receive the messages, and since addWarning checks uniqueWarningMessages, a
	 * later addWarning with one of these texts is handled as a repeat.
	 */
	public void setInitialWarnings(Collection<String> initialMessages) {

		if (warningMessages == null) {
			warningMessages = new ArrayList<>();
		}

		if (uniqueWarningMessages == null) {
			uniqueWarningMessages = new HashSet<>();
		}

		warningMessages.addAll(initialMessages);
		uniqueWarningMessages.addAll(initialMessages);

	}

	/**
	 * Transient warnings come first, then persistent ones; the LinkedHashSet drops duplicates
	 * while keeping that order.
	 */
	public LinkedHashSet<String> getWarningMessages() {
		LinkedHashSet<String> allWarningMessages = new LinkedHashSet<>();

		if (transientWarningMessages != null) {
			allWarningMessages.addAll(transientWarningMessages);
		}

		if (warningMessages != null) {
			allWarningMessages.addAll(warningMessages);
		}

		return allWarningMessages;
	}

	/**
	 * The log entry is sent before clearing; uniqueWarningMessages is kept, so texts from
	 * setInitialWarnings still count as repeats afterwards.
	 */
	public void clearWarningMessages() {
		addExecutionLog(iu.getFormattedString("WorkflowExecution.ClearedWarningMessages",
											  (executionPosition), getOperationName()));
		transientWarningMessages.clear();
		if (warningMessages != null) {
			warningMessages.clear();
		}
	}

	/**
	 * Chooses STOPPED when a stop or skip was requested, otherwise FINISHED, then runs call() once
	 * so the timer is cancelled and updateState runs a last time before listeners hear
	 * executionFinished.
	 */
	protected void trackFinished() {
		if (skipRequested || stopRequested) {
			trackStopped();
		} else {
			executionState = ExecutionState.FINISHED;
		}
		call();
		fireExecutionFinished();
	}

	/**
	 * The warning and finished time are recorded only on the first move to STOPPED, so repeated
	 * stop calls neither add duplicate warnings nor shift finishedDateTime.
	 */
	public void trackStopped() {
		if (executionState != ExecutionState.STOPPED) {
			executionState = ExecutionState.STOPPED;
			addWarning(iu.getFormattedString("Operation.Warning.ExecutionStopped",
											 FormattingUtils.dateTimeToLocalString(DateTime.now(
												 DateTimeZone.UTC))));
			setFinishedDateTime();
		}

		executionState = ExecutionState.STOPPED;
	}

	/**
	 * Starts from the suppressWarnings field and lets a parameter named suppress_warnings_ plus
	 * the operation name override it. evalParameters returning the name unchanged means the
	 * parameter is not defined and the field value stands; any other text goes through
	 * Boolean.parseBoolean, so anything but true, in any case, gives false. Evaluation errors are
	 * logged at debug level and keep the field value.
	 */
	public boolean areWarningsSuppressed() {
		boolean suppressWarnings = Boolean.TRUE.equals(this.suppressWarnings);

		try {
			String suppressWarningsParameterName = FormattingUtils.normalizeParameterName(
				"{suppress_warnings_" + getOperationName() + "}");
			String suppressWarningsParameterValue = executionContext.evalParameters(
				suppressWarningsParameterName, this);

			if (!suppressWarningsParameterValue.equals(suppressWarningsParameterName)) {
				suppressWarnings = Boolean.parseBoolean(suppressWarningsParameterValue);
			}
		} catch (ParameterException e) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Error evaluating operation suppress warning parameter", e);
		}

		return suppressWarnings;
	}


	/**
	 * A repeated message is only logged. A new one is logged, then either written to the execution
	 * log when warnings are suppressed, or added once to warningMessages and sent to listeners at
	 * WARNING level.
	 */
	public void addWarning(String message) {

		boolean repeatedWarning = false;
		if (uniqueWarningMessages == null) {
			uniqueWarningMessages = new HashSet<>();
		}

		// Check if we already have seen this warning
		// that way we can exclude it or
		// skip it entirely
		if (uniqueWarningMessages.contains(message)) {
			repeatedWarning = true;
		}

		try {
			// Create an exception for logging stacktrace
			throw new OperationWarning(message);
		} catch (OperationWarning e) {
			if (repeatedWarning) {
				LOGGER.warn("Repeated Operation " + this.getOperationName() + " warning", e);
			} else {
				LOGGER.warn("Operation " + this.getOperationName() + " warning", e);
			}
		}

		// If the warning message is not considered repeated
		// execute the following logic paths
		if (repeatedWarning == false) {

			if (areWarningsSuppressed()) {
				addExecutionLog("Suppressed warning: " + message);
			} else {
				if (warningMessages == null) {
					warningMessages = new ArrayList<>();
				}

				if (!warningMessages.contains(message)) {
					warningMessages.add(message);
				}

				fireWorkflowExecutionLogging(message, LogLevel.WARNING);
			}

		}

	}

	/**
	 * Compares free space on the file store holding location with sizeNeeded and raises or
	 * resolves one transient warning. It keeps the text it raised, so the resolve call removes
	 * exactly that text even if the sizes in a new message would differ, and only one warning is
	 * raised per low-space episode.
	 */
	protected class CheckUsableSpaceTask implements Runnable {
		private final Path location;
		/**
		 * Held in an AtomicLong and exposed by getSizeNeeded, so the threshold can change after
		 * construction and each run reads the current value.
		 */
		private final AtomicLong sizeNeeded;
		/**
		 * Non-null exactly while this task's low-space warning is active.
		 */
		private String warningMessage;

		public CheckUsableSpaceTask(Path location) {
			this(location, null);
		}

		/**
		 * A null sizeNeeded takes the threshold in bytes from a system property, or 5 GiB when it
		 * is unset, blank or not a long; the cast applies to 5 before multiplying, so 5 * 1024 *
		 * 1024 * 1024 = 5,368,709,120 is computed in long rather than overflowing int.
		 */
		public CheckUsableSpaceTask(Path location, Long sizeNeeded) {
			this.location = location;

			if (sizeNeeded == null) {
				String defaultUsableSpaceThreshold = System.getProperty(
					"automate.defaultUsableSpaceThreshold");

				// Default: 5GB
				long defaultUsableSpace = (long) 5 * 1024 * 1024 * 1024;

				try {
					if (defaultUsableSpaceThreshold != null && !defaultUsableSpaceThreshold.trim()
						.isEmpty()) {
						defaultUsableSpace = Long.parseLong(defaultUsableSpaceThreshold);
					}
				} catch (NumberFormatException e) {
					// The parse threw before assigning, so the 5 GiB default is still in place.
					LOGGER.error("Error parsing automate.defaultUsableSpaceThreshold value of " +
								 defaultUsableSpaceThreshold + ", falling back to default value of " +
								 defaultUsableSpace);
				}

				LOGGER.info("Using default usable space of " + defaultUsableSpace);

				this.sizeNeeded = new AtomicLong(defaultUsableSpace);
			} else {
				this.sizeNeeded = new AtomicLong(sizeNeeded);
			}
		}

		/**
		 * An IOException from locating the store or reading its space is logged and leaves the
		 * warning state untouched.
		 */
		public void run() {
			FileStore fileStore = null;

			try {
				fileStore = Files.getFileStore(this.location);

				long usableSpace = fileStore.getUsableSpace();
				long sizeNeededLong = this.sizeNeeded.get();

				// Low means usable space at or below the threshold: 4 GiB usable against 5 GiB
				// needed raises the warning, and a later run seeing 6 GiB resolves it.
				if (usableSpace <= sizeNeededLong) {
					if (warningMessage == null) {
						warningMessage = iu.getFormattedString(
							"Operation.Warning.NotEnoughDiskSpace",
							FormattingUtils.sizeToDisplaySize(sizeNeededLong),
							FormattingUtils.sizeToDisplaySize(usableSpace));

						addTransientWarning(warningMessage, false);
					}
				} else if (warningMessage != null) {
					addTransientWarning(warningMessage, true);
					warningMessage = null;
				}
			} catch (IOException e) {
				LOGGER.error("Error computing disk usable space", e);
			}
		}

		public AtomicLong getSizeNeeded() {
			return sizeNeeded;
		}
	}

	/**
	 * Resolving removes the text and notifies listeners only when it was present. Triggering
	 * stores and announces it once; when warnings are suppressed it goes to the execution log and
	 * is not stored, so a later resolve for it does nothing.
	 */
	public void addTransientWarning(String message, boolean resolved) {

		// Create an exception for logging stacktrace
		try {
			throw new OperationWarning(message);
		} catch (OperationWarning e) {
			LOGGER.warn("Operation " + getOperationName() + " transient warning " +
						(resolved ? "resolved" : "triggered"), e);

			if (resolved) {
				if (transientWarningMessages.contains(message)) {
					transientWarningMessages.remove(message);
					fireWorkflowExecutionLogging(message, LogLevel.TRANSIENT_WARNING_RESOLVED);
				}
			} else {
				if (areWarningsSuppressed()) {
					addExecutionLog("Suppressed warning: " + message);
				} else {
					if (transientWarningMessages == null) {
						transientWarningMessages = new LinkedHashSet<>();
					}

					if (!transientWarningMessages.contains(message)) {
						transientWarningMessages.add(message);
						fireWorkflowExecutionLogging(message,
													 LogLevel.TRANSIENT_WARNING_TRIGGERED);
					}
				}
			}
		}

	}

	public void addExecutionLog(String message) {
		fireWorkflowExecutionLogging(message, LogLevel.EXECUTION);
	}

	public long getItemsProcessed() {
		return 0;
	}

	/**
	 * Turns getPercentageComplete into a non-decreasing value: FINISHED gives 1.0; otherwise the
	 * raw value is floored at 0.0001 once the state is past PENDING and NOT_STARTED, capped at
	 * 0.9999 and never below the previous result. Example: previous 0.42 and raw 0.40 give 0.42;
	 * raw 1.0 while RUNNING gives 0.9999; raw 0 while NOT_STARTED gives 0 and leaves the stored
	 * value alone.
	 */
	public double getNormalizedPercentageComplete() {
		if (executionState == ExecutionState.FINISHED) {
			previousPercentageComplete = 1.0d;
			return previousPercentageComplete;
		}

		double currentPercentageComplete = 0.0d;
		try {
			currentPercentageComplete = getPercentageComplete();
		} catch (Throwable e) {
			// The licence exception, recognised by class name, returns the last value without
			// logging; other failures are logged only while RUNNING and continue with 0.
			if (e.getClass().getName().equals("nuix.LicenceException")) {
				return previousPercentageComplete;
			}
			if (executionState == ExecutionState.RUNNING) {
				LOGGER.warn("Cannot get percentage complete", e);
			}
		}

		if (executionState != ExecutionState.PENDING &&
			executionState != ExecutionState.NOT_STARTED) {
			// Force range between 0.01 % and 99.99 %
			currentPercentageComplete = Math.max(currentPercentageComplete, 0.0001d);
		}

		// Force range between 0.01 % and 99.99 %
		currentPercentageComplete = Math.min(currentPercentageComplete, 0.9999d);

		// We can't go backwards!
		currentPercentageComplete = Math.max(currentPercentageComplete, previousPercentageComplete);

		// Only store the "previous percentage complete" value
		// if it's more than 0.0.
		if (currentPercentageComplete > 0.0d) {
			previousPercentageComplete = currentPercentageComplete;
		}

		return currentPercentageComplete;
	}

	/**
	 * Values at or below 0 print n/a; 0.4567 prints 45.67% using the default locale's number
	 * format.
	 */
	public String getPrintablePercentageComplete() {
		double percentageComplete = getNormalizedPercentageComplete();

		if (percentageComplete > 0.0) {
			return String.format("%.2f%%", (percentageComplete * 100.0));
		}

		return "n/a";
	}

	public boolean finishedRunning() {
		return executionState == ExecutionState.ERROR ||
			   executionState == ExecutionState.SOFT_ERROR ||
			   executionState == ExecutionState.FINISHED ||
			   executionState == ExecutionState.STOPPED;

	}

	/**
	 * The context argument is not stored here; start does that. Disabled operations keep a null
	 * startDateTime, so getEta returns null for them.
	 */
	public void beforeStart(ExecutionContext executionContext, int workflowPosition, int executionPosition) {
		this.workflowPosition = workflowPosition;
		this.executionPosition = executionPosition;
		if (!this.disabled) {
			this.startDateTime = DateTime.now(DateTimeZone.UTC);
		}
	}

	/**
	 * Only an enabled NOT_STARTED operation actually starts; a STOPPING one becomes STOPPED
	 * without running, and other states are left alone. Everything except UserCancelledException
	 * is caught, stored in exception and turned into ERROR, including failures from
	 * checkExecutionMode and startTriggered.
	 */
	public void start(ExecutionContext executionContext, int workflowPosition, int executionPosition)
		throws UserCancelledException {

		try {
			previousPercentageComplete = 0.0d;

			// Java deserialization neither restores transient fields nor runs their initializers,
			// so a deserialized operation arrives here with null stats; the index comes from the
			// field set by beforeStart, not from this method's argument.
			if (operationMimeTypeStats == null) {
				operationMimeTypeStats = new OperationMimeTypeStats();
				operationMimeTypeStats.setOperationIndex(this.workflowPosition);
			}

			// resume passes null, which keeps the context stored by an earlier start or
			// setExecutionContext.
			if (executionContext != null) {
				executionContext.workflowExecution.checkMemoryUsage("Starting operation");
				this.executionContext = executionContext;
			}

			if (!disabled) {

				// Without a case, a separate UseCaseOperationImplementation gets this operation's
				// listeners and context, is passed to fireOnUseCasePrompt, and has trackFirstCase
				// run on it, all before the state check below.
				if (requiresCase && this.executionContext.nuixCase == null) {
					LOGGER.info("Operation was started with an empty case");


					UseCaseOperationImplementation useCaseOperation = new UseCaseOperationImplementation();
					for (OperationListener operationListener : operationListeners) {
						useCaseOperation.addOperationListener(operationListener);
					}

					useCaseOperation.setExecutionContext(executionContext);
					useCaseOperation.executionContext.workflowExecution.fireOnUseCasePrompt(useCaseOperation);

					useCaseOperation.trackFirstCase();
				}

				if (executionState == ExecutionState.NOT_STARTED) {
					LOGGER.info("Request to start operation [" + this.toString() + "]");
					wasStartTriggered = true;
					executionState = ExecutionState.RUNNING;

					// The timer is scheduled before checkExecutionMode and startTriggered, so when
					// either fails and start sets ERROR, the next call() still finds a timer to
					// cancel.
					timerTask = new TimerTask(this);
					operationExecutionTimer = new Timer();
					operationExecutionTimer.scheduleAtFixedRate(timerTask, TIMER_PERIOD_MS,
																TIMER_PERIOD_MS);
					checkExecutionMode();
					trackVolumeStart();
					startTriggered();
				} else if (executionState == ExecutionState.STOPPING) {
					LOGGER.info(
						"Request to stop operation before starting [" + this.toString() + "]");
					executionState = ExecutionState.STOPPED;
				}

			} else {
				LOGGER.info("Skipping disabled operation [" + this.toString() + "]");

				// A timer is created even for a skipped operation because trackFinished runs
				// call(), which cancels operationExecutionTimer and timerTask on the FINISHED
				// state.
				timerTask = new TimerTask(this);
				operationExecutionTimer = new Timer();
				operationExecutionTimer.scheduleAtFixedRate(timerTask, TIMER_PERIOD_MS,
															TIMER_PERIOD_MS);

				trackFinished();
			}
		} catch (UserCancelledException uce) {
			throw uce;
		} catch (Throwable e) {
			exception = e;
			executionState = ExecutionState.ERROR;

		}
	}

	/**
	 * Before a real start it resets to NOT_STARTED and goes through start with a null context;
	 * after one it marks RUNNING and calls resumeTriggered whatever the current state is.
	 */
	public void resume() throws Exception {
		LOGGER.info("Request to resume operation [" + this.toString() + "]");
		if (!wasStartTriggered) {
			executionState = ExecutionState.NOT_STARTED;
			start(null, workflowPosition, executionPosition);
		} else {
			executionState = ExecutionState.RUNNING;
			resumeTriggered();
		}
	}

	/**
	 * Only RUNNING and NOT_STARTED move to PAUSING; any other state is left unchanged.
	 */
	public void pause() {
		LOGGER.info("Request to pause operation [" + this.toString() + "]");
		if (executionState == ExecutionState.RUNNING ||
			executionState == ExecutionState.NOT_STARTED) {
			executionState = ExecutionState.PAUSING;
		}
	}

	/**
	 * Before a real start it goes straight to STOPPED through trackStopped. After it, FINISHED is
	 * relabelled STOPPED, an operation already STOPPING has skipRequested cleared, and running,
	 * pausing, paused or not-started operations move to STOPPING with stopRequested set before
	 * stopTriggered runs.
	 */
	public void stop() {
		if (!wasStartTriggered) {
			LOGGER.info("Request to stop operation [" + this.toString() + "] before starting");
			trackStopped();
		} else {
			LOGGER.info("Request to stop operation [" + this.toString() + "]");

			if (executionState == ExecutionState.FINISHED) {
				trackStopped();
			} else {
				if (executionState == ExecutionState.STOPPING) {
					if (this.skipRequested) {
						this.skipRequested = false;
					}
				}

				if (executionState == ExecutionState.RUNNING ||
					executionState == ExecutionState.PAUSING ||
					executionState == ExecutionState.PAUSED ||
					executionState == ExecutionState.NOT_STARTED) {
					executionState = ExecutionState.STOPPING;
					stopRequested = true;
					stopTriggered();
				}
			}
		}
	}

	/**
	 * Terminal states cancel the timer first but still go on to a final updateState. Success
	 * resolves an outstanding licence warning and resets the error count; IllegalStateException
	 * fails the operation only when a job broker address is set; the licence exception starts or
	 * continues a one-hour grace period; any other failure counts toward the error limit.
	 */
	public void call() {
		// Renames whichever thread runs this, including the start-trigger thread when
		// trackFinished calls it from there.
		Thread.currentThread().setName(
			"Automate - Operation #" + this.workflowPosition + " " + getOperationName() + " - " +
			"Timer");

		// Non-terminal states have no case here; the switch only stops future runs and never skips
		// the updateState below.
		switch (executionState) {
			case ERROR:
				operationExecutionTimer.cancel();
				timerTask.cancel();
				break;
			case FINISHED:
				operationExecutionTimer.cancel();
				timerTask.cancel();
				break;
			case STOPPED:
				operationExecutionTimer.cancel();
				timerTask.cancel();
				break;
		}

		try {
			updateState();
			boolean thrownBefore = transientWarningMessages.contains(
				iu.getString("General.NuixLicenceBecameInvalid"));
			if (thrownBefore) {
				addTransientWarning(iu.getString("General.NuixLicenceBecameInvalid"), true);
			}
			updateStateErrorCount = 0;
		} catch (IllegalStateException e) {
			// With a job broker configured, fail fast
			if (executionContext.jobBrokerIp != null) {
				abort();
				LOGGER.error("Error while cleaning up", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		} catch (RuntimeException e) {
			if (e.getClass().getName().equals("nuix.LicenceException")) {
				boolean thrownBefore = transientWarningMessages.contains(
					iu.getString("General.NuixLicenceBecameInvalid"));
				if (!thrownBefore) {
					licenceInvalidStartTime = System.currentTimeMillis();
					addTransientWarning(iu.getString("General.NuixLicenceBecameInvalid"), false);
				} else {
					// Seconds since the first licence failure: 3,700,000 ms elapsed gives 3700,
					// which ends the grace period. Until then each run returns without error and
					// without re-adding the warning.
					long timeElapsed = (System.currentTimeMillis() - licenceInvalidStartTime) / 1000;
					if (timeElapsed > 3600) {
						LOGGER.info(
							"Timeout of 3600 seconds has passed since Engine Licence became " +
							"invalid. Throwing error.");

						exception = e;
						executionState = ExecutionState.ERROR;
					}
				}
			} else {
				countUpdateStateError(e);
			}
		} catch (Throwable e) {
			countUpdateStateError(e);
		}
	}

	/**
	 * Every failure is logged; once the limit sets ERROR, the next call() cancels the timer.
	 */
	private void countUpdateStateError(Throwable e) {
		updateStateErrorCount++;
		LOGGER.error("Error updating operation state", e);
		if (updateStateErrorCount > updateStateAllowedErrorCount) {
			LOGGER.error("Detected " + updateStateErrorCount + " operation state errors", e);
			exception = e;
			executionState = ExecutionState.ERROR;
		}
	}

	/**
	 * The base does nothing; call() invokes it each time it runs, including the final run from
	 * trackFinished after the state is already terminal.
	 */
	public void updateState() {
	}

	/**
	 * Progress is appended only for in-between states such as RUNNING, PAUSING and STOPPING;
	 * RUNNING at 0.5 gives the localized state followed by "... 50.00%".
	 */
	public String getPrintableStatus() {
		if (executionState == null) {
			return "";
		}

		String result = executionState.getLocalizedString();

		if (executionState != ExecutionState.NOT_STARTED &&
			executionState != ExecutionState.FINISHED &&
			executionState != ExecutionState.PAUSED && executionState != ExecutionState.ERROR &&
			executionState != ExecutionState.SOFT_ERROR &&
			executionState != ExecutionState.STOPPED) {
			result += "... " +
					  getPrintablePercentageComplete();
		}

		return result;
	}

	public void setFinishedDateTime() {
		finishedDateTime = DateTime.now(DateTimeZone.UTC);
	}

	/**
	 * Combines a linear estimate, used only to size a moving window, with a rate measured over
	 * that window. Example: started 100 s ago at 0.25, the linear total is 400 s and remaining 300
	 * s, so the window is 100 s, inside the 60..43200 bounds. A sample from 80 s ago at 0.10
	 * stays, giving delta 0.15 and 80 / 0.15 * 0.75 = 400 s, so the ETA is now plus 400 s.
	 */
	public DateTime getEta() {
		if (finishedDateTime != null) {
			return finishedDateTime;
		} else {
			if (startDateTime != null) {
				if (historicalProgress == null) {
					historicalProgress = new ArrayList<>();
					historicalProgress.add(new OperationProgress(0.0d, startDateTime));
				}

				double percentageComplete = getNormalizedPercentageComplete();

				if (percentageComplete > 0.0001d) { // Avoid divide by zero by disallowing
					// absurdly small progress for calculating estimation
					// Calculate the linear estimation

					long operationRunningSeconds =
						(DateTime.now(DateTimeZone.UTC).getMillis() - startDateTime.getMillis()) /
						1000;

					long linearEstimatedTotalSeconds =
						(long) (operationRunningSeconds / percentageComplete);
					long linearEstimatedRemainingSeconds =
						linearEstimatedTotalSeconds - operationRunningSeconds;

					// Calculate the moving average window
					long etaMovingAverageSeconds = linearEstimatedRemainingSeconds / 3;

					// Avoid extreme ETA moving average values using reasonable min and max
					etaMovingAverageSeconds = Math.min(etaMovingAverageSeconds, maxEtaSeconds);
					etaMovingAverageSeconds = Math.max(etaMovingAverageSeconds, minEtaSeconds);

					// Add the latest progress percentage
					historicalProgress.add(
						new OperationProgress(percentageComplete, DateTime.now(DateTimeZone.UTC)));

					// Remove progress values older than the moving average window (keep at least two)
					while (historicalProgress.size() > 2) {
						OperationProgress earliestProgress = historicalProgress.get(0);
						int earliestProgressAgeInSeconds = Seconds.secondsBetween(
							earliestProgress.getTimestamp(), DateTime.now(DateTimeZone.UTC))
							.getSeconds();

						if (earliestProgressAgeInSeconds <= etaMovingAverageSeconds) {
							break;
						}

						historicalProgress.remove(0);
					}

					// After trimming this is the oldest sample still inside the window, or the
					// seed sample of 0 at startDateTime when nothing was removed.
					OperationProgress earliestProgress = historicalProgress.get(0);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("At " +
									 DateTimeFormat.forPattern("HH:mm:ss").print(
										 DateTime.now(DateTimeZone.UTC)) + " progress " +
									 percentageComplete);
					}

					// Calculate the ETA based on the earliest stored progress and the current progress
					int earliestProgressAgeInSeconds = Seconds.secondsBetween(
						earliestProgress.getTimestamp(), DateTime.now(DateTimeZone.UTC))
						.getSeconds();

					double deltaPercentage = percentageComplete - earliestProgress.getPercentage();

					if (deltaPercentage < 0.0001d) { // Avoid divide by 0
						return null;
					}

					double remainingPercentage = 1.0d - (percentageComplete);
					// Rate over the window scaled by the share still to do; the result is
					// truncated to whole seconds.
					int estimatedRemainingSeconds = (int) ((earliestProgressAgeInSeconds /
															deltaPercentage) * remainingPercentage);

					DateTime estimatedCompletionDateTime =
						DateTime.now(DateTimeZone.UTC).plusSeconds(estimatedRemainingSeconds);

					return estimatedCompletionDateTime;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * The getter method for percentageComplete
	 *
	 * @return percentageComplete The current completion percentage of the current operation
	 */
	protected double getPercentageComplete() {
		return 0d;
	}

	@JsonIgnore
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@JsonIgnore
	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	/**
	 * A disabled operation shows only the disabled label; otherwise each set flag label is
	 * followed by the separator, and the reflected options are appended after them.
	 */
	public String getOptionsText() {
		if (disabled) {
			return iu.getString("Options.Disabled");
		} else {

			StringBuilder optionsText = new StringBuilder();

			if (skippable) {
				optionsText.append(iu.getString("Options.Skippable"))
						   .append(iu.getString("General.MultiValueSeparator"));
			}

			if (Boolean.TRUE.equals(softFail)) {
				optionsText.append(iu.getString("Options.SoftFail"))
						   .append(iu.getString("General.MultiValueSeparator"));
			}

			if (Boolean.TRUE.equals(suppressWarnings)) {
				optionsText.append(iu.getString("Options.SuppressWarnings"))
						   .append(iu.getString("General.MultiValueSeparator"));
			}

			if (Boolean.TRUE.equals(enableFieldOverwrite)) {
				optionsText.append(iu.getString("Options.EnableFieldOverwrite"))
						   .append(iu.getString("General.MultiValueSeparator"));
			}

			optionsText.append(getOptionsPrintableText());

			return optionsText.toString();
		}
	}

	/**
	 * getFields yields only public fields, inherited ones included; excluded, transient and static
	 * ones are dropped. A field shows only if its "Options." key gives non-blank text and its
	 * value is not null, false or empty text. Collections show their size, true shows just the
	 * name, other values are flattened to one line. A primary-strength collator for the locale
	 * sorts, so case and accents do not change the order.
	 */
	public String getOptionsPrintableText() {
		// Reflective options
		// Skip fields annotated with ExcludeFromPrintableOptions
		// Get name and display value at same time so that we can sort display values
		List<String> options = new ArrayList<>();

		for (Field field : this.getClass().getFields()) {
			try {
				int fieldModifiers = field.getModifiers();
				if (field.getAnnotation(ExcludeFromPrintableOptions.class) == null &&
					!Modifier.isTransient(fieldModifiers) &&
					!Modifier.isStatic(fieldModifiers) && !Modifier.isPrivate(fieldModifiers) &&
					!Modifier.isProtected(fieldModifiers)) {
					String fieldName = field.getName();
					String localizedFieldName = iu.getString("Options." + fieldName);

					if (localizedFieldName.trim().length() != 0) {
						Object fieldValue = field.get(this);

						// equals(false) drops false Booleans; an empty collection passes this test
						// and is dropped by the size check in the Collection branch.
						if (fieldValue != null && !fieldValue.equals(false) &&
							!fieldValue.toString().equals("")) {

							if (fieldValue instanceof Collection) {
								int size = ((Collection<?>) fieldValue).size();
								if (size != 0) {
									options.add(iu.getFormattedString("Options.ListSize",
																	  localizedFieldName, size));
								}
							} else if (fieldValue.equals(true)) {
								options.add(localizedFieldName);
							} else {
								// Example: "a\n\nb  c" becomes "a, b c".
								String fieldValueString = fieldValue.toString();

								// Replace each sequence of consecutive newline characters with a comma and space
								fieldValueString = fieldValueString.replaceAll("\\n+", ", ");

								// Replace each sequence of consecutive whitespace characters with a single space
								fieldValueString = fieldValueString.replaceAll("\\s+", " ");

								// Trim any remaining whitespace from the beginning and end
								fieldValueString = fieldValueString.trim();

								options.add(iu.getFormattedString("Options.NameValue",
																  localizedFieldName,
																  fieldValueString));
							}
						}

					}
				}
			} catch (IllegalAccessException e) {
				LOGGER.error("Unexpected error", e);
			}
		}

		//Sort options alphabetically
		Collator collator = Collator.getInstance(iu.getLocale());
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(options, collator);

		String optionsString = String.join(iu.getString("General.MultiValueSeparator"), options);

		// We're aiming for below 256 characters for the options text
		if (optionsString.length() > MAX_OPTIONS_LENGTH) {
			// Example: 300 characters become the first 253 plus "...", exactly 256.
			return optionsString.substring(0, MAX_OPTIONS_LENGTH - 3) + "...";
		} else {
			return optionsString;
		}
	}

	/**
	 * toString, log lines, thread names and parameter names all call this, and the base throws
	 * NotImplementedException, so a concrete operation must supply it.
	 */
	public String getOperationName() {
		throw new NotImplementedException("Generic Operation");
	}

	/**
	 * Looks at the runtime class and then only its direct superclass; an OperationMetadata
	 * declared higher up is not found and NotImplementedException is thrown. getIconType and
	 * getFieldParameterName depend on this.
	 */
	public OperationAlias getOperationAlias() {
		OperationMetadata operationMetadata =
			this.getClass().getAnnotation(OperationMetadata.class);

		if (operationMetadata != null) {
			return operationMetadata.alias();
		} else {

			operationMetadata =
				this.getClass().getSuperclass().getAnnotation(OperationMetadata.class);

			if (operationMetadata != null) {
				return operationMetadata.alias();
			} else {
				throw new NotImplementedException(
					"OperationMetadata not implemented for operation " +
					this.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Alias names missing from the icon map give IconType.UNKNOWN; a missing annotation still
	 * throws from getOperationAlias.
	 */
	public IconType getIconType() {
		String aliasName = this.getOperationAlias().name();
		IconType icon = Icons.getInstance().getOperationIcons().get(aliasName);

		if (icon != null) {
			return icon;
		} else {
			return IconType.UNKNOWN;
		}
	}

	/**
	 * Examples: 0.004 becomes 0.01, 12345 becomes 9999, and 1.236 rounds to 1.24.
	 */
	public void normalize() {
		progressWeight = Math.max(Math.min(progressWeight, 9999d), 0.01d);
		progressWeight = Math.round((progressWeight) * 100.0d) / 100.0d;
	}

	public enum PrerequisitesActivity {
		RUN_INTERACTIVE,
		RUN_UNATTENDED,
		SUBMIT_UNATTENDED
	}

	/**
	 * SUBMIT_UNATTENDED yields an empty list without any check. For the run activities the
	 * workflow-engine module is checked first, then the module on the nearest class in the
	 * hierarchy carrying OperationLicenseModule; the first failure ends the checks, so the list
	 * holds at most one message.
	 */
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		if (activity == PrerequisitesActivity.RUN_INTERACTIVE ||
			activity == PrerequisitesActivity.RUN_UNATTENDED) {

			try {

				// Every operation requires the Automate Workflow Engine module
				assertModuleLicensed(ModuleType.WORKFLOW_ENGINE);

				// Check for additional module requirements
				Class<? extends Operation> c = this.getClass();
				do {
					OperationLicenseModule operationLicenseModule =
						c.getAnnotation(OperationLicenseModule.class);
					if (operationLicenseModule != null) {
						assertModuleLicensed(operationLicenseModule.module());
						return prerequisites;
					}
					Class<?> superClass = c.getSuperclass();
					c = (Class<? extends Operation>) superClass; // Unchecked cast up the class hierarchy
				} while (c != null);
			} catch (LicenceValidationException e) {
				prerequisites.add(e.getMessage());
			}
		}
		return prerequisites;
	}

	public boolean getUsesWorkers() {
		return this instanceof RemoteWorkerBasedOperation;
	}

	@JsonIgnore
	public Consumption getOperationConsumption() {
		return null;
	}

	/**
	 * The id is sessionId, a dash and executionPosition, so "s1" and 3 give "s1-3". Volumes and
	 * records are left out after ERROR, the next-event epoch is the end time plus one millisecond,
	 * and STOPPED and SOFT_ERROR count as errors alongside ERROR; executionState must be non-null
	 * because equals is called on it.
	 */
	@JsonIgnore
	public com.ralravia.automate.utils.utilization.Operation getOperationUtilization(String sessionId) {
		com.ralravia.automate.utils.utilization.Operation operationUtilization =
			new com.ralravia.automate.utils.utilization.Operation();
		operationUtilization.setOperationName(getOperationName());
		operationUtilization.setOperationId(sessionId + "-" + executionPosition);
		operationUtilization.setSessionId(sessionId);
		operationUtilization.setOperationWorkflowPosition(workflowPosition);
		operationUtilization.setOperationExecutionPosition(executionPosition);

		if (!executionState.equals(ExecutionState.ERROR)) {
			operationUtilization.setMimeTypeVolumes(getMimeTypeVolumes());
			operationUtilization.setUtilizationRecords(getUtilizationRecords());
		}

		if (startDateTime != null) {
			operationUtilization.setOperationStartEpoch(startDateTime.getMillis());
		}

		if (finishedDateTime != null) {
			operationUtilization.setOperationEndEpoch(finishedDateTime.getMillis());
			operationUtilization.setOperationNextEventEpoch(finishedDateTime.getMillis() + 1L);
		}

		operationUtilization.setOperationType(getOperationType());
		operationUtilization.setOperationHasWarnings(getEncounteredWarnings());
		operationUtilization.setOperationHasError(
			executionState.equals(ExecutionState.ERROR) ||
			executionState.equals(ExecutionState.STOPPED) ||
			executionState == ExecutionState.SOFT_ERROR);
		operationUtilization.setOperationSettings(
			getOperationSettings(operationUtilization.getOperationId()));

		return operationUtilization;
	}

	/**
	 * Turns public instance fields into name/value settings. notes, predefined and any field whose
	 * getDisplay method returns false are skipped. Non-empty values are encoded by type: three
	 * named strings by value, other strings as name.length, arrays and collections as name.count,
	 * booleans only when true, DateTime as a GMT string, enums by name, numbers unless zero; every
	 * other type is omitted.
	 */
	private List<OperationSetting> getOperationSettings(String operationId) {
		List<OperationSetting> operationSettings = new ArrayList<>();

		// Get a map of method names-to-objects
		Map<String, Method> methods = new HashMap<>();
		// Keyed by name only, so among overloads the last one returned by getMethods is kept.
		for (Method method : this.getClass().getMethods()) {
			methods.put(method.getName(), method);
		}

		for (Field field : this.getClass().getFields()) {
			try {
				int fieldModifiers = field.getModifiers();

				if (Modifier.isTransient(fieldModifiers) || Modifier.isStatic(fieldModifiers) ||
					Modifier.isPrivate(fieldModifiers) || Modifier.isProtected(fieldModifiers)) {
					continue;
				}

				String fieldName = field.getName();
				if (!fieldName.equals("notes") && !fieldName.equals("predefined")) {
					// Check for display field method. Skip if returns false
					String getDisplayMethodName =
						"getDisplay" + fieldName.substring(0, 1).toUpperCase() +
						fieldName.substring(1);

					// Example: a field named caseName is checked through a method named
					// getDisplayCaseName.
					if (methods.containsKey(getDisplayMethodName)) {
						Method getDisplayMethod = methods.get(getDisplayMethodName);

						try {
							Object result = getDisplayMethod.invoke(this);

							if (result != null && result.equals(false)) {
								continue;
							}
						} catch (InvocationTargetException e) {
						}
					}

					// We will properly encode each type of field, and skip any field that isn't set
					Object fieldValue = field.get(this);
					if (fieldValue != null) {
						String fieldValueRepresentation;
						if (fieldValue instanceof String) {
							if (fieldName.equals("sourceEncoding") ||
								fieldName.equals("zipEncoding") ||
								fieldName.equals("timeZoneId")) {
								// Store enum-like string fields as their values
								fieldValueRepresentation = (String) fieldValue;
							} else {
								// Store free-text string fields as their length
								fieldName += ".length";
								// Example: a description of "abc" becomes the setting
								// description.length with value 3, while an empty string adds
								// nothing.
								int length = ((String) fieldValue).length();

								if (length == 0) {
									continue;
								}

								fieldValueRepresentation = "" + length;
							}
						} else if (fieldValue instanceof Object[]) {
							// Store arrays as their size
							fieldName += ".count";
							int length = ((Object[]) fieldValue).length;
							if (length == 0) {
								continue;
							}
							fieldValueRepresentation = "" + length;
						} else if (fieldValue instanceof Collection) {
							// Store collections as their size
							fieldName += ".count";
							int size = ((Collection<?>) fieldValue).size();
							if (size == 0) {
								continue;
							}
							fieldValueRepresentation = "" + size;
						} else if (fieldValue instanceof Boolean) {
							// Only store true values
							if (Boolean.valueOf(false).equals(fieldValue)) {
								continue;
							} else {
								fieldValueRepresentation = "" + fieldValue;
							}
						} else if (fieldValue instanceof DateTime) {
							fieldValueRepresentation =
								FormattingUtils.dateTimeToGMTString((DateTime) fieldValue);
						} else if (fieldValue instanceof Enum) {
							// Enums are stored as their values
							fieldValueRepresentation = fieldValue.toString();
						} else if (fieldValue instanceof Number || fieldValue instanceof Integer ||
								   fieldValue instanceof Long || fieldValue instanceof Double) {
							fieldValueRepresentation = fieldValue.toString();

							// Zero is recognised by its text, which covers integer 0 and double
							// 0.0.
							if (fieldValueRepresentation.equals("0") || fieldValueRepresentation
								.equals("0.0")) {
								continue;
							}

						} else {
							continue;
						}

						if (!fieldValueRepresentation.equals("")) {
							OperationSetting operationSetting = new OperationSetting();
							operationSetting.setSettingName(fieldName);
							operationSetting.setSettingValue(fieldValueRepresentation);
							operationSetting.setOperationId(operationId);

							operationSettings.add(operationSetting);
						}
					}

				}

			} catch (IllegalAccessException e) {
				LOGGER.error("Unexpected error", e);
			}
		}

		return operationSettings;
	}

	/**
	 * Null in the base; getOperationUtilization passes it through unchanged, as it does
	 * getUtilizationRecords.
	 */
	@JsonIgnore
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		return null;
	}

	@JsonIgnore
	public UtilizationRecords getUtilizationRecords() {
		return null;
	}

	/**
	 * Creates the buffer with the given size when it is missing, as after deserialization;
	 * otherwise resizes the existing one.
	 */
	public void setRunningLogMaxSize(int maxSize) {
		if (runningLog == null) {
			runningLog = new CircularBufferLog(maxSize);
		} else {
			runningLog.setMaxLines(maxSize);
		}
	}

	// Adds a log to the running log
	public void addOperationRunningLog(String log) {
		// Lazy creation covers the null that deserialization leaves in this transient field.
		if (runningLog == null) {
			runningLog = new CircularBufferLog();
		}

		runningLog.addLog(log);
	}

	/**
	 * These forward to operationMimeTypeStats without a null check, relying on the instance
	 * created at construction or by start after deserialization.
	 */
	public void trackItemProcessedRegular(String mimeType, String stageName) {
		operationMimeTypeStats.trackItemProcessedRegular(mimeType, stageName);
	}

	public void trackItemProcessedStage(String stageName) {
		operationMimeTypeStats.trackItemProcessedStage(stageName);
	}

	public void trackItemProcessed(String mimeType, boolean failed) {
		operationMimeTypeStats.trackItemProcessed(mimeType, failed);
	}

	public void trackItemProcessedFailed(String mimeType, String stageName, boolean failed) {
		operationMimeTypeStats.trackItemProcessedFailed(mimeType, stageName, failed);
	}

	public void trackItemProcessedIrregular(String mimeType, boolean corrupted, boolean encrypted,
											boolean deleted) {
		operationMimeTypeStats.trackItemProcessedIrregular(mimeType, corrupted, encrypted, deleted);
	}

	/**
	 * Only the first call sets the start epoch, so a later start through resume keeps the original
	 * one.
	 */
	public void trackVolumeStart() {
		if (operationMimeTypeStats.getVolumeStartEpoch() == 0) {
			operationMimeTypeStats.setVolumeStartEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
		}
	}

	/**
	 * Adds to the byte total, whereas trackVolumeProcessed replaces it; both move the last epoch
	 * to now, the end point getPrintableProcessingSpeed measures to.
	 */
	public void trackIncrementVolumeProcessed(long volumeBytes) {
		operationMimeTypeStats.setVolumeLastEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
		operationMimeTypeStats.incrementBytes(volumeBytes);
	}

	public void trackVolumeProcessed(long volumeBytes) {
		operationMimeTypeStats.setVolumeLastEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
		operationMimeTypeStats.setVolumeBytes(volumeBytes);
	}

	public CircularBufferLog getRunningLog() {
		if (runningLog == null) {
			runningLog = new CircularBufferLog();
		}
		return runningLog;
	}

	public OperationMimeTypeStats getOperationStats() {
		return operationMimeTypeStats;
	}

	/**
	 * 0 means the limit is not resolved yet; then the default 1000 or a parseable system property
	 * is stored, and an unparseable property keeps 1000. A property of 0 leaves the field 0, so it
	 * is read again on the next call. The same parameter is returned so callers can wrap it
	 * inline, as concatenateToCollectionJson does.
	 */
	public Parameter trackParameter(Parameter parameter) {
		if (maxDisplayParameterLength == 0) {
			maxDisplayParameterLength = DEFAULT_MAX_DISPLAY_PARAMETER_LENGTH;
			String maxDisplayParameterLengthProperty =
				System.getProperty("automate.maxDisplayParameterLength");
			if (maxDisplayParameterLengthProperty != null) {
				try {
					maxDisplayParameterLength = Integer.parseInt(maxDisplayParameterLengthProperty);
				} catch (NumberFormatException nfe) {
					// In case a bad option is passed in just use our internal limit
				}
			}
		}
		executionParameters.addParameter(
			new ExecutionParameter(parameter, maxDisplayParameterLength));
		return parameter;
	}

	public ExecutionParameters getExecutionParameters() {
		return executionParameters;
	}

	/**
	 * A new set is built on each call, holding only NUIX, which checkExecutionMode rejects under
	 * AUTOMATE_NATIVE.
	 */
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<>();
		features.add(Feature.NUIX);
		return features;
	}

	public boolean getModifiesNuixCase() {
		return requiresCase && modifiesNuixCase;
	}

	public void assertModuleLicensed(ModuleType moduleType) throws LicenceValidationException {
		executionContext.assertModuleLicensed(moduleType);
	}

	/**
	 * Walks the workflow's operations in order up to and including this one, removing each
	 * required class that an enabled operation is an instance of, and stops early once none are
	 * left. Each remaining class becomes the text for a key built from this class's simple name
	 * and the required class's simple name: FooImplementation missing Bar uses
	 * Foo.Prerequisites.MissingBar.
	 */
	protected List<String> getMissingRequiredOperations(Class<?>... requiredOperations) {

		List<Class<?>> requiredClasses = new ArrayList<>(Arrays.asList(requiredOperations));

		for (Operation operation : executionContext.workflowExecution.getWorkflow().getOperations())
		{
			requiredClasses
				.removeIf(clazz -> clazz.isAssignableFrom(operation.getClass()) && !operation
					.disabled);
			if (operation == this || requiredClasses.isEmpty()) {
				break;
			}
		}

		return requiredClasses.stream().map(
			clazz -> iu.getString(getOperationSimpleName() + ".Prerequisites.Missing" +
								  clazz.getSimpleName())).collect(Collectors.toList());
	}

	/**
	 * Durations under one second count as one second. Example: 3,000,000 bytes in 500 ms logs 1 s
	 * at 3000 KB/s, and the execution log shows the display size of 3,000,000 bytes per second.
	 */
	protected void logDownloadSpeed(long startMillis, long totalSizeWritten) {
		long duration = DateTime.now(DateTimeZone.UTC).getMillis() - startMillis;
		// Workaround in case the download was super duper fast
		long durationSeconds = duration / 1000;
		if (durationSeconds == 0) {
			durationSeconds = 1;
		}
		long downloadSpeed = (totalSizeWritten / durationSeconds) / 1000;
		LOGGER.info("Downloaded " + totalSizeWritten + " bytes during " + durationSeconds +
					" s at " + Math.floor(downloadSpeed) + " KB/s");

		addExecutionLog(iu.getFormattedString("PurviewDownloadExportOperation.Log.DownloadSpeed",
											  FormattingUtils.sizeToDisplaySize(
												  totalSizeWritten / durationSeconds) +
											  "/s"));
	}

	/**
	 * Never overwritten by overwriteOperationFields; disabled is handled separately before the
	 * loop.
	 */
	private static final Set<String> fieldNameBlacklist =
		new HashSet<>(Arrays.asList("enableFieldOverwrite", "notes"));

	/**
	 * Runs only when enableFieldOverwrite is set. disabled is updated first, so a parameter can
	 * disable the operation and stop every other field from changing. The rest are the fields
	 * ReflectionUtils.getAllDeclaredFields returns for this class, minus static, transient, final
	 * and blacklisted ones.
	 */
	public void overwriteOperationFields(Parameters sessionConfigParameters) {
		if (!enableFieldOverwrite) {
			return;
		}

		// Update disabled field first
		try {
			Field field = this.getClass().getField("disabled");
			updateFieldValue(field, sessionConfigParameters);
		} catch (NoSuchFieldException e) {
			LOGGER.info("Could not update operation field: disabled", e);
		}

		// Skip other updating fields if disabled
		if (disabled) {
			return;
		}

		for (Field field : ReflectionUtils.getAllDeclaredFields(this.getClass(), true)) {

			if (fieldNameBlacklist.contains(field.getName())) {
				continue;
			}

			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) ||
				Modifier.isFinal(modifiers)) {
				continue;
			}

			updateFieldValue(field, sessionConfigParameters);
		}
	}

	/**
	 * A missing parameter, a blank value or a field-level disabled flag leaves the field
	 * unchanged. Strings are set as they are, a Date is read through
	 * ObjectMapperProvider.instance, and anything else is parsed from JSON by SerializationUtils.
	 * Any failure in that block, a parse error included, is logged and the field keeps its value.
	 */
	private void updateFieldValue(Field field, Parameters sessionParameters) {
		// Find Parameter {<operation_alias>_<field_name>}
		String fieldParameterName = getFieldParameterName(field.getName());
		Parameter fieldParameter = sessionParameters.get(fieldParameterName);

		if (fieldParameter == null) {
			return;
		}

		try {
			// Skip updating disabled operations
			String fieldDisabledParameterName =
				fieldParameterName.substring(0, fieldParameterName.length() - 1) + "_disabled}";
			// The name drops the closing brace and appends _disabled}, so {abc_timeout} becomes
			// {abc_timeout_disabled}; only a value parsing as true skips the field.
			Parameter fieldDisabledParameter = sessionParameters.get(fieldDisabledParameterName);
			if (fieldDisabledParameter != null) {
				String disabledValue = fieldDisabledParameter.getValue();
				if (Boolean.parseBoolean(disabledValue)) {
					LOGGER.info("Skipping overwrite disabled operation field: " + field.getName());
					return;
				}
			}

			// Skip updating with empty values
			String value = fieldParameter.getValue();
			if (value == null || value.trim().isEmpty()) {
				return;
			}

			LOGGER.info("Overwriting operation field: " + field.getName() +
						" with field parameter: " + fieldParameterName);
			Class<?> fieldClazz = field.getType();

			// Makes private and protected declared fields writable as well.
			field.setAccessible(true);
			if (String.class.isAssignableFrom(fieldClazz)) {
				field.set(this, value);
			} else if (Date.class.isAssignableFrom(fieldClazz)) {
				field.set(this, ObjectMapperProvider.instance.readValue(value, Date.class));
			} else {
				// Test for collection of or array of some type
				// If no type, assume field class is a collection
				Class<?> collectionType = ReflectionUtils.getArrayOrCollectionType(
					fieldClazz, field);
				// value is json. Use SerializationUtils fromJson to convert to specific collection
				// class, array, field class, or primitive
				Object val;
				if (collectionType != null) {
					// A non-null element type parameterizes the field class, so List with String
					// gives the target type List<String> instead of a raw List.
					Type fieldType =
						TypeToken.getParameterized(fieldClazz, collectionType).getType();
					val = SerializationUtils.fromJson(value, fieldType);
				} else {
					val = SerializationUtils.fromJson(value, fieldClazz);
				}
				field.set(this, val);
			}
		} catch (Exception e) {
			LOGGER.info("Could not update operation field: " + field.getName(), e);
		}
	}

	/**
	 * Braces around the lower-cased alias name, an underscore and the field name passed through
	 * camelCaseToSnakeCase; a class without OperationMetadata makes this throw.
	 */
	private String getFieldParameterName(String fieldName) {
		return "{" + getOperationAlias().name().toLowerCase() + "_" +
			   FormattingUtils.camelCaseToSnakeCase(fieldName) + "}";
	}

	// Returns operation class name without "Implementation"
	private String getOperationSimpleName() {
		// Example: FooImplementation gives Foo; lastIndexOf cuts at the final occurrence, which is
		// the suffix.
		String simpleName = this.getClass().getSimpleName();
		if (simpleName.endsWith("Implementation")) {
			simpleName =
				simpleName.substring(0, simpleName.lastIndexOf("Implementation"));
		}
		return simpleName;
	}

	/**
	 * When the parameter evaluates to something other than its own name, its JSON collection is
	 * parsed and the new values appended; otherwise the given collection is used alone. If parsing
	 * fails, the given collection alone is written, replacing the earlier content. The result is
	 * stored as a StaticParameter in the built-in parameters and tracked.
	 */
	protected void concatenateToCollectionJson(String parameterName, Collection<String> collection) {
		Collection<String> parameterCollection = collection;

		try {
			String collectionJson = executionContext.evalParameters(parameterName, this);

			if (!collectionJson.equals(parameterName)) {
				parameterCollection =
					(Collection<String>) SerializationUtils.fromJson(collectionJson);
				parameterCollection.addAll(collection);
			}
		} catch (Exception e) {
			LOGGER.error("Could not concatenate values to parameter " + parameterName, e);
		}

		// Update value of parameter
		executionContext.getExecutionBuiltInParameters()
						.put(trackParameter(
							new StaticParameter(parameterName, SerializationUtils.toJson(
								parameterCollection))));

	}

	/**
	 * Returns null when no bytes are recorded or the last epoch is not after the start. Example:
	 * 1,000,000,000 bytes over 1,800,000 ms gives 1000 * 1e9 * 3600 / 1.8e6 = 2e9 bytes per hour,
	 * shown as its display size with "/h".
	 */
	public String getPrintableProcessingSpeed() {
		if (operationMimeTypeStats.getVolumeBytes() > 0) {

			long durationMs = operationMimeTypeStats.getVolumeLastEpoch() -
							  operationMimeTypeStats.getVolumeStartEpoch();

			if (durationMs > 0) {

				long bytesPerHour =
					(long) ((1000d * operationMimeTypeStats.getVolumeBytes()) * 3600d /
							(double) durationMs);

				return FormattingUtils.sizeToDisplaySize(bytesPerHour) + "/h";
			}

		}

		return null;

	}

	/**
	 * Null rather than 0 when no bytes were recorded.
	 */
	public Long getAuditedSize() {
		if (operationMimeTypeStats.getVolumeBytes() > 0) {
			return operationMimeTypeStats.getVolumeBytes();
		}
		return null;
	}

	public OperationType getOperationType() {
		return OperationType.OTHER_NON_WORKER;
	}

	public String toString() {
		return getOperationName();
	}

	/**
	 * Runs the work on a new thread and returns at once. Normal completion calls trackFinished;
	 * any Throwable, one from trackFinished included, sets ERROR and keeps the exception, which
	 * the next call() acts on by cancelling the timer.
	 */
	protected void runStartTriggeredThread(OperationRunnable operationRunnable) {
		startTriggerThread = new Thread(() -> {
			try {
				operationRunnable.run();
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	public boolean getStopRequested() {
		return stopRequested;
	}
}

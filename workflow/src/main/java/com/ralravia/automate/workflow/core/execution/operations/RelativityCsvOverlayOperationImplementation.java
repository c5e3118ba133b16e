package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.security.WinDPAPIEncyptor;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the RelativityCsvOverlayOperation
 * 
 */
public class RelativityCsvOverlayOperationImplementation extends RelativityCsvOverlayOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCsvOverlayOperation.class);
	// Track progress of load
	private transient long linesInScope;
	private transient Set<Integer> lineIdsFailed;
	private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();

	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityImportThreads;
	private transient String relativityImportThreadTimeout;
	private transient String relativityImportThreadRetries;
	private transient String relativityPatchInvalidEntries;

	// References to thread and process that allow us to do asynchronous work
	private transient Process relativityLoadProcess;
	private transient File settingsFile;
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	@Override
	public void startTriggered() throws Exception {
		// ---- Input sanitization and checks ----
		// Validate the overlay file exists
		overlayLocation = executionContext.evalParameters(overlayLocation, this);
		File exportLocationFile = new File(overlayLocation);
		if (!exportLocationFile.exists()) {
			throw new FileNotFoundException(iu.getFormattedString("RelativityCsvOverlayOperation.Exception.FileNotFound",
					exportLocationFile.getAbsoluteFile()));
		}
		
		// Sanitize and setup Relativity connection info
		relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
		relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
		relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
		relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
		relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
		relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
		
		try {
			// If encryption fails the plain password is kept and passed to the client as is.
			relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
		} catch (IOException e) {
			LOGGER.warn("Cannot encrypt password",e);
		}

		// Reset on every start so the percentage and item count of a previous run never carry into
		// this one.
		itemsLoadedMetadata = new AtomicInteger(0);
		
		// Run the load asynchronously
		startTriggerThread = new Thread(() -> {
			try {
				// Created inside the worker thread before the client starts, so the output reader
				// always has a set to add failed line numbers to.
				lineIdsFailed = new HashSet<>();

				// execute overlay via Relativity Client import
				settingsFile = FileUtils.createTempFile("AutomateRelativitySettings", ".json");
				BufferedWriter bufferedWriter = new BufferedWriter(
						new OutputStreamWriter(
								Files.newOutputStream(settingsFile.toPath()),
								StandardCharsets.UTF_8
						)
				);
				// Fixed JSON settings for the client: overlay existing records, send no completion
				// email, and treat the text field as a file path.
				String settings = "{\"OverwriteMode\":\"Overlay\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}";
				LOGGER.info("Relativity settings: " + settings);
				bufferedWriter.write(settings);
				bufferedWriter.close();
				// Blocks until the client process exits; the settings file must be written and
				// closed before this call because its path goes on the command line.
				loadOverlay(overlayLocation);

				if (LOGGER.isDebugEnabled()) {
					// For developers
					LOGGER.debug("Skipping deletion of temporary settings file " + settingsFile);
				}
				
				// Counts distinct failed line numbers, so a line reported twice counts once.
				if(lineIdsFailed.size() > 0){
					addWarning(iu.getNumeralString("RelativityCsvOverlayOperation.Warning.OverlayNotFullyLoaded", lineIdsFailed.size()));
				}
			} catch (InterruptedException interrupted) {
				LOGGER.error("Aborting operation");
				stopLoad();
				exception = interrupted;
				executionState = ExecutionState.ERROR;
			} catch (Throwable e) {
				// catching Throwable will catch also unchecked exceptions such as EvaluationException
				LOGGER.error("Operation unchecked exception", e);
				// The password is replaced in the message before it is stored, so the encrypted or
				// plain form shown on the command line never reaches the user-visible error.
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				if (message != null && relativityPassword !=null) {
					message = message.replace(relativityPassword, Parameter.MASKED_VALUE);
				}
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
				// Returns without trackFinished so the operation stays in the error state.
				return;
			}
			// If the user stops the load, we'll still get to this point
			trackFinished();
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Handles the Relativity-Client command line app's output. Used to update the
	 * status of the load.
	 * 
	 * @param standardInputReader
	 * @throws IOException
	 */
	private void readOutputStream(BufferedReader standardInputReader) throws IOException {

		String notMapped = "[NOT MAPPED";
		String ignoreNotMapped = "Source field [parent folder identifier]";

		// Client output is matched by text; these patterns depend on the exact wording the client
		// prints, and a change there silently stops progress or error tracking.
		Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		Pattern totalLinesPattern = Pattern.compile("Loadfile records count: (\\d+)");
		Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");

		boolean transferModePatternPrinted = false;
		int lineNumber = 0;
		boolean enableVerboseLogging = Boolean.parseBoolean(System.getProperty("automate.relativity.verbose_logging"));
		String line;
		while ((line = standardInputReader.readLine()) != null) {
			// Only the first 1000 lines are logged unless verbose logging is enabled; the counter
			// stops growing once the limit is reached, so the notice prints once.
			if (enableVerboseLogging || lineNumber < 1000) {
				LOGGER.info(line);
				lineNumber++;
				// Let users know why we stopped printing all lines
				if (lineNumber == 1000 && enableVerboseLogging == false) {
					LOGGER.info("Relativity verbose logging is disabled, to enable verbose logging use the command-line flag -Dautomate.relativity.verbose_logging=true");
				}
			}
			// Look for subtle progress indicators
			Matcher progressMatcher = progressPattern.matcher(line);
			if (progressMatcher.find()) {
				try {
					// Keeps the highest progress seen, so an out-of-order or smaller report never
					// moves progress backwards.
					itemsLoadedMetadata.set(Math.max(itemsLoadedMetadata.get(), Integer.parseInt(progressMatcher.group(1))));
				} catch (Exception e) {
					LOGGER.warn("Cannot extract progress from line", e);
				}
			}

			Matcher errorMatcher = errorLinePattern.matcher(line);
			if (errorMatcher.find()) {
				try {
					int lineId = Integer.parseInt(errorMatcher.group(1));
					lineIdsFailed.add(lineId);
				} catch (Exception e) {
					LOGGER.warn("Cannot extract line with error", e);
				}
			}
				
			// Capture unhandled exception to add visible warnings
			if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:")) {
				// Only lines starting with exactly these prefixes become warnings; the same text
				// indented or mid-line is ignored.
				addWarning(line);
			}

			if (line.startsWith("Loadfile records count:")) {
				Matcher totalRecordsMatcher = totalLinesPattern.matcher(line);
				if (totalRecordsMatcher.find()) {
					try {
						// Zero means not yet known, so the first count wins; a count of 0 reported
						// by the client would let a later count replace it.
						if (linesInScope == 0L){
							linesInScope = Long.parseLong(totalRecordsMatcher.group(1));
							addExecutionLog(iu.getNumeralString("RelativityCsvOverlayOperation.Log.LinesCount", linesInScope));
						}else{
							// Only the first records count is kept
							LOGGER.warn("Duplicate records in overlay found in line " + line);
						}
					} catch (Exception e) {
						LOGGER.warn("Cannot extract lines in scope", e);
					}
				}
			}

			if (transferModePatternPrinted == false) {
				Matcher transferModeMatcher = transferModePattern.matcher(line);
				if (transferModeMatcher.find()) {
					addExecutionLog(iu.getFormattedString("RelativityCsvOverlayOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
					transferModePatternPrinted = true;
				}
			}
			
			// Surface unmapped fields, except the parent folder identifier
			if (line.contains(notMapped) && !line.contains(ignoreNotMapped)) {
				
				addTransientWarning(line, false);
			}
		}
	}

	/**
	 * Used to monitor the error output of the Relativity client executable
	 * 
	 * @param errorReader
	 * @throws IOException
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException {
		String line;
		while ((line = errorReader.readLine()) != null) {
			// For now just logging and raising warning
			if (line.trim().length() > 0 && line.startsWith(" ") == false) 
				addWarning(line);
			LOGGER.warn(line);
		}
	}

	/**
	 * Executes the Relativity Client command line application to load the data.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ParameterException
	 */
	private void loadOverlay(String overlayLocation)
			throws IOException, InterruptedException, ParameterException {
		

		// ---- Print details of the Relativity overlay in Execution log ----
		addExecutionLog(iu.getFormattedString("RelativityCsvOverlayOperation.Log.OverlayLocation", overlayLocation));
		addExecutionLog(iu.getFormattedString("RelativityCsvOverlayOperation.Log.OverlayBehavior", relativityOverlayBehavior));

		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
		ThirdPartyAuthenticationMethod authenticationMethod = ThirdPartyAuthenticationMethod.USERNAME_PASSWORD;
		String authenticationMethodString = executionContext.evalParameters("{wfn_relativity_authentication_method}", this);
		try {
			authenticationMethod = ThirdPartyAuthenticationMethod.valueOf(authenticationMethodString);
			if (authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE) {
				// Authorization code login takes no username, but the client still expects a value
				// in this position, so a placeholder is passed.
				relativityUsername = "none";
			}
		} catch (Exception e) {
			// An unrecognised value falls back to username and password.
			LOGGER.error("Failed to parse authentication method with value " + authenticationMethodString + " for relativity", e);
		}
		// ---- Generate the Relativity Client command line ----
		String[] relativityClientCommandArray = new String[] {
				RelativityUtils.getRelativityClientPath(relativityClientVersion),
				"import",
				relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint,
				relativityUsername,
				"\"" + relativityPassword + "\"",
				"\"" + ((relativityMappingLocation.length() > 0) ?
					relativityMappingLocation :
					"none" // Load the overlay without a mapping file
					) + "\"",
				"\"" + settingsFile.getAbsolutePath() + "\"", // settings file path
				"\"" + overlayLocation + "\"", // Location of the CSV
				relativityWorkspaceId,
				"0",  // id of source workspace (0 is default)
				relativityImportThreads,
				relativityImportThreadTimeout,
				relativityImportThreadRetries,
				relativityPatchInvalidEntries,
				relativityOverlayBehavior.getValue()
		};
		// For debugging to see the command line
		String commandLine = String.join(" ", relativityClientCommandArray);
		// Masks the password before logging; this assumes the password is not empty, since
		// replacing an empty string would insert the mask between every character.
		LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]")); // Let's clear the log from passwords

		// ---- Enable Relativity Client and handle output ----
		relativityLoadProcess = Runtime.getRuntime().exec(relativityClientCommandArray);

		// Get references to the standard output and error reader so we can read those streams 
		BufferedReader standardInputReader = new BufferedReader(
				new InputStreamReader(relativityLoadProcess.getInputStream()));
		// Both streams are drained on their own threads; a full pipe buffer would otherwise block
		// the client and waitFor would never return.
		BufferedReader errorReader = new BufferedReader(
				new InputStreamReader(relativityLoadProcess.getErrorStream()));

		// Set up our thread that captures Relativity Client's output
		readStandardOutputThread = new Thread(() -> {
			try {
				readOutputStream(standardInputReader);
			} catch (IOException ex) {
				LOGGER.error("Cannot read standard output stream", ex);
				addWarning(ex.getLocalizedMessage());
			} finally {
				try {
					standardInputReader.close();
				} catch (IOException ex) {
					LOGGER.error("Cannot close stream", ex);
				}
			}
		});
		readStandardOutputThread.setName("Automate Relativity Standard Output Thread");
		readStandardOutputThread.start();

		// Set up the thread that captures Relativity Client's error output
		readStandardErrorThread = new Thread(() -> {
			try {
				readErrorStream(errorReader);
			} catch (IOException ex) {
				LOGGER.error("Cannot read standard error stream", ex);
				addWarning(ex.getLocalizedMessage());
			} finally {
				try {
					errorReader.close();
				} catch (IOException ex) {
					LOGGER.error("Cannot close stream", ex);
				}
			}
		});
		readStandardErrorThread.setName("Automate Relativity Standard Error Thread");
		readStandardErrorThread.start();
		// Waits for the process to exit, then for the reader threads to drain the last output.
		int returnCode = relativityLoadProcess.waitFor();
		readStandardOutputThread.join();
		readStandardErrorThread.join();

		if (returnCode != 0) {
			addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode", returnCode));
		}
	}

	/**
	 * Trigger workflow to stop and then spawn a thread that will force stop the
	 * operation.
	 */
	@Override
	public void stopTriggered() {
		LOGGER.info("Stop triggered");
		// Spawn a thread that will try multiple times to stop the load
		Thread thread = new Thread(() -> {
			// While in stopping state try to stop the last process more times
			// Sometimes it can take a while for the process to actually stop
			while (executionState == ExecutionState.STOPPING) {
				// Retried every second while the state stays STOPPING, since a forced kill may not
				// take effect at once.
				stopLoad();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
				}
			}
		});
		thread.setName("Automate - Operation "+getOperationName()+" Stop request");
		thread.start();
	}

	/**
	 * Attempt to force stop the Relativity Client command line process
	 */
	private void stopLoad() {
		if (relativityLoadProcess != null) {
			LOGGER.info("Attempting to destroy Relativity load process");
			try {
				relativityLoadProcess.destroyForcibly();
			} catch (Exception e) {
				LOGGER.error("Cannot destroy Relativity load process", e);
			}
			// The stop is only recorded once the process has really exited; otherwise the next
			// retry checks again.
			if (relativityLoadProcess.isAlive() == false) {
				trackStopped();
			}
		}
	}

	/**
	 * Override getPercentageComplete to monitor progress of the load
	 */
	@Override
	protected double getPercentageComplete() {
		if (linesInScope == 0) {
			// A small non-zero value while the total is unknown, so progress shows as started
			// rather than zero.
			return 0.0001;
		}
		// Example: 250 items loaded of 1000 lines gives 0.25.
		double result = (double) itemsLoadedMetadata.get() / linesInScope;
		return result;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1.0;

		percentageComplete = getNormalizedPercentageComplete();
		if (Double.isNaN(percentageComplete) == false)
			result = String.format("%.2f%%", percentageComplete * 100.0);

		if (result.length() > 0)
			result += " / ";

		// While no record count has been read yet, parsing is shown instead of an item count.
		if (linesInScope == 0) {
			result += iu.getString("RelativityCsvOverlayOperation.Progress.ParsingOverlay");
		} else if (itemsLoadedMetadata != null) {
			AtomicInteger itemsStagingMetadata = itemsLoadedMetadata;
			result += iu.getNumeralString("RelativityCsvOverlayOperation.Progress.LoadingItems",itemsStagingMetadata.get()); 
		}

		return result;
	}
}

/*
 * Runs a PowerShell interpreter on a script, which is either a given file or inline code written
 * to a temporary .ps1 file, on a background worker thread. It streams the process's standard
 * output into execution logs and its error stream into warnings through two reader threads. After
 * the run it records the exit code in {last_exit_code} and turns each file the script left in a
 * temporary parameters folder into a custom parameter. startTriggered prepares parameters and
 * starts the worker, which calls runExternalApplication and then waitForIo. stopTriggered,
 * stopLoad and abort kill the process tree through the fields these threads share.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.general.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.tools.ant.types.Commandline;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PowerShellOperationImplementation extends PowerShellOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PowerShellOperationImplementation.class);

	/**
	 * Checked after the process finishes; when true, a fatal-error warning replaces the exit-code
	 * log.
	 */
	private transient boolean externalApplicationFatalErrorOccurred = false;
	/**
	 * Null until runExternalApplication starts the process; stopLoad, abort and the progress text
	 * all branch on that.
	 */
	private transient Process externalApplicationLoadProcess;
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	/**
	 * Set only in inline-code mode, and deleted in the worker's finally block.
	 */
	private transient Path temporaryPowerShellScript;
	private transient Path effectivePowerShellScript;
	/**
	 * Used only in the logged command line; the process receives the fully evaluated
	 * powerShellArguments instead.
	 */
	private transient String maskedPowerShellArguments;

	@Override
	protected void startTriggered() throws Exception {

		// Evaluation and the checks below run on the caller's thread, so their failures are thrown
		// from startTriggered rather than recorded as an ERROR state.
		applicationLocation = executionContext.evalParameters(applicationLocation, this);

		// Create a temporary folder to store PowerShell parameters
		String parametersTempDir = Files.createTempDirectory("powershell_" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC))).toFile().getAbsolutePath();
		LOGGER.info("Parameters folder: " + parametersTempDir);
		// Exposes the folder to the script as {powershell_parameters}; whatever regular files the
		// script writes there are imported as parameters after the run.
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{powershell_parameters}", parametersTempDir)));

		// Evaluate PowerShell script
		powerShellFileName = executionContext.evalParameters(powerShellFileName, this);
		powerShellCode = executionContext.evalParameters(powerShellCode, this);
		// Evaluate PowerShell arguments
		maskedPowerShellArguments = powerShellArguments;
		// Null or empty arguments skip evaluation, and the masked copy stays equal to them.
		if (powerShellArguments != null && !powerShellArguments.equals("")) {
			maskedPowerShellArguments = executionContext.evalParameters(powerShellArguments, this, false, false);
			powerShellArguments = executionContext.evalParameters(powerShellArguments, this);
		}

		final File externalApplication = new File(applicationLocation);

		if (!externalApplication.exists()) {
			throw new FileNotFoundException(iu.getFormattedString("RunExternalApplicationOperation.Exception.FileNotFound", externalApplication.getAbsolutePath()));
		}

		// Starts empty and receives a value only when the process ends without a fatal error.
		executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_exit_code}", "")));

		startTriggerThread = new Thread(() -> {

			try {

				// A directory location runs nothing here and is rejected by the check after this
				// block.
				if (externalApplication.isFile()) {

					if (usePowerShellFile) {
						effectivePowerShellScript = Paths.get(powerShellFileName);
					} else {
						temporaryPowerShellScript = FileUtils.createTempFilePath("Automate", ".ps1");
						effectivePowerShellScript = temporaryPowerShellScript;
						LOGGER.info("Creating temporary PowerShell script file " + effectivePowerShellScript);
						FileUtils.writeToFile(powerShellCode, effectivePowerShellScript);
					}

					runExternalApplication();
					// The exit value is read only after waitForIo, so the process has normally
					// ended and both streams are drained by then.
					waitForIo();

					if (externalApplicationFatalErrorOccurred) {
						addWarning(iu.getString("PowerShellOperation.Warning.FatalError"));
					} else {
						// Log exit value normally
						if (externalApplicationLoadProcess != null) {
							final int exitValue = externalApplicationLoadProcess.exitValue();
							if (exitValue != 0) {
								addWarning(iu.getFormattedString("PowerShellOperation.Log.ExitValue", exitValue));
							} else {
								addExecutionLog(iu.getFormattedString("PowerShellOperation.Log.ExitValue", exitValue));
							}
							// Stored as text, so exit 3 gives "3" together with a warning, while
							// exit 0 gives "0" and an ordinary log line.
							executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_exit_code}", "" + exitValue)));
						}
					}

				}

				// A location that is not an executable file ends in ERROR. Returning here skips
				// the parameter import and trackFinished, though the finally block still runs.
				if (!externalApplication.isFile() || !externalApplication.canExecute()) {
					exception = new IllegalArgumentException(iu.getFormattedString("RunExternalApplicationOperation.Exception.NotValidFile", externalApplication.getAbsolutePath()));
					executionState = ExecutionState.ERROR;
					return;
				}

			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				stopLoad(true);
				return;
			} finally {
				// Runs on every exit path from the try, including the early returns, but only in
				// inline-code mode; a given script file is never deleted.
				if (!usePowerShellFile) {
					LOGGER.info("Deleting temporary PowerShell script file " + temporaryPowerShellScript);
					try {
						FileUtils.deleteRecursively(temporaryPowerShellScript);
					} catch (IOException e) {
						LOGGER.warn("Cannot delete temporary PowerShell script " + temporaryPowerShellScript);
					}
				}
			}

			// Read parameters from the parameter folder and remove it
			try (Stream<Path> paths = Files.walk(Paths.get(parametersTempDir))) {
				// Files.walk also descends into subfolders. A file named result.txt becomes a
				// parameter named result, after normalization.
				paths.filter(candidatePath -> Files.isRegularFile(candidatePath))
						.forEach(path -> {

							String filename = path.getFileName().toString();
							String parameterName = FileUtils.getFileNameWithoutExtension(filename);
							try {
								String parameterValue = FileUtils.readFileWithAutodetectEncoding(path.toFile());
								final String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
								final StaticParameter parameter = new StaticParameter(normalizedParameterName, parameterValue);
								trackParameter(parameter);
								addExecutionLog("Setting parameter " + normalizedParameterName);
								executionContext.getExecutionCustomParameters().put(parameter);
							} catch (IOException e1) {
								// A file that cannot be read only adds a warning; the other files
								// are still imported.
								LOGGER.warn("Cannot read parameter file " + filename, e1);
								addWarning(iu.getFormattedString("PowerShellOperation.Warning.CannotSetParameter", parameterName, ExceptionUtils.getExceptionPrintableMessage(e1)));
							}
						});
			} catch (IOException e) {
				LOGGER.warn("Cannot read parameters folder " + parametersTempDir, e);
				addWarning(iu.getFormattedString("PowerShellOperation.Warning.CannotSetParameters", ExceptionUtils.getExceptionPrintableMessage(e)));
			}
			try {
				// The folder is removed whether or not the import succeeded.
				org.apache.commons.io.FileUtils.deleteDirectory(Paths.get(parametersTempDir).toFile());
			} catch (IOException e) {
				LOGGER.warn("Cannot delete parameters folder", e);
			}

			// Reached only when neither error path returned early.
			trackFinished();

		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Each line has ANSI colour codes removed before logging. Thread.interrupted clears the flag
	 * and ends reading, but it is only checked after a line arrives, so a blocked read waits until
	 * the pipe yields data or ends.
	 */
	public void readOutputStream(BufferedReader standardInputReader) throws IOException {

		String line = "";

		while ((line = standardInputReader.readLine()) != null) {

			if (Thread.interrupted()) {
				return;
			}

			line = FormattingUtils.removeAnsiColors(line);
			addExecutionLog(line);
		}
	}

	public void readErrorStream(BufferedReader errorReader) throws IOException {

		String line;

		while ((line = errorReader.readLine()) != null) {

			if (Thread.interrupted()) {
				return;
			}

			line = FormattingUtils.removeAnsiColors(line);
			// Blank lines and lines starting the CLIXML markers are kept out of warnings, yet
			// every line is still written to the log at warn level.
			if (line.trim().length() > 0 && !line.startsWith("#< CLIXML") && !line.startsWith("<Objs")) {
				addWarning(line);
			}
			LOGGER.warn(line);
		}
	}

	/**
	 * Waits for the process first and then joins both readers, so all output is logged before the
	 * exit code is reported. An interrupt just ends the wait with a log entry.
	 */
	private void waitForIo() {
		try {
			externalApplicationLoadProcess.waitFor();
			readStandardOutputThread.join();
			readStandardErrorThread.join();
		} catch (InterruptedException e) {
			LOGGER.warn("Thread interrupted");
		}
	}

	public void runExternalApplication() throws IOException, InterruptedException {

		addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.PowerShellApplication", applicationLocation));
		if (usePowerShellFile) {
			addExecutionLog(iu.getFormattedString("PowerShellOperation.Log.ScriptPath", effectivePowerShellScript));
		}

		// The command is the interpreter path, then the absolute script path, then any arguments.
		List<String> commandLine = new ArrayList<>();
		commandLine.add(applicationLocation);
		commandLine.add(effectivePowerShellScript.toAbsolutePath().toString());
		// Arguments are appended only in script-file mode; inline code runs without them.
		if (usePowerShellFile && powerShellArguments != null && powerShellArguments.length() > 0) {

			LOGGER.info("Command: " + String.join(" ", commandLine)  + " " + maskedPowerShellArguments);
			// Splits on whitespace while honouring quotes, so -Name "a b" -X 1 becomes -Name, a b,
			// -X, 1. On Windows, a b is then wrapped as 'a b'.
			String[] arguments = Commandline.translateCommandline(powerShellArguments);
			for (String argument : arguments) {
				if (OsUtils.getOsWindows() && argument.contains(" ")) {
					commandLine.add("'" + argument + "'");
				} else {
					commandLine.add(argument);
				}
			}
		} else {
			LOGGER.info("Command: " + String.join(" ", commandLine));
		}
		final ProcessBuilder builder = new ProcessBuilder(commandLine);
		externalApplicationLoadProcess = builder.start();
		LOGGER.info("Application Running");

		// Each stream is read on its own thread so that neither pipe can fill up and stall the
		// process while the other is being read.
		final BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(externalApplicationLoadProcess.getInputStream()));
		final BufferedReader errorReader = new BufferedReader(new InputStreamReader(externalApplicationLoadProcess.getErrorStream()));

		readStandardOutputThread = new Thread(() -> {
			try {
				try {
					readOutputStream(standardInputReader);
				} catch (IOException e) {
					LOGGER.error("Cannot read standard output stream", e);
					addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
				}
			} finally {
				try {
					// Closed in finally, so the reader is released whether reading ended normally,
					// by interrupt or by an IOException.
					standardInputReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardOutputThread.setName("Automate Run External Application Standard Output Thread");
		readStandardOutputThread.start();

		readStandardErrorThread = new Thread(() -> {
			try {
				try {
					readErrorStream(errorReader);
				} catch (IOException e) {
					LOGGER.error("Cannot read standard error stream", e);
					addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
				}
			} finally {
				try {
					errorReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardErrorThread.setName("Automate Run External Application Standard Error Thread");
		readStandardErrorThread.start();
	}

	/**
	 * Returns at once. A helper thread repeats stopLoad every second for as long as executionState
	 * stays STOPPING, which covers the case where the process has not started yet or outlives a
	 * kill attempt.
	 */
	@Override
	protected void stopTriggered() {

		LOGGER.info("Stop triggered");

		final Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				stopLoad(false);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOGGER.warn("Thread interrupted, attempting to stop process", e);
					Thread.currentThread().interrupt();
				}
			}
		});
		thread.setName("Automate - Operation " + getOperationName() + " Stop request");
		thread.start();
	}

	/**
	 * Does nothing while no process exists. It interrupts the worker, forcibly kills descendants
	 * before the process itself, then interrupts both readers. Non-silent calls report
	 * trackStopped only once the process is no longer alive.
	 */
	private void stopLoad(final boolean silent) {
		if (externalApplicationLoadProcess != null) {

			LOGGER.info("Attempting to destroy external application load process");

			try {
				startTriggerThread.interrupt();
			} catch (Exception e) {
				LOGGER.error("Cannot interrupt thread", e);
			}

			try {
				externalApplicationLoadProcess.descendants().forEach(ProcessHandle::destroyForcibly);
				externalApplicationLoadProcess.destroyForcibly();
			} catch (Exception e) {
				LOGGER.error("Cannot destroy external application process", e);
			}
			readStandardErrorThread.interrupt();
			readStandardOutputThread.interrupt();

			if (!silent && !externalApplicationLoadProcess.isAlive()) {
				trackStopped();
			}
		}
	}

	/**
	 * Kills the process tree after the superclass abort, without interrupting the threads or
	 * calling trackStopped.
	 */
	@Override
	public void abort() {
		super.abort();
		if (externalApplicationLoadProcess != null) {
			try {
				externalApplicationLoadProcess.descendants().forEach(ProcessHandle::destroyForcibly);
				externalApplicationLoadProcess.destroyForcibly();
			} catch (Exception e) {
				LOGGER.error("Cannot destroy external application process", e);
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		// The run's progress cannot be measured, so a numeric percentage is always 0.
		return 0;
	}

	/**
	 * Gives the starting text before launch and the finished text once the process and both
	 * readers are done. In between it returns an empty string.
	 */
	@Override
	public String getPrintablePercentageComplete() {

		String result = "";

		if (externalApplicationLoadProcess == null) {
			result = iu.getString("RunExternalApplicationOperation.Progress.StartingApplication");
		} else if (!externalApplicationLoadProcess.isAlive() && !readStandardErrorThread.isAlive() && !readStandardOutputThread.isAlive()) {
			result = iu.getString("RunExternalApplicationOperation.Progress.Finished");
		}

		return result;
	}
}

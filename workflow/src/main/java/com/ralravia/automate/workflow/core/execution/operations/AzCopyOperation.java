/*
 * Runs AzCopy as a child process and turns its console output and log file into progress figures,
 * per-MIME-type volume tallies and warnings. runExternalApplication picks the first AzCopy
 * executable that exists, sets proxy and stat environment variables, starts the process and starts
 * one reader thread for stdout and one for stderr. The stdout reader parses progress lines into
 * shared fields. The first time it sees the log-file line, it starts a third thread that tails
 * that log and calls itemProcessed for each download that succeeds or fails. Callers must run
 * runExternalApplication, then waitForIo, then logResults. stopTriggered destroys the process and
 * interrupts the log thread.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class AzCopyOperation extends NativeMimeTypeVolumesUtilizationOperation{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzCopyOperation.class);

	// fields associated with progress
	private transient long totalFilescCopied;
	private transient long totalFilesFailed;
	/**
	 * Keyed by MIME type and recreated on each run. The log thread adds entries while callers read
	 * the values, so get-or-create is done while synchronized on this map.
	 */
	private transient Map<String, MimeTypeVolume> mimeTypeVolumes;
	private transient String stageName;
	private transient Process azCopyProcess;
	private transient boolean copyStarted;
	/**
	 * Held as a fraction from 0 to 1, not as a percent, because the parsed figure is divided by
	 * 100.
	 */
	private transient double azCopyPercentageComplete;
	private transient double throughputMbps;
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;
	private transient Thread readLogFileThread;
	/**
	 * Set by the stdout reader when a line starts with "failed to"; a later such line replaces it.
	 * The subclass rethrows it after waitForIo, so AzCopy can report a failure even when the
	 * process itself ends.
	 */
	protected transient Exception inferredException;
	private transient Pattern logFilePattern = Pattern.compile("Log file is located at: (.*)");
	/**
	 * The groups are percent, done, failed and throughput. For example, "12.5 %, 40 Done, 2
	 * Failed, 0 Pending, 0 Skipped, 42 Total, 2-sec Throughput (Mb/s): 8.3" yields 0.125, 40, 2
	 * and 8.3.
	 */
	private transient Pattern detailedPattern = Pattern.compile(
			"^([\\d\\.]+) %, ([\\d]+) Done, ([\\d\\.]+) Failed, [\\d\\.]+ Pending, [\\d\\.]+ Skipped, [\\d\\.]+ Total, 2-sec Throughput \\(Mb\\/s\\): ([\\d\\.]+).*");
		/**
		 * Fallback for progress lines that carry no throughput figure; it captures only percent,
		 * done and failed.
		 */
		private transient Pattern simplePattern = Pattern.compile("^([\\d\\.]+) %, ([\\d]+) Done, ([\\d\\.]+) Failed.*");
	private transient Pattern downloadSuccessfull = Pattern.compile(".*DOWNLOADSUCCESSFUL: (.*)");
	/**
	 * Captures the text up to the next colon as the path; readLogFileStream trims it before use.
	 */
	private transient Pattern downloadFailed = Pattern.compile(".*FAILED: ([^:]*).*");
	/**
	 * Searched in list order, and the first path that exists is used, so the install-directory
	 * copy wins over the system locations.
	 */
	private transient List<String> azCopyLocations = new ArrayList<String>(
			Arrays.asList(SystemUtils.getProgramFilesDir() + "\\Nuix\\Automate\\bin\\azcopy\\azcopy.exe",
					"/usr/bin/azcopy", "/usr/local/bin/azcopy"));

	/**
	 * Resets the progress fields, then returns as soon as the process and its reader threads have
	 * started; it does not wait for the copy. Throws IOException if none of the locations exists.
	 */
	public void runExternalApplication(List<String> commandLineArguments) throws IOException, InterruptedException {
		mimeTypeVolumes = new HashMap<>();
		totalFilescCopied = 0;
		totalFilesFailed = 0;
		azCopyPercentageComplete = 0.0;
		Path applicationPath = null;

		for (String location : azCopyLocations) {
			Path locationPath = Paths.get(location);

			if (Files.exists(locationPath)) {
				applicationPath = locationPath;
				break;
			}
		}

		if (applicationPath == null) {
			throw new IOException(iu.getString("AzCopy.Error.CannotFindAzCopy"));
		}

		addExecutionLog(iu.getString("AzCopy.Log.StartingApplication"));

		List<String> commandLine = new ArrayList<>();
		commandLine.add(applicationPath.toString());
		commandLine.addAll(commandLineArguments);
		ProcessBuilder builder = new ProcessBuilder(commandLine);
		builder.environment().put("AZCOPY_PARALLEL_STAT_FILES", "true");
		NetworkConfiguration networkConfiguration = NetworkConfiguration.fromSystemProperties();
		if(networkConfiguration.isProxyConfigured()) {
			LOGGER.info("Setting azcopy proxy settings");
			// AzCopy reads its proxy from the environment, given here as host:port; the non-proxy
			// hosts are joined with commas into NO_PROXY, which is set only when that list is not
			// empty.
			builder.environment().put("HTTPS_PROXY", networkConfiguration.getProxyHost() + ":" + networkConfiguration.getProxyPort());
			Collection<String> nonProxyHosts = networkConfiguration.getNonProxyHosts();
			if(!nonProxyHosts.isEmpty()) {
				builder.environment().put("NO_PROXY", String.join(",", nonProxyHosts));
			}
		}
		azCopyProcess = builder.start();
		LOGGER.info("Application Running");
		// Each pipe is drained on its own thread so the child does not stall on a full output
		// buffer.
		final BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(azCopyProcess.getInputStream()));
		final BufferedReader errorReader = new BufferedReader(new InputStreamReader(azCopyProcess.getErrorStream()));
	
		readStandardOutputThread = new Thread(() -> {
			try {
				readOutputStream(standardInputReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard output stream", e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					standardInputReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardOutputThread.setName("azcopy stdout");
		readStandardOutputThread.start();
		readStandardErrorThread = new Thread(() -> {
			try {
				readErrorStream(errorReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard error stream", e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					errorReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardErrorThread.setName("azcopy stderr");
		readStandardErrorThread.start();
	}

	/**
	 * Tails a file that AzCopy is still writing. At end of file it sleeps 100 ms and retries for
	 * as long as the process is alive. It ends when the file reaches end of file after the process
	 * has exited, or when the thread is interrupted.
	 */
	public void readLogFileStream(BufferedReader logFileReader) throws IOException {
		LOGGER.info("Starting log reader");
		String line;
		long lines = 0;

		while (((line = logFileReader.readLine()) != null) || (azCopyProcess != null && azCopyProcess.isAlive())) {
			if (Thread.interrupted()) {
				return;
			}

			if (line != null) {
				lines++;

				try {
					Matcher m = downloadSuccessfull.matcher(line);

					if (m.matches()) {
						// Strips the Windows extended-length prefix \\?\ so the path resolves for
						// size and extension lookups.
						itemProcessed(Paths.get(m.group(1).replace("\\\\?\\", "")), false);
					}

					// Both patterns are tried on every line, and a failed download is still passed
					// to itemProcessed with failed set.
					m = downloadFailed.matcher(line);

					if (m.matches()) {
						LOGGER.warn("Cannot download file, " + line);
						itemProcessed(Paths.get(m.group(1).replace("\\\\?\\", "").trim()), true);
					}
				} catch (Exception e) {
					// Just print out the error
					LOGGER.warn("Cannot handle log line", e);
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		LOGGER.info("Finished reading " + lines + " lines from log");
	}

	/**
	 * Besides parsing progress, this reader publishes the {azcopy_log_file} parameter and starts
	 * the log tailer. Each parse step has its own catch, so one bad line never stops the loop.
	 */
	public void readOutputStream(BufferedReader standardInputReader) throws IOException {
		LOGGER.info("Starting stdout reader");
		String line = "";

		while ((line = standardInputReader.readLine()) != null) {
			if (Thread.interrupted()) {
				return;
			}

			boolean match = false;

			if (line.toLowerCase().startsWith("failed to")) {
				inferredException = new IOException(line);
			}

			try {
				final Matcher m = logFilePattern.matcher(line);
				
				if (m.matches()) {
					final String logFile = m.group(1);
					LOGGER.info("Detected log file: " + logFile);
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{azcopy_log_file}", logFile)));
					addExecutionLog(iu.getFormattedString("AzureContainerDownloadOperation.Log.AzCopyLog", logFile));
					
					// Guards against starting a second tailer if the log-file line appears again.
					if(readLogFileThread == null) {
						readLogFileThread = new Thread(() -> {
							BufferedReader logFileReader = null;
							
							try {
								logFileReader = Files.newBufferedReader(Paths.get(logFile));
								readLogFileStream(logFileReader);
							} catch (IOException e) {
								LOGGER.error("Cannot read standard output stream", e);
								addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
							} finally {
								try {
									if (logFileReader != null) {
										logFileReader.close();
									}
								} catch (IOException e) {
									LOGGER.error("Cannot close stream", e);
								}
							}
						});
						readLogFileThread.start();
					}					
				} 
			} catch (Exception e) {
				LOGGER.warn("Cannot parse azcopy");
			}
				
			try {
				final Matcher m = detailedPattern.matcher(line);

				if (m.matches()) {
					azCopyPercentageComplete = Double.parseDouble(m.group(1)) / 100.0;
					totalFilescCopied = Long.parseLong(m.group(2));
					totalFilesFailed = Long.parseLong(m.group(3));
					throughputMbps = Double.parseDouble(m.group(4));
					match = true;
					copyStarted = true;
				} 
			} catch (Exception e) {
				LOGGER.warn("Cannot parse azcopy");
			}

			// Falls back to the simple form only if the detailed form did not match. It zeroes the
			// throughput so that getPrintablePercentageComplete drops it.
			if (!match) {
				try {
					final Matcher m = simplePattern.matcher(line);

					if (m.matches()) {
						azCopyPercentageComplete = Double.parseDouble(m.group(1)) / 100.0;
						totalFilescCopied = Long.parseLong(m.group(2));
						totalFilesFailed = Long.parseLong(m.group(3));
						throughputMbps = 0.0;
						copyStarted = true;
					} 
				} catch (Exception e) {
					LOGGER.warn("Cannot parse azcopy");
				}
			}


			LOGGER.info("azcopy: " + line);
		}

		LOGGER.info("Finished reading stdout");
	}

	/**
	 * Every stderr line is logged, but only non-blank lines that do not start with a space become
	 * warnings; indented lines are treated as continuations.
	 */
	public void readErrorStream(BufferedReader errorReader) throws IOException {
		LOGGER.info("Starting stderr reader");
		String line;

		while ((line = errorReader.readLine()) != null) {
			if (Thread.interrupted()) {
				return;
			}

			if (line.trim().length() > 0 && ! line.startsWith(" ")){
				addWarning(line);
			}

			LOGGER.warn(line);
		}

		LOGGER.info("Finished reading stderr");
	}

	/**
	 * The order matters. Once the process exits, stdout and stderr reach end of file. Joining the
	 * stdout thread first ensures readLogFileThread has been assigned if it was ever going to be,
	 * and the tailer then finishes because the process is no longer alive. An interrupt is logged
	 * and the wait is abandoned.
	 */
	protected void waitForIo() {
		try {
			azCopyProcess.waitFor();
			readStandardOutputThread.join();
			readStandardErrorThread.join();

			if (readLogFileThread != null) {
				readLogFileThread.join();
			}
		} catch (InterruptedException e) {
			LOGGER.warn("Thread interrupted");
		}
	}

	/**
	 * Destroying the process ends both pipes. The tailer is interrupted so that it returns at once
	 * instead of draining the rest of the log.
	 */
	@Override
	public void stopTriggered() {
		stopRequested = true;
		if (azCopyProcess != null) {
			try {
				azCopyProcess.destroy();
			} catch (Exception e) {
				LOGGER.warn("Cannot stop process", e);
			}
		}

		if (readLogFileThread != null){
			try {
				readLogFileThread.interrupt();
			} catch (Exception e) {
				LOGGER.warn("Cannot interrupt thread");
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		return azCopyPercentageComplete;
	}

	/**
	 * Builds a string of the form percent / stage, then files done, then / failed, then /
	 * throughput. Each part appears only when it has a value. The stage switches from scanning to
	 * copying once any progress line has been parsed.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (copyStarted) {
			stageName = iu.getString("AzCopy.Stage.Copying");
		} else {
			stageName = iu.getString("AzCopy.Stage.Scanning");
		}

		if (stageName != null && stageName.length() > 0){
			if (result.length() > 0){
				result += " / ";
			}

			result += stageName;
		}

		if(totalFilescCopied > 0){
			result += " ";
			result += iu.getNumeralString("AzCopy.Progress.FilesProcessed", totalFilescCopied);
		}

		if(totalFilesFailed > 0){
			result += " / ";
			result += iu.getNumeralString("AzCopy.Progress.FilesFailed", totalFilesFailed);
		}

		if(throughputMbps > 0){
			result += " / ";
			result += " " + iu.getFormattedString("AzCopy.Progress.Throughput", String.format("%.2f", throughputMbps));
		}

		return result;
	}

	/**
	 * Maps the file extension to a MIME type. A success raises the audited, physical and item
	 * counts and adds the file size to the audited, digest and physical sizes. If the size cannot
	 * be read, the counts are still raised but no size is added. A failure is only reported to
	 * trackItemProcessedFailed.
	 */
	public void itemProcessed(Path destinationPath, boolean failed) {
		String fileExtension = FileUtils.getFileExtension(destinationPath.getFileName().toString()).toLowerCase();
		String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
		iu.getString("MimeType.Stage.download");
		
		if (!failed) {
			MimeTypeVolume mimeTypeVolume = null;

			synchronized (mimeTypeVolumes) {
				mimeTypeVolume = mimeTypeVolumes.get(mimeType);

				if (mimeTypeVolume == null) {
					mimeTypeVolume = new MimeTypeVolume();
					mimeTypeVolume.setMimeTypeId(mimeType);
					mimeTypeVolumes.put(mimeType, mimeTypeVolume);
				}
			}

			mimeTypeVolume.incrementAuditedCount();
			mimeTypeVolume.incrementPhysicalCount();
			mimeTypeVolume.incrementItemsCount();

			try {
				long size = Files.size(destinationPath);
				mimeTypeVolume.addAuditedSize(size);
				mimeTypeVolume.addDigestSize(size);
				mimeTypeVolume.addPhysicalSize(size);
			} catch (IOException e) {
				
			}
		}
		
		addOperationRunningLog(iu.getFormattedString("OperationStats.Copied", destinationPath));
		trackItemProcessedFailed(mimeType, "download", failed);
	}

	/**
	 * Returns a new list, so callers can iterate it while the log thread keeps adding types.
	 */
	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		return new ArrayList<>(mimeTypeVolumes.values());
	}

	/**
	 * The total volume is the sum of the audited sizes, which are bytes read from the downloaded
	 * files.
	 */
	@Override
	public long getVolume(WorkflowExecution workflowExecution) {
		long volume = 0;

		for (MimeTypeVolume mimeTypeVolume : getMimeTypeVolumes()) {
			volume += mimeTypeVolume.getAuditedSize();
		}

		return volume;
	}
	
	/**
	 * Reports the last done and failed counts parsed from stdout; a warning is added only when the
	 * failed count is above zero.
	 */
	protected void logResults() {
		addExecutionLog(iu.getNumeralString("AzCopy.CopyNBlobs", totalFilescCopied));
		
		if (totalFilesFailed > 0) {
			addWarning(iu.getNumeralString("AzCopy.FailedCopyNBlobs", totalFilesFailed));
		}
	}
}

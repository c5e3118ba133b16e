/*
 * Downloads the completed exports picked by the operation's identifiers into an empty local
 * directory, with one subdirectory per export. startTriggered gathers and filters the exports and
 * totals their files and sizes. It then hands the work to a separate download thread, while the
 * calling thread polls every five seconds and forwards stop requests until the download thread
 * sets the complete flag. Inside that thread each export's files are fetched concurrently from the
 * Cloud Storage JSON API with per-file retries, and a scheduled task samples every
 * DownloadObserver to total progress, compute speed and interrupt stalled transfers. Progress
 * reporting reads the shared atomic counters these threads update, and errors are collected and
 * thrown together once all downloads end.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.vault.VaultExport;
import com.ralravia.automate.utils.models.internal.vault.export.CloudStorageFile;
import com.ralravia.automate.utils.models.internal.vault.export.CloudStorageSink;
import com.ralravia.automate.utils.models.internal.vault.export.ExportStatus;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.vault.VaultOperationException;
import com.ralravia.automate.workflow.core.utils.vault.VaultRestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.input.BoundedInputStream;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;

public class VaultDownloadExportsOperationImplementation extends VaultDownloadExportsOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VaultDownloadExportsOperation.class);
	private static final String STORAGE_API_URL = "https://storage.googleapis.com/storage/v1/b";
	private static final int BUFFER_SIZE = 65536;

	/**
	 * totalFileCount and totalSize are summed before downloading starts and only read afterwards.
	 * The atomic fields below are shared between the calling thread, the download thread, the
	 * per-file tasks and the observer task.
	 */
	private transient int totalFileCount;
	private transient long totalSize;
	private transient AtomicLong totalSizeWritten;
	private transient AtomicLong downloadSpeed;
	private transient AtomicInteger filesFinishedCount;
	private transient AtomicBoolean atomicStopRequested;

	@Override
	public void startTriggered()
	{
		runStartTriggeredThread(() ->
		{
			initialize();

			// Parameter references in the location are resolved before it is used as a path.
			downloadLocation = executionContext.evalParameters(downloadLocation, this);
			exportIdentifiers = normalizeListIdentifiers(exportIdentifiers);

			stageName = iu.getString("VaultDownloadExportsOperation.Stage.GettingExports");
			VaultExportsOperation.FilteredResult<VaultExport> result = getFilteredVaultExports(exportIdentifierType, exportIdentifiers, includeLinkedExports);
			List<VaultExport> exports = result.values;

			if (exports.isEmpty())
			{
				addWarning(iu.getString("VaultDownloadExportsOperation.Log.CouldNotFindExports"));
				return;
			}

			addExecutionLog(iu.getNumeralString("VaultDownloadExportsOperation.Log.FoundExports", exports.size()));

			int totalExports = exports.size();
			// Only exports whose status is COMPLETED are kept. For example, 5 found with 2 still
			// in progress gives a warning that 2 were skipped.
			exports.removeIf(export -> export == null || export.getStatus() != ExportStatus.COMPLETED);

			int exportsRemoved = totalExports - exports.size();
			if (exportsRemoved > 0)
			{
				addWarning(iu.getNumeralString("VaultDownloadExportsOperation.Log.SkippedNonCompletedExports", exportsRemoved));
			}

			for (VaultExport export : exports)
			{
				if (export.getCloudStorageSink() != null && export.getCloudStorageSink().getFiles() != null)
				{
					totalFileCount += export.getCloudStorageSink().getFiles().size();

					// Sizes arrive as strings and are parsed to longs, and a file with no size
					// counts as 0. totalSize is the base of the byte-progress ratio in
					// getPercentageComplete.
					totalSize += export.getCloudStorageSink().getFiles().stream()
						.mapToLong(file -> file.getSize() != null ? Long.parseLong(file.getSize()) : 0)
						.sum();
				}
			}

			addExecutionLog(iu.getFormattedString("VaultDownloadExportsOperation.Log.TotalFileCount", totalFileCount));
			addExecutionLog(iu.getFormattedString("VaultDownloadExportsOperation.Log.TotalSize", FormattingUtils.sizeToDisplaySize(totalSize)));

			// A stop requested during the lookup ends the operation here, before any directory is
			// created or file written.
			if (stopRequested)
			{
				throw new WorkflowExecutionStopRequested();
			}

			stageName = iu.getString("VaultDownloadExportsOperation.Stage.DownloadingExports");
			percentageComplete = 0.1;

			Path downloadLocationPath = Paths.get(downloadLocation);
			if (Files.notExists(downloadLocationPath))
			{
				LOGGER.info("Download location does not exist, creating required directories");
				Files.createDirectories(downloadLocationPath);
			}
			// Because the directory must start empty, any file found later by CREATE_NEW comes
			// from this run. That is why FileAlreadyExistsException is treated as a name clash and
			// not retried.
			if (!FileUtils.isDirectoryEmpty(downloadLocationPath))
			{
				throw new VaultOperationException(iu.getFormattedString("VaultDownloadExportsOperation.Error.DownloadLocationNotEmpty", downloadLocation));
			}

			addExecutionLog(iu.getFormattedString("VaultDownloadExportsOperation.Log.DownloadLocation", downloadLocation));

			// Make the download directory available as a built-in parameter
			executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{vault_export_download_location}", downloadLocation)));

			// The counters are recreated on each start so progress begins at zero. The worker
			// threads read atomicStopRequested, because stopRequested is only copied into it by
			// the polling loop below.
			atomicStopRequested = new AtomicBoolean();
			filesFinishedCount = new AtomicInteger();
			totalSizeWritten = new AtomicLong();

			AtomicBoolean complete = new AtomicBoolean();
			// A concurrent set, because the per-file tasks add to it in parallel; identical
			// messages collapse into one entry.
			Set<String> errors = ConcurrentHashMap.newKeySet();

			Thread downloadThread = new Thread(() ->
			{
				// Each file task registers its observer here. Finished observers stay in the queue
				// but are skipped once done.
				Queue<DownloadObserver> downloadObservers = new ConcurrentLinkedQueue<>();
				AtomicLong lastUpdateMillis = new AtomicLong();

				downloadSpeed = new AtomicLong();

				// Create a task to monitor the speed of file downloads
				ScheduledExecutorService observerThreadPool = Executors.newScheduledThreadPool(1);
				// Every 5 seconds this sums the bytes read since the last sample across active
				// observers and divides by the whole seconds elapsed, so 10485760 bytes over 5 s
				// gives 2097152 bytes/s. Sampling is also what advances totalSizeWritten and
				// detects frozen files.
				observerThreadPool.scheduleWithFixedDelay(() ->
				{
					long totalRead = 0L;

					for (DownloadObserver downloadObserver : downloadObservers)
					{
						if (!downloadObserver.getDone())
						{
							totalRead += downloadObserver.run();
						}
					}

					long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
					long duration = (currentMillis - lastUpdateMillis.get()) / 1000;
					downloadSpeed.set(totalRead / duration);
					lastUpdateMillis.set(currentMillis);
				}, 5, 5, TimeUnit.SECONDS);

				// Create a task to check the usable space at the download location
				observerThreadPool.scheduleWithFixedDelay(new Operation.CheckUsableSpaceTask(downloadLocationPath), 0, 30, TimeUnit.SECONDS);

				try
				{
					long startMillis = DateTime.now(DateTimeZone.UTC).getMillis();
					lastUpdateMillis.set(startMillis);

					// An exception escaping this loop is caught below, recorded as an error, and
					// stops the remaining exports. One example is an export name that resolves
					// outside the download location.
					for (VaultExport currentExport : exports)
					{
						CloudStorageSink cloudStorageSink = currentExport.getCloudStorageSink();

						if (cloudStorageSink == null)
						{
							addWarning(iu.getFormattedString("VaultDownloadExportsOperation.Warning.CouldNotFindCloudStorageForExport", currentExport.getName()));
							continue;
						}
						else if (cloudStorageSink.getFiles() == null || cloudStorageSink.getFiles().isEmpty())
						{
							addWarning(iu.getFormattedString("VaultDownloadExportsOperation.Warning.ExportCloudStorageSinkHasNoFiles", currentExport.getName()));
							continue;
						}

						Path exportDownloadLocationPath = resolveInsideDirectory(downloadLocationPath, currentExport.getName());
						Files.createDirectories(exportDownloadLocationPath);

						AtomicLong exportSize = new AtomicLong();
						AtomicInteger failedFiles = new AtomicInteger();

						// Files of one export are downloaded concurrently. Each task records its
						// own failures instead of throwing, so one bad file does not stop the
						// others.
						Parallel.forEach(cloudStorageSink.getFiles(), (CloudStorageFile cloudStorageFile) ->
						{
							// Only the last segment of the object name is used. Objects
							// "a/data.zip" and "b/data.zip" therefore map to the same file, and
							// the second fails with FileAlreadyExistsException.
							String[] fileNameSplit = cloudStorageFile.getObjectName().split("/");

							Path filePath;
							try
							{
								filePath = resolveInsideDirectory(exportDownloadLocationPath, fileNameSplit[fileNameSplit.length - 1]);
							}
							catch (IllegalArgumentException e)
							{
								LOGGER.error("Could not download file, " + cloudStorageFile.getObjectName(), e);
								errors.add(iu.getFormattedString("VaultDownloadExportsOperation.Error.CouldNotDownloadFile",
									cloudStorageFile.getObjectName(), ExceptionUtils.getExceptionPrintableMessage(e)));
								failedFiles.getAndIncrement();
								return;
							}

							// The observer captures the current thread as the one to interrupt,
							// and 300 is the number of seconds without progress before it does so.
							// The same observer is reused across retries.
							DownloadObserver downloadObserver = new DownloadObserver(cloudStorageFile.getObjectName(), 300);
							downloadObservers.add(downloadObserver);

							int attempt = 0;
							Set<String> transientWarnings = new HashSet<>();
							while (true)
							{
								++attempt;

								if (attempt == 1)
                                {
                                    LOGGER.info("Starting download for file " + filePath);
                                }
                                else
                                {
                                    LOGGER.info("Retrying (" + attempt + ") download for file " + filePath);
                                }

								// CREATE_NEW fails if the file already exists, so a failed attempt
								// deletes its partial file below to let the next attempt create it
								// again. Each attempt makes a new request.
								try (InputStream exportInputStream = getExportDownloadInputStream(cloudStorageFile);
									 FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.CREATE_NEW,
												 StandardOpenOption.WRITE))
								{
									// Built with no limit, this stream only counts the bytes
									// passing through it; the observer samples that count through
									// getCount.
									BoundedInputStream downloadInputStream = BoundedInputStream.builder().setInputStream(exportInputStream).get();
									downloadObserver.setDownloadInputStream(downloadInputStream);

									try
									{
										FileUtils.writeWithSeparateWriteThread(
											fileChannel, Channels.newChannel(downloadInputStream), BUFFER_SIZE);
										fileChannel.force(true); // Ensure all data and metadata is synced to the file

										filesFinishedCount.getAndIncrement();
										// Only successful files add to the export's logged size,
										// using the bytes counted on the final attempt.
										exportSize.updateAndGet(prev -> prev + downloadInputStream.getCount());
                                    }
									finally
									{
										// finish takes a last sample without interrupting, so the
										// final bytes reach totalSizeWritten. It then marks the
										// observer done even if the write failed.
										downloadObserver.finish();
									}

									// Once a retried file succeeds, its retry warnings are passed
									// back with true, the same flag clearError uses when a frozen
									// file resumes.
									for (String transientWarning : transientWarnings)
									{
										addTransientWarning(transientWarning, true);
									}
								}
								catch (Exception e)
								{
									LOGGER.error("Could not download file, " + cloudStorageFile.getObjectName(), e);

									// Don't retry if they requested a stop, if another file already holds this path, if retries are disabled or if all attempts are used up
									if (atomicStopRequested.get() || e instanceof FileAlreadyExistsException || !retryFailedDownloads || attempt > retryAttempts)
									{
										// With retryAttempts set to 3, failures on attempts 1 to 3
										// lead to a retry and a failure on attempt 4 ends here. A
										// file therefore gets up to retryAttempts + 1 tries.
										errors.add(iu.getFormattedString("VaultDownloadExportsOperation.Error.CouldNotDownloadFile",
											cloudStorageFile.getObjectName(), ExceptionUtils.getExceptionPrintableMessage(e)));
										failedFiles.getAndIncrement();
										break;
									}

									// Clear interrupted flag
									Thread.interrupted();

									// Add / reset the transient warning about the file being retried
									if (downloadObserver.getError() == null)
									{
										// After a frozen-progress interrupt the observer's own
										// warning is still set, so no retry warning is added. The
										// set holds one entry per message across attempts.
										String transientWarning = iu.getFormattedString("VaultDownloadExportsOperation.Warning.ErrorDownloadingFileRetrying",
											cloudStorageFile.getObjectName());

										transientWarnings.add(transientWarning);
										addTransientWarning(transientWarning, false);
									}

									// Delete the file, if one was created
									try
									{
										Files.deleteIfExists(filePath);
									}
									catch (IOException ex)
									{
										LOGGER.error("Error deleting failed file", ex);
									}

									continue;
								}

								break;
							}
						});

						addExecutionLog(iu.getFormattedString("VaultDownloadExportsOperation.Log.DownloadedExport",
							currentExport.getName(), FormattingUtils.sizeToDisplaySize(exportSize.get())));

						if (failedFiles.get() > 0)
						{
							addExecutionLog(iu.getNumeralString("VaultDownloadExportsOperation.Log.FailedToDownloadFiles", failedFiles.get()));
						}
					}

					logDownloadSpeed(startMillis, totalSizeWritten.get());
				}
				catch (Exception e)
				{
					LOGGER.error(e);

					errors.add(ExceptionUtils.getExceptionPrintableMessage(e));
				}
				finally
				{
					// shutdownNow stops both periodic tasks. complete is set in finally, so the
					// polling loop ends even when the download thread fails.
					observerThreadPool.shutdownNow();
					complete.set(true);
				}
			});

			downloadThread.setName("Automate - Vault Download Thread");
			downloadThread.start();

			// Polling every 5 seconds means a stop can take up to 5 s to reach the workers, and
			// the observer task up to another 5 s to interrupt them.
			while (!complete.get())
			{
				// Pass a stop requested by the user on to the download thread
				if (stopRequested)
				{
					atomicStopRequested.set(true);
				}

				Thread.sleep(5000);
			}

			if (!errors.isEmpty())
			{
				// The collected messages are thrown together, one per line, only after the
				// download thread has finished.
				throw new VaultOperationException(String.join("\n", errors));
			}
		});
	}

	/**
	 * Rejects names that normalize to a location outside the directory or to the directory itself.
	 * Under /d, "../x" becomes /x and ".." becomes /, so both throw IllegalArgumentException,
	 * while "sub/../f" passes. The returned path is the unnormalized resolution.
	 */
	private static Path resolveInsideDirectory(Path directory, String name)
	{
		Path normalizedDirectory = directory.toAbsolutePath().normalize();
		Path resolved = normalizedDirectory.resolve(name).normalize();
		if (!resolved.startsWith(normalizedDirectory) || resolved.equals(normalizedDirectory))
		{
			throw new IllegalArgumentException("Path is outside of the download location: " + name);
		}
		return directory.resolve(name);
	}

	private InputStream getExportDownloadInputStream(CloudStorageFile cloudStorageFile) throws IOException
	{
		// A download token is fetched for every request, so each retry sends a freshly fetched
		// token.
		String downloadToken = vaultRestClient.getCloudDownloadToken();
		MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
		headers.add("Authorization", "Bearer " + downloadToken);

		// The object name is URL-encoded so slashes inside it stay part of the object name in the
		// storage JSON API path.
		// The system property automate.google.url, when it is set, stands in for the Google host.
		String googleUrl = System.getProperty("automate.google.url");
		String storageApiUrl = googleUrl == null ? STORAGE_API_URL : STORAGE_API_URL.replaceFirst("^https://[^/]+", googleUrl.replaceAll("/+$", ""));
		// URLEncoder uses form encoding and turns spaces into "+", so they are rewritten to "%20"
		// for the path. For example, "a b/c.zip" becomes "a%20b%2Fc.zip".
		String fileDownloadUrl = storageApiUrl + "/" + cloudStorageFile.getBucketName() +
			"/o/" + URLEncoder.encode(cloudStorageFile.getObjectName(), "UTF-8").replace("+", "%20") + "?alt=media";

		LOGGER.info("Downloading Cloud Storage object URL" + fileDownloadUrl);

		Response response =
			WsRsRestClientFactory.getClient(
					getOperationName() + "-" + cloudStorageFile.getObjectName() + "-" + DateTime.now().getMillis())
				.target(fileDownloadUrl)
				.request("application/octet-stream")
				.headers(headers)
				.get();

		// Any status other than 200 throws with the buffered response body, such as "HTTP/403
		// ...". The caller's retry loop treats this like any other failure.
		if (response.getStatus() != 200)
		{
			response.bufferEntity();
			String responseString = response.readEntity(String.class);
			String errorMessage = "HTTP/" + response.getStatus() + " " + responseString;
			throw new VaultRestException(errorMessage);
		}

		// The entity stream is returned open; the caller's try-with-resources closes it.
		return (InputStream) response.getEntity();
	}

	@Override
	protected double getPercentageComplete()
	{
		double percentage = percentageComplete;
		if (totalSize > 0)
		{
			// The share left after percentageComplete is filled in proportion to bytes written.
			// For example, 0.1 with 500 of 1000 bytes gives 0.1 + 0.9 × 0.5 = 0.55.
			double percentageScale = (1 - percentage);
			percentage += percentageScale * (totalSizeWritten.get() / (double) totalSize);
		}

		// Ensure percentage can't report 1 until the execution state is actually read as finished,
		// otherwise we might signal completion before the operation has completely finished
		if (executionState != ExecutionState.FINISHED)
		{
			percentage = Math.min(percentage, 0.9999);
		}
		// Keep the percentage above 0 once the operation has started
		if (executionState != ExecutionState.NOT_STARTED)
		{
			percentage = Math.max(percentage, 0.0001);
		}

		return percentage;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = super.getPrintablePercentageComplete();

		// downloadSpeed stays null until the download thread starts, so the speed is left out
		// before then. The parts are joined with " / ".
		if (downloadSpeed != null)
		{
			if (!result.isEmpty())
			{
				result += " / ";
			}

			result += FormattingUtils.sizeToDisplaySize(downloadSpeed.get()) + "/s";
		}

		// filesFinishedCount rises only when a file's write and sync succeed; failed attempts do
		// not increment it.
		if (totalFileCount > 0)
		{
			if (!result.isEmpty())
			{
				result += " / ";
			}

			result += iu.getNumeralString("VaultDownloadExportsOperation.Progress.FileDownloaded", filesFinishedCount.get());
		}

		return result;
	}

	/**
	 * Tracks one file's transfer for the sampling task. It turns the stream's cumulative byte
	 * count into per-sample deltas, keeps totalSizeWritten in step, and interrupts the downloading
	 * thread on stop or after too long without progress. Its fields are written both by that
	 * thread and by the scheduler thread.
	 */
	private class DownloadObserver
	{
		final String fileName;
		final Thread writeThread;
		final long throwAfterNSecondsFrozen;

		BoundedInputStream downloadInputStream;
		/**
		 * count is the cumulative byte total seen at the last sample. A lastReadUpdateMillis of 0
		 * means no baseline time has been recorded yet.
		 */
		long count;
		boolean done;
		long lastReadUpdateMillis;
		String error;

		DownloadObserver(String fileName, long throwAfterNSecondsFrozen)
		{
			writeThread = Thread.currentThread();
			this.fileName = fileName;
			this.throwAfterNSecondsFrozen = throwAfterNSecondsFrozen;
		}

		public long run()
		{
			return run(true);
		}

		public long run(boolean interruptWriteThreadIfFrozen)
		{
			// The stop check comes before the stream check, so a stop interrupts the downloading
			// thread even before a stream is attached.
			if (atomicStopRequested.get())
			{
				writeThread.interrupt();
				return 0;
			}

			// No stream is attached yet while the request is pending or after it failed
			if (downloadInputStream == null)
			{
				return 0;
			}

			long prevCount = count;
			count = downloadInputStream.getCount();
			// For example, count moving from 4000 to 10000 adds 6000 to totalSizeWritten and to
			// the speed sample.
			long read = count - prevCount;
			totalSizeWritten.getAndUpdate(prev -> prev + read);

			long currentMillis = System.currentTimeMillis();
			// The first sample after a stream is attached only records the time, so a stall is
			// measured from then. With 5-second samples and a 300-second limit, the interrupt
			// lands on the first sample more than 300 whole seconds after the last progress, about
			// 305 s.
			if (read == 0 && lastReadUpdateMillis != 0)
			{
				// No data was read since the last check; interrupt the write thread if it has been frozen for too long
				if (interruptWriteThreadIfFrozen && (((currentMillis - lastReadUpdateMillis) / 1000) > throwAfterNSecondsFrozen))
				{
					error = iu.getFormattedString("DownloadObserver.Warning.DetectedFrozenFileProgress", fileName);
					addTransientWarning(error, false);
					writeThread.interrupt();
				}
			}
			else
			{
				lastReadUpdateMillis = currentMillis;

				if (read != 0)
				{
					// Renewed progress clears a frozen warning posted earlier.
					clearError();
				}
			}

			return read;
		}

		public void setDownloadInputStream(BoundedInputStream inputStream)
		{
			downloadInputStream = inputStream;
			done = false;

			// On a retry, the bytes counted for the failed attempt are taken back out of
			// totalSizeWritten so progress is not counted twice. For example, 4000 bytes read
			// before a failure are subtracted here.
			lastReadUpdateMillis = 0;
			if (count > 0)
			{
				totalSizeWritten.getAndUpdate(prev -> prev - count);
				count = 0;
			}
		}

		public void clearError()
		{
			if (error != null)
			{
				addTransientWarning(error, true);
				error = null;
			}
		}

		public void finish()
		{
			// Passing false means the final sample never interrupts the thread that is finishing.
			run(false);
			done = true;
		}

		public boolean getDone()
		{
			return done;
		}

		public String getError()
		{
			return error;
		}
	}
}

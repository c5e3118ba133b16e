/*
 * Downloads each non-empty file of a finished Purview export job into an empty local folder, in
 * parallel, retrying failed files and interrupting stalled ones, and reports progress as it goes.
 * startTriggered resolves the job, checks its status and the target folder, then starts a download
 * thread and polls it every five seconds until that thread sets a completion flag, passing stop
 * requests on through an AtomicBoolean. Inside the download thread, Parallel.forEach downloads the
 * files while a scheduler samples each file's DownloadObserver every five seconds. The samples
 * update sizeWritten and downloadSpeed, which getPercentageComplete and
 * getPrintablePercentageComplete read. Failures are collected per file and thrown together only
 * after every file has been tried.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.purview.ExportFileMetadata;
import com.ralravia.automate.utils.models.internal.purview.operations.ExportOperation;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;
import com.ralravia.automate.workflow.core.utils.purview.PurviewRestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.input.BoundedInputStream;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;

public class PurviewDownloadExportOperationImplementation extends PurviewDownloadExportOperation {
    /**
     * The logger is keyed to the parent operation class, not to this implementation class.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewDownloadExportOperation.class);

    /**
     * A 64 KiB buffer is used for every file copy.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Counts every file in the export, including zero-size files that are skipped, so
     * filesFinishedCount can end below this number.
     */
    private transient int fileCount;
    /**
     * Counts every downloaded .zip file, whether or not its entries were counted; the total is
     * published as {purview_download_zip_count}.
     */
    private transient AtomicInteger zipFilesCount;
    /**
     * This is the sum of the metadata sizes and the denominator of the progress fraction; zero
     * turns off the byte-based part of the progress.
     */
    private transient long totalSize;
    /**
     * Incremented only after a file has been written and forced to disk.
     */
    private transient AtomicInteger filesFinishedCount;
    /**
     * Bytes credited by the observers; a retry takes back what its failed attempt had credited.
     */
    private transient AtomicLong sizeWritten;
    /**
     * Bytes per second over the last sampling window; it stays null until the download phase,
     * which keeps it out of the progress text.
     */
    private transient AtomicLong downloadSpeed;
    private transient AtomicBoolean atomicStopRequested;

    @Override
    public void startTriggered() {
        runStartTriggeredThread(() -> {
            initialize();

            // The evaluated values overwrite the fields, so a placeholder such as the default job
            // id is replaced by its current value for the rest of the run.
            exportJobIdentifier = executionContext.evalParameters(exportJobIdentifier, this);
            downloadLocation = executionContext.evalParameters(downloadLocation, this);

            // Get export job to download
            stageName = iu.getString("PurviewDownloadExportOperation.Stage.GettingExportJob");
            percentageComplete = 0.00;
            ExportOperation exportOperation = getExportJob(exportJobIdentifierType, exportJobIdentifier);
            if (exportOperation == null) {
                // The message key ends with the identifier type's enum name, so an ID lookup uses
                // ...CannotFindExportJobWithID.
                String errorMessage = iu.getFormattedString("PurviewDownloadExportOperation.Error.CannotFindExportJobWith" + exportJobIdentifierType.name(), exportJobIdentifier);
                throw new PurviewOperationException(errorMessage);
            }
            addExecutionLog(iu.getFormattedString("PurviewDownloadExportOperation.Log.ExportJobId", exportOperation.getOutputName(), exportOperation.getId()));

            // A stop requested while the job was looked up ends the run before anything touches
            // the filesystem.
            if (this.stopRequested) {
                throw new WorkflowExecutionStopRequested();
            }

            // Only a finished export is downloaded; any other status fails, and the message
            // includes that status.
            if (!exportOperation.isFinished()) {
                throw new PurviewOperationException(iu.getFormattedString("PurviewDownloadExportOperation.Error.ExportNotFinishedCannotDownload", exportOperation.getOutputName(), exportOperation.getStatus().toLocalizedString()));
            }

            fileCount = exportOperation.getExportFileMetadata().size();
            // For example, three files of 100, 0 and 900 bytes give fileCount 3 and totalSize
            // 1000.
            totalSize = exportOperation.getExportFileMetadata().stream().mapToLong(ExportFileMetadata::getSize).sum();
            addExecutionLog(iu.getFormattedString("PurviewDownloadExportOperation.Log.FileCount", fileCount));
            addExecutionLog(iu.getFormattedString("PurviewDownloadExportOperation.Log.TotalSize", FormattingUtils.sizeToDisplaySize(totalSize)));

            // Ensure download path exists
            stageName = iu.getString("PurviewDownloadExportOperation.Stage.DownloadingExport");
            // The base of 0.10 means getPercentageComplete fills the remaining 90% from the bytes
            // written.
            percentageComplete = 0.10;
            Path downloadLocationPath = Paths.get(downloadLocation);
            if (Files.notExists(downloadLocationPath)) {
                LOGGER.info("Download location does not exist, creating required directories");
                Files.createDirectories(downloadLocationPath);
            }

            // Ensure download path is empty
            if (!FileUtils.isDirectoryEmpty(downloadLocationPath)) {
                // Each file is opened with CREATE_NEW, which fails if the file already exists, so
                // a folder with leftovers is rejected up front.
                throw new PurviewOperationException(iu.getFormattedString("PurviewDownloadExportOperation.Error.DownloadLocationNotEmpty", downloadLocation));
            }
            addExecutionLog(iu.getFormattedString("PurviewDownloadExportOperation.Log.DownloadLocation", downloadLocation));
            // Later operations can read the resolved folder through this built-in parameter.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_export_job_download_location}", downloadLocation)));

            // Create a synchronized atomic stop requested object, because the stop requested variable won't be seen by the thread
            atomicStopRequested = new AtomicBoolean();

            // New counters are created on each run; once they are non-null, the progress text adds
            // speed and file counts.
            filesFinishedCount = new AtomicInteger();
            sizeWritten = new AtomicLong();
            zipFilesCount = new AtomicInteger();
            downloadSpeed = new AtomicLong();
            // Set only in the download thread's finally block, so the polling loop below ends even
            // if the download throws.
            AtomicBoolean complete = new AtomicBoolean();
            // Parallel workers add to this set concurrently; identical messages collapse into one.
            Set<String> errors = ConcurrentHashMap.newKeySet();
            Thread downloadThread = new Thread(() -> {
                // Keyed by file name, so a later file with the same name would replace the earlier
                // entry.
                Map<String, DownloadObserver> downloadObservers = new ConcurrentHashMap<>();
                AtomicLong lastUpdateMillis = new AtomicLong();

                // One scheduler thread runs both the sampling task and the usable-space task, one
                // after the other.
                ScheduledExecutorService observerThreadPool = Executors.newScheduledThreadPool(1);
                observerThreadPool.scheduleWithFixedDelay(() -> {
                    long totalRead = 0L;

                    // Run all the download observers
                    for (DownloadObserver downloadObserver : downloadObservers.values()) {
                        if (!downloadObserver.getDone()) {
                            // Each observer returns the bytes read since its previous sample and
                            // may interrupt its own stalled worker; finished observers are
                            // skipped.
                            totalRead += downloadObserver.run();
                        }
                    }

                    // Calculate the download speed for the size read by all file downloads since the last update
                    long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
                    // Whole seconds are used: 12,000,000 bytes over 5 seconds gives 2,400,000
                    // bytes per second.
                    long duration = (currentMillis - lastUpdateMillis.get()) / 1000L;
                    downloadSpeed.set(totalRead / duration);
                    lastUpdateMillis.set(currentMillis);
                }, 5L, 5L, TimeUnit.SECONDS);

                // Run the usable space observer
                observerThreadPool.scheduleWithFixedDelay(new CheckUsableSpaceTask(downloadLocationPath), 0, 30, TimeUnit.SECONDS);

                try {
                    long startMillis = DateTime.now(DateTimeZone.UTC).getMillis();
                    // This seeds the first speed window before any file starts.
                    lastUpdateMillis.set(startMillis);
                    Parallel.forEach(exportOperation.getExportFileMetadata(), fileMetadata -> {
                        // Zero-size files get a warning instead of a download, and they never
                        // reach filesFinishedCount.
                        if (fileMetadata.getSize() != 0L) {
                            Path filePath = downloadLocationPath.resolve(fileMetadata.getFileName());

                            // Configure Download observer
                            DownloadObserver downloadObserver = new DownloadObserver(fileMetadata.getFileName(), 5 * 60L);
                            downloadObservers.put(fileMetadata.getFileName(), downloadObserver);
                            // Counts attempts for this file only; each worker keeps its own.
                            int attempt = 0;
                            Set<String> transientWarnings = new HashSet<>();
                            // noinspection InfiniteLoopStatement
                            while (true) {
                                // The pre-increment makes the first pass attempt 1, and later
                                // passes log as retries.
                                if (++attempt == 1) {
                                    LOGGER.info("Starting download for file " + filePath);
                                } else {
                                    LOGGER.info("Retrying (" + attempt + ") download for file " + filePath);
                                }
                                // Each attempt opens a new HTTP stream with a fresh token and
                                // creates the file anew; both are closed when the attempt ends.
                                try (InputStream exportInputStream = getExportDownloadInputStream(fileMetadata);
                                     FileChannel fileChannel = FileChannel.open(filePath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                                    // The stream is wrapped only so the observer can read how many
                                    // bytes have been consumed through getCount.
                                    BoundedInputStream downloadInputStream = BoundedInputStream.builder().setInputStream(exportInputStream).get();
                                    // Attaching the stream resets the observer for this attempt
                                    // and takes back bytes credited by an earlier attempt.
                                    downloadObserver.setDownloadInputStream(downloadInputStream);
                                    try {
                                        // Copies until the stream ends; an interrupt from the
                                        // observer aborts the copy with an exception that falls
                                        // into the catch below.
                                        FileUtils.writeWithSeparateWriteThread(fileChannel, Channels.newChannel(downloadInputStream), BUFFER_SIZE);
                                        // The data is flushed to disk before the file counts as
                                        // finished.
                                        fileChannel.force(true);
                                        filesFinishedCount.getAndIncrement();
                                    } finally {
                                        // In the finally block, the last bytes are credited and
                                        // the observer drops out of sampling, even when the copy
                                        // fails.
                                        downloadObserver.finish();
                                    }

                                    // Run zip file count checks if the file is a zip file
                                    if (fileMetadata.getFileName().toLowerCase().endsWith(".zip")) {
                                        if (!skipZipFileCountCheck) {
                                            // If the archive cannot be opened, the exception
                                            // reaches the catch below, so the file is deleted and
                                            // retried like a failed download.
                                            @SuppressWarnings("resource") ZipFile zipFile = new ZipFile(filePath.toFile());
                                            addExecutionLog(fileMetadata.getFileName() + " has " + zipFile.stream().count() + " files");
                                            zipFile.close();
                                        } else {
                                            // Skipping zip file count check
                                            addExecutionLog(iu.getFormattedString("PurviewDownloadExportOperation.Log.ZipFileCountSkipped", fileMetadata.getFileName()));
                                        }
                                        // Counted even when the entry count check is skipped.
                                        zipFilesCount.incrementAndGet();
                                    }

                                    // download finished
                                    for (String transientWarning : transientWarnings) {
                                        // Warnings raised during this file's retries are passed
                                        // again with true, the same call clearError uses to
                                        // withdraw a warning once progress resumes.
                                        addTransientWarning(transientWarning, true);
                                    }
                                    // Ends this file's work in the parallel loop.
                                    return;
                                } catch (Exception e) {
                                    LOGGER.error("Could not download file, " + fileMetadata.getFileName(), e);
                                    // The worker gives up on a stop request, when retries are off,
                                    // or after retryAttempts retries: with 10, attempt 11 is the
                                    // last one.
                                    if (atomicStopRequested.get() || !retryFailedDownloads || attempt > retryAttempts) {
                                        errors.add(iu.getFormattedString("PurviewDownloadExportOperation.Error.CouldNotDownloadFile", fileMetadata.getFileName(), ExceptionUtils.getExceptionPrintableMessage(e)));
                                        // The file is recorded as failed, and the loop exits
                                        // without the deletion below.
                                        break;
                                    } else {
                                        // Clears any interrupt flag left by the observer or a
                                        // stop, so the next attempt's I/O is not aborted at once.
                                        Thread.interrupted();
                                        // A frozen download already raised its own warning through
                                        // the observer, so the retry warning is added only for
                                        // other errors.
                                        if (downloadObserver.getError() == null) {
                                            String transientWarning = iu.getFormattedString("PurviewDownloadExportOperation.Warning.ErrorDownloadingFileRetrying", fileMetadata.getFileName());
                                            transientWarnings.add(transientWarning);
                                            addTransientWarning(transientWarning, false);
                                        }
                                    }
                                    try {
                                        // Reached only when retrying; the partial file must go, or
                                        // CREATE_NEW fails on the next attempt.
                                        Files.deleteIfExists(filePath);
                                    } catch (IOException ex) {
                                        LOGGER.error("Error deleting failed file", ex);
                                    }
                                }
                            }
                        } else {
                            // Empty file, warn but don't attempt download
                            addWarning(iu.getFormattedString("PurviewDownloadExportOperation.Warning.FileSizeZero", fileMetadata.getFileName()));
                        }
                    });
                    // Runs only if the parallel loop returns normally.
                    logDownloadSpeed(startMillis, sizeWritten.get());
                } finally {
                    // Publishes the zip count even if the parallel loop throws.
                    executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_download_zip_count}", String.valueOf(zipFilesCount.get()))));
                    // Stops both scheduled tasks, so no sampling continues after the downloads
                    // end.
                    observerThreadPool.shutdownNow();
                    complete.set(true);
                }
            });
            downloadThread.setName("Automate - Purview Download Thread");
            // Start a thread to download files and execute observers on downloads
            downloadThread.start();

            //noinspection InfiniteLoopStatement
            while (true) {
                // Polls every five seconds, so a stop request reaches the workers up to five
                // seconds late.
                if (complete.get()) {
                    break;
                }
                // Pass the stop request on to the download thread
                if (stopRequested) {
                    atomicStopRequested.set(true);
                }
                Thread.sleep(5000L);
            }

            if (!errors.isEmpty()) {
                // The failed files are reported together, one message per line.
                throw new PurviewOperationException(String.join("\n", errors));
            }
        });
    }

    private InputStream getExportDownloadInputStream(ExportFileMetadata exportFileMetadata) throws IOException {
        // A token is requested for every attempt, so a retry does not reuse an expired one.
        String downloadToken = purviewRestClient.getPurviewDownloadToken();
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + downloadToken);
        headers.add("X-AllowWithAADToken", "true");

        LOGGER.info("Download URL: " + exportFileMetadata.getDownloadUrl());
        // Only the token's length is logged, never its value.
        LOGGER.info("Download token length: " + downloadToken.length());

        // The client name joins the operation name, the file name and the current time.
        Client client = WsRsRestClientFactory.getClient(getOperationName() + "-" + exportFileMetadata.getFileName() + "-" + DateTime.now().getMillis());
        Response response = client
                .target(exportFileMetadata.getDownloadUrl())
                .request(MediaType.APPLICATION_OCTET_STREAM)
                .headers(headers)
                .get();
        // A non-200 reply has its body read into the message, and the exception counts as a failed
        // attempt in the retry loop.
        if (response.getStatus() != HttpURLConnection.HTTP_OK) {
            response.bufferEntity();
            String responseString = response.readEntity(String.class);
            String errorMessage = "HTTP/" + response.getStatus() + " " + responseString;
            throw new PurviewRestException(errorMessage);
        }
        // The caller owns the returned stream and closes it with try-with-resources.
        return (InputStream) response.getEntity();
    }

    @Override
    protected double getPercentageComplete() {
        double percentage = this.percentageComplete;
        if (totalSize > 0L && sizeWritten != null) {
            // Scale down percentage and map between percentage complete and 100%
            double percentageScale = 1.00 - percentage;
            // With a base of 0.10, totalSize 1000 and 500 bytes written: 0.10 + 0.90 × 0.5 = 0.55.
            percentage += percentageScale * ((double) sizeWritten.get() / (double) totalSize);
        }

        // If the execution is not finished, ensure that it can not be considered 100% complete
        if (executionState != ExecutionState.FINISHED) {
            // A running operation tops out at 99.99%, even when every byte is written.
            percentage = Math.min(percentage, 0.9999);
        }

        // If the execution is not NOT_STARTED then it must be more than 0%
        if (executionState != ExecutionState.NOT_STARTED) {
            // Any started state shows at least 0.01%.
            percentage = Math.max(percentage, 0.0001);
        }
        return percentage;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Parts are joined with " / ", for example percent, then stage, then speed per second,
        // then the file count; any missing part is left out.
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN percentage is left out of the text instead of being printed.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        // Display stage name if we have one
        if (stageName != null && !stageName.isEmpty()) {
            result += " / " + stageName;
        }

        // If downloading, we should have a download speed available
        if (downloadSpeed != null) {
            if (!result.isEmpty()) {
                result += " / ";
            }
            result += FormattingUtils.sizeToDisplaySize(downloadSpeed.get()) + "/s";
        }

        // show count of downloaded files
        if (fileCount > 0 && filesFinishedCount != null) {
            if (!result.isEmpty()) {
                result += " / ";
            }
            result += iu.getNumeralString("PurviewDownloadExportOperation.Progress.FileDownloaded", filesFinishedCount.get());
        }
        return result;
    }

    /**
     * Tracks one file's download: it converts the stream's byte count into sizeWritten deltas and
     * interrupts the worker thread when bytes stop arriving. run is called by the scheduler
     * thread, while setDownloadInputStream and finish are called by the worker.
     */
    private class DownloadObserver {
        final String fileName;
        /**
         * Captured when the observer is built inside the parallel loop, so it is the worker that
         * runs this file's attempts.
         */
        final Thread writeThread;
        BoundedInputStream downloadInputStream;
        /**
         * Bytes of the current attempt already added to sizeWritten.
         */
        long count;
        boolean done;
        final long throwAfterNSecondsFrozen;
        /**
         * A value of 0 means the stream has not been sampled since it was attached, so the freeze
         * timer starts at the first sample, not at the first byte.
         */
        long lastReadUpdateMillis;
        String error;

        DownloadObserver(String fileName, long throwAfterNSecondsFrozen) {
            this.writeThread = Thread.currentThread();
            this.fileName = fileName;
            this.throwAfterNSecondsFrozen = throwAfterNSecondsFrozen;
        }

        public long run() {
            return run(true);
        }

        public long run(boolean interruptWriteThreadIfFrozen) {
            // While a stop is pending, every sample interrupts the worker and reports nothing.
            if (atomicStopRequested.get()) {
                writeThread.interrupt();
                return 0L;
            }
            // Nothing to sample while the first attempt is still waiting for its stream
            if (downloadInputStream == null) {
                return 0L;
            }

            long prevCount = count;
            count = downloadInputStream.getCount();
            // A previous count of 1,000 and a current count of 4,000 add 3,000 to sizeWritten.
            long read = count - prevCount;

            sizeWritten.getAndUpdate(prev -> prev + read);
            long currentMillis = System.currentTimeMillis();

            if (read == 0 && lastReadUpdateMillis != 0) {
                // If nothing has been read for longer than the threshold period, send an interrupt to the write thread
                if (interruptWriteThreadIfFrozen && (currentMillis - lastReadUpdateMillis) / 1000 > throwAfterNSecondsFrozen) {
                    error = iu.getFormattedString("DownloadObserver.Warning.DetectedFrozenFileProgress", fileName);
                    addTransientWarning(error, false);
                    writeThread.interrupt();
                }
            } else {
                // Any progress, and the first sample after attaching a stream, restarts the freeze
                // timer.
                lastReadUpdateMillis = currentMillis;
                if (read != 0) {
                    // Clear any previously set error when something is downloaded from the input stream
                    clearError();
                }
            }
            return read;
        }

        public void setDownloadInputStream(BoundedInputStream bin) {
            downloadInputStream = bin;
            done = false;
            lastReadUpdateMillis = 0L;
            // On a retry, a failed attempt that had credited 300 bytes takes them back, so
            // progress counts only the current attempt.
            if (count > 0) {
                sizeWritten.getAndUpdate(prev -> prev - count);
                count = 0L;
            }
        }

        /**
         * Withdraws a frozen-download warning once bytes flow again.
         */
        public void clearError() {
            if (error != null) {
                addTransientWarning(error, true);
                error = null;
            }
        }

        public void finish() {
            // Check the count one more time to ensure the sizeWritten counter is up to date
            run(false);
            // Keeps the scheduler from sampling this observer until setDownloadInputStream resets
            // the flag.
            done = true;
        }

        public boolean getDone() {
            return done;
        }

        public String getError() {
            return error;
        }

    }
}

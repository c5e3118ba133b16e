/*
 * Runs OCR over the image files of a source folder and writes a CSV summary report with one row
 * per image. The start method expands form parameters, prepares the destination folders and
 * report, then scans the source for files with supported extensions and groups them into
 * documents, either one per file or pages assembled by a regex. On a background thread it starts a
 * thread per document, and a fair semaphore sized by the subclass's worker count caps how many run
 * at once. Each document thread OCRs through the subclass-provided OcrUtils and updates the shared
 * atomic counters, per-mime-type volumes, total consumption and report writer. Subclasses supply
 * the OCR engine, supported extensions, report header, zero consumption, worker count and
 * consumption logging.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.MimeTypeUtils;
import com.ralravia.automate.utils.licence.services.metrics.Activity;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.utils.ocr.Consumption;
import com.ralravia.automate.workflow.core.utils.ocr.OcrDocument;
import com.ralravia.automate.workflow.core.utils.ocr.OcrResult;
import com.ralravia.automate.workflow.core.utils.ocr.OcrStatus;
import com.ralravia.automate.workflow.core.utils.ocr.OcrUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Operation implementation that runs OCR over the image files of a source folder, writing text
 * (and optionally searchable PDF) output and a CSV summary report.
 */
public abstract class OcrImagesOperationImplementation extends NativeMimeTypeVolumesUtilizationOperation {

	/**
	 * Logging instance variable for use by subclasses.
	 */
	protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger( NativeOcrImagesOperation.class );

	/**
	 * Number of supported image files found by scanImages (images, not documents); it is the
	 * denominator of getPercentageComplete.
	 */
	private transient long countFilesToProcess;
	
	/**
	 * Incremented once per report row written for a document's images, and once per skipped
	 * document even when that document has several images.
	 */
	private transient AtomicLong countFilesProcessed;
	private transient AtomicLong countPagesProcessed;
	private transient AtomicLong countFilesProcessedSuccessfully;
	private transient AtomicLong countFilesWithErrors;
	/**
	 * Insertion-ordered map built by scanImages, keyed by the assembled base name when page
	 * assembly is on, else by the relative path, so documents are dispatched in walk order.
	 */
	private transient Map<String, OcrDocument> ocrDocuments;
	
	/**
	 * A TreeSet, so the unsupported-files warning lists each extension once, in sorted order.
	 */
	private transient Set<String> unsupportedFileExtensions;
	/**
	 * Written only during the scan, which runs on the single start thread before any worker
	 * starts.
	 */
	private transient long unsupportedFilesCount;
	private transient AtomicLong imagesWithExistingTextFilesCount;
	/**
	 * Get-or-create of entries is guarded by synchronizing on this map; the map is recreated on
	 * each start.
	 */
	private transient Map<String, MimeTypeVolume> mimeTypeVolumes;
	/**
	 * Lower-cased base names already claimed by a document in this run; read and updated only
	 * inside a synchronized block so the check and the add happen together.
	 */
	private transient Set<String> usedFileNames;
	
	protected transient Path destinationPath;
	private transient Path destinationPdfPath;
	private transient OcrUtils ocrUtils;
	/**
	 * Shared by every worker thread; logResult synchronizes on it per row, and closeUtils closes
	 * it and sets it to null.
	 */
	private transient BufferedWriter reportWriter;
	/**
	 * Permit count for the dispatch semaphore, taken from evalEffectiveWorkers after the scan.
	 */
	private transient int effectiveWorkers;
	
	/**
	 * Sum of the consumption of every OCR result, added to under a lock on this operation from
	 * worker threads.
	 */
	protected transient Consumption totalConsumption;

	/**
	 * Parameter-expanded at start; scanned with depth 1, or depth 100 when recursive scanning is
	 * on.
	 */
	@FormField
	public String sourceImagesFolder;
	
	@FormField
	public boolean scanFolderRecursively;

	/**
	 * Applies only when the destination .txt for a document already exists with a size above zero.
	 */
	@FormField
	public boolean skipImagesWithExistingText;

	@FormField
	public boolean assemblePagesEnabled;
	
	/**
	 * Matched with find() against each file name without extension, and capturing group 1 becomes
	 * the document base name, so the regex needs at least one group. Example: "(.+)_\d+" turns
	 * "scan_1" and "scan_2" into one document "scan".
	 */
	@FormField(enableOn=@OnField(name="assemblePagesEnabled"))
	@ExcludeFromPrintableOptions
	public String assemblePagesRegex;

	/**
	 * Also the folder where summary_report.csv is created or appended to.
	 */
	@FormField
	public String destinationTextFolder;

	/**
	 * Passed on to the OCR utilities only when true; when false the utilities keep their own
	 * setting.
	 */
	@FormField
	public boolean keepIncompleteFiles;

	@FormField
	public boolean createSearchablePdf;
	
	/**
	 * Enabled by createSearchablePdf.
	 */
	@FormField(enableOn=@OnField(name="createSearchablePdf"))
	@ExcludeFromPrintableOptions
	public String destinationPdfFolder;

	/**
	 * Tells the form whether to show the regex field, following the assemble checkbox.
	 */
	public boolean getDisplayAssemblePagesRegex() {
		return assemblePagesEnabled;
	}

	/**
	 * Tells the form whether to show the PDF folder field, following the searchable PDF checkbox.
	 */
	public boolean getDisplayDestinationPdfFolder() {
		return createSearchablePdf;
	}

	
	public OcrImagesOperationImplementation() {
		// Clears the inherited requiresCase flag for this operation.
		requiresCase = false;
	}


	/**
	 * Called once on the start thread after the report writer is open; the returned utilities are
	 * closed by closeUtils on every exit path.
	 */
	protected abstract OcrUtils initializeOcrUtils() throws IOException;
	/**
	 * Its result becomes the semaphore permit count, so a value below 1 would leave the dispatch
	 * loop waiting for a permit that never comes.
	 */
	protected abstract int evalEffectiveWorkers();
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startTriggered() throws Exception {
		
		// Reset to the subclass's zero value before any worker adds results to it.
		totalConsumption = getNullConsumption();

		// Attempt to expand any parameters in form fields
		this.sourceImagesFolder = this.executionContext.evalParameters(this.sourceImagesFolder, this);
		this.destinationTextFolder = this.executionContext.evalParameters(this.destinationTextFolder, this);
		this.destinationPdfFolder = this.executionContext.evalParameters(this.destinationPdfFolder, this);

		this.executionContext.closeAllTabs();

		// Initialize some stats variables, general arrays, etc
		this.countFilesProcessed = new AtomicLong(0);
		this.countFilesProcessedSuccessfully = new AtomicLong(0);
		this.countFilesWithErrors = new AtomicLong(0);
		this.countPagesProcessed = new AtomicLong(0);
		this.imagesWithExistingTextFilesCount = new AtomicLong(0);

		// Log the source and destination folders
		addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.SourceFolder", this.sourceImagesFolder));
		addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.DestinationFolder", this.destinationTextFolder));

		this.usedFileNames = new HashSet<>();
		
		this.destinationPath = Paths.get(this.destinationTextFolder);
		this.destinationPdfPath = Paths.get(this.destinationPdfFolder);
		
		if (this.createSearchablePdf) {
			// An empty PDF folder falls back to the text folder, and the path is rebuilt because
			// the earlier Paths.get used the empty string.
			if (this.destinationPdfFolder.length() == 0) {
				this.destinationPdfFolder = this.destinationTextFolder;
				this.destinationPdfPath = Paths.get(this.destinationPdfFolder);
			}
			addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.DestinationPdfFolder", this.destinationPdfFolder));
		}
		
		this.mimeTypeVolumes = new HashMap<>();
		
		if (this.assemblePagesEnabled) {
			addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.AssemblePagesRegex", this.assemblePagesRegex));
		}
		
		
		// All scanning and OCR work runs on this thread so startTriggered returns at once; any
		// failure is stored in exception and moves the state to ERROR.
		startTriggerThread = new Thread(() -> {
			
			try {
				// The destination must be an existing folder or creatable; an existing regular
				// file at that path aborts the run.
				if (Files.exists(destinationPath)) {
					if (!Files.isDirectory(destinationPath)) {
						throw new IOException(iu.getString("NativeOcrImagesOperation.Error.DestinationPathIsFile"));
					}
				} else {
					try {
						LOGGER.info("Creating folder " + destinationPath);
						Files.createDirectories(destinationPath);
					} catch (IOException ex) {
						LOGGER.error("Cannot create destination folder path", ex);
						throw ex;
					}
				}
				
				if (skipImagesWithExistingText) {
					addExecutionLog(iu.getString("NativeOcrImagesOperation.Log.SkipImagesWithExistingText"));
				}
				
				if (createSearchablePdf) {
					addExecutionLog(iu.getString("NativeOcrImagesOperation.Log.CreateSearchablePdf"));
				}
				
				StandardOpenOption openOption;
				// An existing report is appended to and a "---" separator marks the new run, while
				// a new report gets the subclass header first.
				Path reportFile = destinationPath.resolve("summary_report.csv");
				boolean reportFileExists = Files.exists(reportFile);
				
				if (reportFileExists) {
					openOption = StandardOpenOption.APPEND;
				} else {
					openOption = StandardOpenOption.CREATE;
				}
				
				reportWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(reportFile, openOption), StandardCharsets.UTF_8));
				// If this throws, the catch block below still closes the report writer that was
				// just opened.
				ocrUtils = initializeOcrUtils();
				
				addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.ReportFile", reportFile));
				if (!reportFileExists) {
					logHeader(reportWriter);
				} else {
					reportWriter.append("---\n");
				}

				if (keepIncompleteFiles) {
					addExecutionLog(iu.getString("NativeOcrImagesOperation.Log.KeepIncompleteFiles"));
					ocrUtils.setKeepIncompleteFiles(keepIncompleteFiles);
				}

				// Scan for images to OCR
				
				LOGGER.info("Scanning for images");
				Path sourceImagesPath = Paths.get(this.sourceImagesFolder);
				Set<Path> exclusions = new HashSet<Path>();
				// Keeps the report itself out of the scan when the source and destination folders
				// coincide.
				exclusions.add(reportFile);
				countFilesToProcess = scanImages(reportWriter, sourceImagesPath, scanFolderRecursively, exclusions);
				if (unsupportedFilesCount > 0) {
					addWarning(iu.getNumeralFormattedString("NativeOcrImagesOperation.Log.UnsupportedSourceFilesCount", unsupportedFilesCount, String.join(", ", unsupportedFileExtensions)));
				}
				LOGGER.info("Detected " + countFilesToProcess + " images");
				addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.ScopeCount", countFilesToProcess));
				
				
				
				// OCR the images
				
				effectiveWorkers = evalEffectiveWorkers();
				LOGGER.info("Effective worker count: " + effectiveWorkers);
				
				// Counters for threads
				Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
				AtomicLong threadsCount = new AtomicLong();
				
				// Limit allowing to exclude resource oversubscription
				Semaphore semaphore = new Semaphore(effectiveWorkers, true);
				
				for (OcrDocument ocrDocument : ocrDocuments.values()) {
					
					// Documents not yet dispatched when stop is requested are never started.
					if (stopRequested) {
						break;
					}

					Long threadId = threadsCount.getAndIncrement();
					Thread thread = new Thread(() -> {
						try {
							handleOcrDocument(ocrDocument, semaphore);
						} finally {
							semaphore.release();
							activeThreads.remove(threadId);
						}
					});
					// Registered before start so the worker's remove in its finally block always
					// happens after this put; otherwise a fast thread could leave a stale entry
					// and the wait loop would never end.
					activeThreads.put(threadId, thread);

					boolean acquired;
					// Waits in 100 ms slices until a permit is free.
					do {
						acquired = semaphore.tryAcquire(100, TimeUnit.MILLISECONDS);
					} while (!acquired);
					thread.setName("OCR document handling");
					thread.start();
				}
				
				// Wait for worker threads to stop or user to request stop
				
				while (activeThreads.size() > 0 && !stopRequested) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						// An interrupt of this thread is handled like a stop request.
						stopRequested = true;
					}
				}
				
				// On stop the remaining workers are interrupted, the writer and OCR utilities are
				// closed, and the summary logs are skipped.
				if (stopRequested) {
					// Interrupt all threads
					for (Thread activeThread : activeThreads.values()) {
						activeThread.interrupt();
					}
					
					closeUtils();
					trackStopped();
					return;
				}
				
				// Closed before the summary so the report is complete on disk when the run is
				// logged as finished.
				closeUtils();
				
				// Summary log

				if (countPagesProcessed.get() > 0) {
					addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.OcrPages", countPagesProcessed.get()));
				}
				if (countFilesProcessedSuccessfully.get() > 0) {
					addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.SuccessOcrFiles", countFilesProcessedSuccessfully.get()));
				}
				if (imagesWithExistingTextFilesCount.get() > 0) {
					addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.SkipCount", imagesWithExistingTextFilesCount.get()));
				}
				if (countFilesWithErrors.get() > 0) {
					addWarning(iu.getNumeralString("NativeOcrImagesOperation.Warning.FailedToOcrFiles", countFilesWithErrors.get()));
				}
				
				logConsumption();
			
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				closeUtils();
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	protected abstract void logConsumption();

	
	/**
	 * Each resource is set to null after closing, so a second call does nothing; close failures
	 * are only logged.
	 */
	private void closeUtils() {
		if (reportWriter != null) {
			try {
				reportWriter.close();
			} catch (IOException e) {
				LOGGER.warn("Cannot close report writer");
			}
			reportWriter = null;
		}

		if (ocrUtils != null) {
			try {
				ocrUtils.close();
			} catch (Exception e) {
				LOGGER.warn("Cannot close OCR utils");
			}
			ocrUtils = null;
		}
	}


	/**
	 * Runs on a worker thread for one document: it claims the base name, skips or OCRs the images,
	 * updates counters and volumes, and writes one report row per image. A one-image document goes
	 * through ocrFile and a multi-image one through ocrImageFiles.
	 */
	private void handleOcrDocument(OcrDocument ocrDocument, Semaphore semaphore) {
		// Update live logging about which item is currently being processed
		
		for (Path path : ocrDocument.getImagePaths()) {
			addOperationRunningLog(iu.getFormattedString("OperationStats.Processing", path.toString()));
		}

		// Detect whether another document already uses the same base file name
		boolean fileNameOverload = false;
		// The first document to claim a lower-cased base name keeps it; a later one with the same
		// name, such as "Scan" after "scan", fails without OCR so it cannot reuse the other's
		// output files.
		synchronized (usedFileNames) {
			if (usedFileNames.contains(ocrDocument.getBaseName().toLowerCase())) {
				fileNameOverload = true;
			}
			usedFileNames.add(ocrDocument.getBaseName().toLowerCase());
		}

		// Single-image document: one OCR call and one report row.
		if (ocrDocument.getImagePaths().size() == 1) {

			Path imageFilePath = ocrDocument.getImagePaths().get(0);
			String fileExtension = ocrDocument.getFileExtension();
			Path destinationTextPathWithExtension = null;
			Path destinationPdfPathWithExtension = null;

			OcrResult result;
			
			if (!fileNameOverload) {

				// The base paths without an extension go to the OCR utilities, while the .txt and
				// .pdf paths are the ones checked afterwards and written to the report.
				Path destinationTextPath = destinationPath.resolve(ocrDocument.getBaseName());
				Path destinationPdfFilePath = this.destinationPdfPath.resolve(ocrDocument.getBaseName());
				destinationTextPathWithExtension = destinationPath.resolve(ocrDocument.getBaseName() + ".txt");
				destinationPdfPathWithExtension = this.destinationPdfPath.resolve(ocrDocument.getBaseName() + ".pdf");

				boolean nonEmptyTextFileExists = false;

				try {
					// A size lookup failure is only logged and counts as no existing text.
					if (Files.exists(destinationTextPathWithExtension) && Files.size(destinationTextPathWithExtension) > 0) {
						nonEmptyTextFileExists = true;
					}
				} catch (Exception e) {
					LOGGER.error("Cannot get destination text file size", e);
				}

				// A skipped image counts as processed and not failed, but gets no report row and
				// no volume.
				if (this.skipImagesWithExistingText && nonEmptyTextFileExists) {
					countFilesProcessed.incrementAndGet();
					imagesWithExistingTextFilesCount.incrementAndGet();
					trackStats(imageFilePath, fileExtension, false);
					return;
				}

				result = ocrUtils.ocrFile(imageFilePath, destinationTextPath, createSearchablePdf, destinationPdfFilePath, semaphore, countPagesProcessed);
				
				// totalConsumption is shared by all workers, so additions are made under a lock on
				// this operation.
				synchronized (this) {
					if (result != null) {
						totalConsumption.add(result.getConsumption());
					}
				}
				
				// Output paths that were not produced are set to null so their report cells stay
				// empty.
				if (!Files.exists(destinationTextPathWithExtension)) {
					destinationTextPathWithExtension = null;
				}

				if (!Files.exists(destinationPdfPathWithExtension)) {
					destinationPdfPathWithExtension = null;
				}
				
				if (!OcrStatus.SUCCESS.equals(result.getStatus())) {
					countFilesWithErrors.incrementAndGet();
					trackStats(imageFilePath, fileExtension, true);
				} else {
					countFilesProcessedSuccessfully.incrementAndGet();
					trackStats(imageFilePath, fileExtension, false);
				}
				
			} else {

				// A duplicate base name gets a synthetic FAILED result with zero consumption and
				// no output paths.
				result = new OcrResult("The image file has the same stem \"" + ocrDocument.getBaseName() + "\" as another file", getNullConsumption(), OcrStatus.FAILED, null);
				countFilesWithErrors.incrementAndGet();
				trackStats(imageFilePath, fileExtension, true);
			}
			
			Integer filePages = result.getPages();
			Integer fileIndex = null;
			
			// The row index is 1 only when the page count is known, and the file page count
			// doubles as the document page count for a single image.
			if (filePages != null) {
				fileIndex = 1;
			}
			
			// Only successful results reach the volume totals; trackMimeTypeVolume checks the
			// status itself.
			trackMimeTypeVolume(imageFilePath, result.getPages(), result);
			logResult(reportWriter, imageFilePath, filePages, fileIndex, ocrDocument.getBaseName(), filePages, destinationTextPathWithExtension, destinationPdfPathWithExtension, result);
			countFilesProcessed.incrementAndGet();
			
		} else {

			// Multi-image document: all pages are OCRed together into one text file and optional
			// PDF.
			Path destinationTextPathWithExtension = null;
			Path destinationPdfPathWithExtension = null;
			
			List<OcrResult> results;
			
			if (!fileNameOverload) {

				Path destinationTextPath = destinationPath.resolve(ocrDocument.getBaseName());
				Path destinationPdfFilePath = this.destinationPdfPath.resolve(ocrDocument.getBaseName());
				destinationTextPathWithExtension = destinationPath.resolve(ocrDocument.getBaseName() + ".txt");
				destinationPdfPathWithExtension = this.destinationPdfPath.resolve(ocrDocument.getBaseName() + ".pdf");

				boolean nonEmptyTextFileExists = false;

				try {
					if (Files.exists(destinationTextPathWithExtension) && Files.size(destinationTextPathWithExtension) > 0) {
						nonEmptyTextFileExists = true;
					}
				} catch (Exception e) {
					LOGGER.error("Cannot get destination text file size", e);
				}

				if (this.skipImagesWithExistingText && nonEmptyTextFileExists) {
					countFilesProcessed.incrementAndGet();
					imagesWithExistingTextFilesCount.incrementAndGet();
					// A skipped document adds 1 to the processed and skip counters whatever its
					// image count, but a stat entry for each image.
					trackStats(ocrDocument.getImagePaths(), false);
					return;
				}

				// Results are matched to images by index, so an image beyond the end of the
				// returned list gets no counter update and no report row.
				results = ocrUtils.ocrImageFiles(ocrDocument.getImagePaths(), destinationTextPath, createSearchablePdf, destinationPdfFilePath, semaphore, countPagesProcessed);
				
				if (results.size() > 0) {
					if (!Files.exists(destinationTextPathWithExtension)) {
						destinationTextPathWithExtension = null;
					}
				}

				if (!Files.exists(destinationPdfPathWithExtension)) {
					destinationPdfPathWithExtension = null;
				}
				
				// Counts success or failure per image from its own result.
				for (int i = 0; i < ocrDocument.getImagePaths().size(); i++) {
					Path imageFilePath = ocrDocument.getImagePaths().get(i);
					if (results.size() > i) {
						OcrResult result = results.get(i);
						
						if (!OcrStatus.SUCCESS.equals(result.getStatus())) {
							countFilesWithErrors.incrementAndGet();
							trackStats(imageFilePath, true);
						} else {
							countFilesProcessedSuccessfully.incrementAndGet();
							trackStats(imageFilePath, false);
						}
					}
				}

			} else {

				// Every image of a duplicate-named document shares the same synthetic FAILED
				// result.
				results = new ArrayList<>();
				
				OcrResult result = new OcrResult("The image file has the same stem \"" + ocrDocument.getBaseName() + "\" as another file", getNullConsumption(), OcrStatus.FAILED, null);
				
				for (Path imageFilePath : ocrDocument.getImagePaths()) {
					
					results.add(result);
					countFilesWithErrors.incrementAndGet();
				}
				
				trackStats(ocrDocument.getImagePaths(), true);
			}
			
			// Writes one row per image with file pages 1, index i + 1 and document pages from that
			// image's result. Example: a three-image document gives rows with index 1, 2 and 3.
			for (int i = 0; i < ocrDocument.getImagePaths().size(); i++) {
				Path imageFilePath = ocrDocument.getImagePaths().get(i);
				if (results.size() > i) {
					OcrResult result = results.get(i);
					Integer documentPages = result.getPages();
					
					// Each assembled image adds one page to its mime-type volume.
					trackMimeTypeVolume(imageFilePath, 1, result);
					logResult(reportWriter, imageFilePath, 1, i + 1, ocrDocument.getBaseName(), documentPages, destinationTextPathWithExtension, destinationPdfPathWithExtension, result);
					countFilesProcessed.incrementAndGet();
				}
			}
		}
	}

	/**
	 * Adds a successful image to the volume of its mime type: counts of one, pages from the
	 * result, or 1 when unknown, and its byte size. An unreadable size is ignored, and any other
	 * error is only logged.
	 */
	private void trackMimeTypeVolume(Path sourceFile, Integer filePages, OcrResult result) {
		try {
			if (OcrStatus.SUCCESS.equals(result.getStatus())) {
				String fileExtension = FileUtils.getFileExtension(sourceFile.getFileName().toString()).toLowerCase();
				String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
				
				MimeTypeVolume mimeTypeVolume = null;
				
				// Get-or-create happens under the map lock so two workers cannot create two
				// entries for the same mime type.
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

				if (filePages != null) {
					mimeTypeVolume.addPagesCount(filePages.intValue());
				} else {
					mimeTypeVolume.addPagesCount(1L);
				}
				
				try {
					long size = Files.size(sourceFile);
					// The same size feeds the processed-volume counter and the audited, digest and
					// physical size totals.
					trackIncrementVolumeProcessed(size);
					mimeTypeVolume.addAuditedSize(size);
					mimeTypeVolume.addDigestSize(size);
					mimeTypeVolume.addPhysicalSize(size);
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot handle mime-type utilization", e);
		}
	}


	/**
	 * Builds one CSV row in the order UTC timestamp, source path, source size, file pages, page
	 * index, document name, document pages, text path, text size, PDF path, consumption fields,
	 * localized status and message, ending with CRLF. A null value or an unreadable size leaves
	 * its cell empty, and the order must match the columns written by logHeader.
	 */
	private void logResult(BufferedWriter reportWriter, Path sourceFile, Integer filePages, Integer fileIndex, String documentName, Integer documentPages, Path destinationFile, Path destinationPdfFile, OcrResult result) {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append(FormattingUtils.dateTimeToExcelDateTimeString(DateTime.now(DateTimeZone.UTC)));
			stringBuilder.append(",");
			
			if (sourceFile != null) {
				stringBuilder.append(FormattingUtils.encodeForCsv(sourceFile.toString()));
			}
			stringBuilder.append(",");
			
			if (sourceFile != null) {
				try {
					stringBuilder.append("" + Files.size(sourceFile));
				} catch (IOException e) {
				}
			}
			stringBuilder.append(",");
			
			if (filePages != null) {
				stringBuilder.append(filePages);
			}
			stringBuilder.append(",");
			
			if (fileIndex != null) {
				stringBuilder.append(fileIndex);
			}
			stringBuilder.append(",");
			
			if (documentName != null) {
				stringBuilder.append(FormattingUtils.encodeForCsv(documentName));
			}
			stringBuilder.append(",");
			
			if (documentPages != null) {
				stringBuilder.append(documentPages);
			}
			stringBuilder.append(",");
			
			if (destinationFile != null) {
				stringBuilder.append(FormattingUtils.encodeForCsv(destinationFile.toString()));
			}
			stringBuilder.append(",");
			
			if (destinationFile != null) {
				try {
					stringBuilder.append("" + Files.size(destinationFile));
				} catch (IOException e) {
				}
			}
			stringBuilder.append(",");
			
			if (destinationPdfFile != null) {
				stringBuilder.append(FormattingUtils.encodeForCsv(destinationPdfFile.toString()));
			}
			stringBuilder.append(",");
			
			if (result.getConsumption() != null) {
				// The consumption expands to its own list of comma-joined values, so it spans
				// several columns.
				stringBuilder.append(String.join(",", result.getConsumption().toStringList()));
			}
			stringBuilder.append(",");
			
			stringBuilder.append(result.getStatus().getLocalizedString());
			stringBuilder.append(",");
			
			if (result.getMessage() != null) {
				stringBuilder.append(FormattingUtils.encodeForCsv(result.getMessage()));
			}
			stringBuilder.append("\r\n");
			
			// Rows from concurrent workers are written whole under the writer lock and flushed at
			// once so the report stays current while the run goes on.
			synchronized (reportWriter) {
				reportWriter.append(stringBuilder);
				reportWriter.flush();
			}
		} catch (IOException e) {
			LOGGER.warn("Error writing message to summary file.", e);
		}
	}

	/**
	 * Called only when the report file is new; it writes the column names for the rows that
	 * logResult appends.
	 */
	protected abstract void logHeader(BufferedWriter writer);
	
	
	/**
	 * Receives the extension already lower-cased.
	 */
	protected abstract boolean getExtensionSupported(String extension);
	
	
	/**
	 * The zero consumption used as the starting total and for synthetic failed or unsupported
	 * results.
	 */
	protected abstract Consumption getNullConsumption();
	

	/**
	 * Walks the source for regular files, gives each unsupported file a report row and a failed
	 * stat at once, and builds ocrDocuments from the supported ones. It returns the count of
	 * supported files, not of documents, and a walk failure is logged and rethrown to end the run
	 * in ERROR.
	 */
	private long scanImages(BufferedWriter reportWriter, Path sourcePath, boolean recursive, Set<Path> exclusions) throws IOException {
		unsupportedFilesCount = 0;
		unsupportedFileExtensions = new TreeSet<>();
		
		AtomicLong fileCount = new AtomicLong(0);
		
		// A LinkedHashSet keeps the walk order, which becomes document and page order before
		// sorting.
		Set<Path> imageFilePaths = new LinkedHashSet<>();
		
		// Walk source folder to find files with supported extensions
		
		int maxDepth = 1;
		// With Files.find a depth of 1 covers only the direct entries of the source folder.
		if (recursive) {
			maxDepth = 100;
		}
		
		try (Stream<Path> paths = Files.find(sourcePath, maxDepth,
			(filePath, fileAttr) -> fileAttr.isRegularFile())
		) {
			paths.forEach(filePath -> {
				if (!exclusions.contains(filePath)) {
					String extension = FileUtils.getFileExtension(filePath.getFileName().toString()).toLowerCase();
					if (getExtensionSupported(extension)) {
						imageFilePaths.add(filePath);
						fileCount.incrementAndGet();
					} else {
						LOGGER.warn("Detected unsupported file type: " + filePath.getFileName());
						unsupportedFilesCount += 1;
						unsupportedFileExtensions.add(extension);
						logResult(reportWriter, filePath, null, null, null, null, null, null, new OcrResult("Unsupported file extension " + extension, getNullConsumption(), OcrStatus.UNSUPPORTED, null));
						trackStats(filePath, extension, true);
					}
				}
			});
		} catch (IOException e) {
			LOGGER.warn("Path " + sourcePath.toString() + " is not valid", e);
			throw e;
		}
		
		// Analyze the list of found source files to define paging groups
		
		Pattern pattern = null;
		
		if (assemblePagesEnabled) {
			// Compiled once per scan; an invalid regex throws here and ends the run in ERROR.
			pattern = Pattern.compile(assemblePagesRegex);
		}
		
		ocrDocuments = new LinkedHashMap<>();
		
		for (Path path : imageFilePaths) {
			Path relativePath = sourcePath.relativize(path);

			// Built from the relative path, so the base name keeps any subfolder part when
			// scanning recursively.
			String fileName = FileUtils.getFileNameWithoutExtension(relativePath.toString());
			String fileExtension = FileUtils.getFileExtension(path.getFileName().toString()).toLowerCase();
			
			if (assemblePagesEnabled) {
				Matcher matcher = pattern.matcher(fileName);
				
				String baseName;
				// A name the regex does not match becomes its own document named after the whole
				// file name.
				if (matcher.find()) {
					baseName = matcher.group(1);
				} else {
					baseName = fileName;
				}
				
				OcrDocument ocrDocument = ocrDocuments.get(baseName); 
				if (ocrDocument == null) {
					ocrDocument = new OcrDocument();
					ocrDocument.setBaseName(baseName);
					// The document takes the extension of its first image in walk order.
					ocrDocument.setFileExtension(fileExtension);
					ocrDocuments.put(baseName, ocrDocument);
				}
				ocrDocument.getImagePaths().add(path);
			} else {
				OcrDocument ocrDocument = new OcrDocument();
				ocrDocument.setBaseName(fileName);
				ocrDocument.setFileExtension(fileExtension);
				ocrDocument.getImagePaths().add(path);
				// Keyed by relative path, so every file is its own document; equal base names are
				// caught later through usedFileNames.
				ocrDocuments.put(relativePath.toString(), ocrDocument);
			}
		}
		
		// Sort images in paging groups (if any to avoid overhead)
		
		if (assemblePagesEnabled) {
			for (OcrDocument ocrDocument : ocrDocuments.values()) {
				if (ocrDocument.getImagePaths().size() > 1) {
					// Orders pages by stripping the base name and underscores from each name and
					// comparing what is left as integers, with an empty remainder as 0, falling
					// back to string order if either part is not numeric. Example: for base
					// "scan", "scan_10" and "scan_2" leave "10" and "2", so page 2 sorts first
					// where string order would put 10 first.
					Collections.sort(ocrDocument.getImagePaths(), (o1, o2) -> {
						String fileName1 = FileUtils.getFileNameWithoutExtension(o1.getFileName().toString());
						fileName1 = fileName1.replace(ocrDocument.getBaseName(), "");
						fileName1 = fileName1.replace("_", "");
						
						String fileName2 = FileUtils.getFileNameWithoutExtension(o2.getFileName().toString());
						fileName2 = fileName2.replace(ocrDocument.getBaseName(), "");
						fileName2 = fileName2.replace("_", "");
						
						if (fileName1.equals(fileName2)) {
							return 0;
						}
						
						boolean pageNumbersInteger = true;
						
						int fileName1Int = 0;
						if (fileName1.length() > 0) {
							try {
								fileName1Int = Integer.parseInt(fileName1);
							} catch (NumberFormatException e) {
								LOGGER.error("Cannot get page number from " + fileName1 + " for " + o1.getFileName().toString());
								pageNumbersInteger = false;
							}
						}
						
						int fileName2Int = 0;
						if (fileName2.length() > 0) {
							try {
								fileName2Int = Integer.parseInt(fileName2);
							} catch (NumberFormatException e) {
								LOGGER.error("Cannot get page number from " + fileName2 + " for " + o2.getFileName().toString());
								pageNumbersInteger = false;
							}
						}
						
						if (pageNumbersInteger) {
							return Integer.compare(fileName1Int, fileName2Int);
						}
						
						return fileName1.compareTo(fileName2);
					});
				}
			}
		}
		
		return fileCount.get();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopTriggered() {
		// Only sets the flag; the dispatch and wait loops poll it, and the start thread interrupts
		// the workers.
		this.stopRequested = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected double getPercentageComplete() {
		
		// Default to 0% complete
		double percentageComplete = 0.0;
	
		// If we have a non-0 amount to do
		if (countFilesToProcess > 0) {
			
			// Ratio of files processed to files found
			percentageComplete = ((double)countFilesProcessed.get()) / ((double)countFilesToProcess);
		}
		
		// Ensure we report less than 100% if not yet finished
		if (executionState != ExecutionState.FINISHED) {
			// Example: 40 of 40 files processed while the run is still finishing reports 0.9999.
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		
		// Ensure we report greater than 0% once started
		if (executionState != ExecutionState.NOT_STARTED) {
			// Example: a running job that found no files reports 0.0001.
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		
		return percentageComplete;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPrintablePercentageComplete() {
		
		// Default to empty string
		String result = "";
		
		// Get the percentage complete (from 0 to 1)
		double percentageComplete = getNormalizedPercentageComplete();
		
		// If that percentage is valid (not NaN) then format that number to 2 decimal places
		if(Double.isNaN(percentageComplete) == false){
			// Example: 0.5 becomes "50.00%".
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		// Add aggregated statistics
		if (countFilesProcessed != null && countFilesProcessed.get() > 0) {
			// File and page totals are appended with " / " separators only once they are above
			// zero.
			result += " / ";
			result += iu.getNumeralString("NativeOcrImagesOperation.Progress.FilesProcessed", countFilesProcessed.get());
		}

		if (countPagesProcessed != null && countPagesProcessed.get() > 0) {
			result += " / ";
			result += iu.getNumeralString("NativeOcrImagesOperation.Progress.PagesProcessed", countPagesProcessed.get());
		}

		// Return our progress string
		return result;
	}


	/**
	 * Records one "ocr" stage entry per path, each with the mime type of its own extension.
	 */
	private void trackStats(List<Path> paths, boolean failed) {
		String stage = "ocr";
		for (Path path : paths) {
			String fileExtension = FileUtils.getFileExtension(path.getFileName().toString()).toLowerCase();
			String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
			
			trackItemProcessedFailed(mimeType, stage, failed);
		}
	}
	
	
	/**
	 * Derives the lower-cased extension and delegates to the extension overload.
	 */
	private void trackStats(Path path, boolean failed) {
		String fileExtension = FileUtils.getFileExtension(path.getFileName().toString()).toLowerCase();
		trackStats(path, fileExtension, failed);
	}
	
	private void trackStats(Path path, String fileExtension, boolean failed) {
		String stage = "ocr";
		// The mime type comes from the extension alone; the file contents are not read.
		String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
		
		trackItemProcessedFailed(mimeType, stage, failed);
	}


	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		// Returns a new list, so callers do not iterate the live map that workers update.
		return new ArrayList<>(mimeTypeVolumes.values());
	}

	@Override
	public Activity getActivity() {
		return Activity.OCR;
	}

	@Override
	public long getVolume(WorkflowExecution workflowExecution) {
		// Sums audited sizes, which only successful images with a readable size contribute.
		long volume = 0L;
		for (MimeTypeVolume mimeTypeVolume : getMimeTypeVolumes()) {
			volume += mimeTypeVolume.getAuditedSize();
		}
		return volume;
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.OCR;
	}
	
}

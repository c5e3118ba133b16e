package com.ralravia.automate.workflow.core.utils.ocr;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.HashingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.LogLevel;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.Rotation;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * OCR Utilities.
 * 
 * Contains a set of methods allowing to perform text recognition of image files
 * and PDF files.
 * 
 * It creates text and/or searchable PDF file in specified path.
 * 
 */
public abstract class OcrUtils implements AutoCloseable {

	protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OcrUtils.class);
	
	/**Internationalization utils used for internationalization of message strings*/
	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	/**Default time out per file in seconds (10 min)*/
	protected static final int OCR_DEFAULT_TIMEOUT_S = 600;
	
	/**Time for cleanup temp files after error */
	protected static final long CLEANUP_TIMEOUT_MS = 1000;
	
	/**Default DPI for rasterizing PDF files*/
	protected static final int DEFAULT_RASTERIZE_DPI = 300;
	
    private static final String PAGE_BREAK = "\f";

	/**True - is log level set txt and pdf files*/
	protected boolean logLevelEnabled;
	
	/**Log level for txt and pdf files*/
	protected LogLevel logLevel;
	
	/**True - is rasterize PDF DPI set*/
	private boolean rasterizePdfDpiEnabled;
	
	/**Rasterize PDF DPI*/
	private Integer rasterizePdfDpi;
	
	/**True - is time out per file set*/
	protected boolean timeoutPerFileEnabled;
	
	/**Time out per file in seconds*/
	protected Integer timeoutPerFile;
			
	/** Local path for temporary files */
	private Path tempPath;
	
	/**
	 * True - keep incomplete files after OCR errors
	 */
	protected boolean keepIncompleteFiles;
	
	/**True - dont clean up temp folder on close*/
	protected boolean dontCleanUpOnClose;
	
	/**
	 * True - deskew images before OCR
	 */
	private boolean deskew;
	
	/**
	 * Image rotation applied before OCR
	 */
	private Rotation rotation;
	
	/** OCR time out in seconds */
	protected transient int timeoutS;
	
    /** Pattern for analyze rotation info */
    protected final Pattern rotationPattern = Pattern.compile("Rotate: (\\d+)");
    
    /**Null consumption for error cases*/
    protected Consumption nullConsumption;

    /**
	 * Creates new instance of OCR utils
	 * 
	 * Clean up temp files on complete:
	 * dontCleanUpOnClose = false;
	 * 
	 * @param executionContext - the execution context
	 * @param operation - the operation executed for single item
	 * @param defaultTempFolder - the default temp folder
     * @param nullConsumption - the Consumption object returned in error cases
	 * @throws IOException
	 */
	public OcrUtils(ExecutionContext executionContext, Operation operation, Path defaultTempFolder, Consumption nullConsumption) throws IOException {
		this.nullConsumption = nullConsumption;
		try {
			rasterizePdfDpi = executionContext.evalIntParameter("{wfn_native_ocr_rasterize_pdf_dpi}", operation);
			if (rasterizePdfDpi != null) {
				rasterizePdfDpiEnabled = true;
			}
		} catch (ParameterException e) {
			LOGGER.warn("Cannot read rasterizePdfDpi from parameter", e);
		}
		
		try {
			timeoutPerFile = executionContext.evalIntParameter("{wfn_native_ocr_timeout_per_file}", operation);
			if (timeoutPerFile != null) {
				timeoutPerFileEnabled = true;
			}
		} catch (ParameterException e) {
			LOGGER.warn("Cannot read timeoutPerFile from parameter", e);
		}
		
		try {
			String ocrTempFolder = executionContext.evalStringParameter("{wfn_native_ocr_temp_folder}", operation);
			if (ocrTempFolder != null) {
				// Each instance gets its own time-stamped subfolder below the configured temp
				// folder, so close() deletes only this run's files.
				tempPath = Paths.get(ocrTempFolder + "/" + FormattingUtils.dateTimeToInternationalDateTimeMillisString(DateTime.now(DateTimeZone.UTC)));
			}
		} catch (ParameterException e) {
			LOGGER.warn("Cannot read ocrTempFolder from parameter", e);
		}
		
		if (tempPath == null) {
			tempPath = defaultTempFolder;
		}
		
		try {
			Boolean dontCleanUpOnCloseBool = executionContext.evalBooleanParameter("{wfn_native_ocr_dont_clear_temp}", operation);
			if (dontCleanUpOnCloseBool != null) {
				dontCleanUpOnClose = dontCleanUpOnCloseBool;
			}
		} catch (ParameterException e) {
			LOGGER.warn("Cannot read dontCleanUpOnClose from parameter", e);
		}
		
		try {
			Boolean deskewBool = executionContext.evalBooleanParameter("{wfn_native_ocr_deskew}", operation);
			if (deskewBool != null) {
				deskew = deskewBool;
			}
		} catch (ParameterException e) {
			LOGGER.warn("Cannot read deskew from parameter", e);
		}
		
		try {
			String rotationString = executionContext.evalStringParameter("{wfn_native_ocr_rotate}", operation);
			if (rotationString != null && rotationString.length() > 0) {
				rotation = Rotation.valueOf(rotationString);
			} else {
				rotation = null;
			}
        } catch (ParameterException e) {
        	LOGGER.warn("Cannot read rotation from parameter", e);
        }
		
		// The per-file timeout applies to a whole document or batch, measured from its start, not
		// to each page.
		if (timeoutPerFileEnabled && timeoutPerFile != null) {
			timeoutS = timeoutPerFile;
		} else {
			timeoutS = OCR_DEFAULT_TIMEOUT_S;
		}
		
		// ERROR is the default, but logLevelEnabled stays false unless a level was configured.
		logLevel = LogLevel.ERROR;
		try {
			String logLevelString = executionContext.evalStringParameter("{wfn_native_ocr_log_level}", operation);
			if (logLevelString != null) {
				logLevel = LogLevel.valueOf(logLevelString);
				logLevelEnabled = true;
			}
        } catch (ParameterException e) {
        	LOGGER.warn("Cannot read logLevel from parameter", e);
        }
	}
	
	/**
	 * @return - the flag if the file should be kept in case of error or 0 pages OCR
	 */
	public boolean getKeepIncompleteFiles() {
		return keepIncompleteFiles;
	}
	
	/**
	 * @param keepIncompleteFiles - the flag if the file should be kept in case of error or 0 pages OCR
	 */
	public void setKeepIncompleteFiles(boolean keepIncompleteFiles) {
		this.keepIncompleteFiles = keepIncompleteFiles;
	}
	
	/**
	 * @return - the flag if the temp folder should not be cleared up on close
	 */
	public boolean getDontCleanUpOnClose() {
		return dontCleanUpOnClose;
	}
	
	/**
	 * @param dontCleanUpOnClose - the flag if the temp folder should not be cleared up on close
	 */
	public void setDontCleanUpOnClose(boolean dontCleanUpOnClose) {
		this.dontCleanUpOnClose = dontCleanUpOnClose;
	}
	
	/**
     * Checks if OCR is supported
     * 
     * @throws IOException
     */
	public abstract void test() throws IOException;
	
	/**
	 * OCRs the file e.g. scan pdf file, scan done to tiff or jpg.
	 * 
	 * @param sourceImage - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @return - the OCR result
	 */
	public OcrResult ocrFile(Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore) {
		return ocrFile(sourceImage, destinationText, createSearchablePdf, destinationPdf, semaphore, new AtomicLong(0));
	}

	/**
	 * OCRs the file e.g. scan pdf file, scan done to tiff or jpg.
	 * 
	 * @param sourceImage - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @param pagesProcessed - the number of processed pages
	 * @return - the Ocr result
	 */
	public OcrResult ocrFile(Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore, AtomicLong pagesProcessed) {
		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(sourceImage.getParent().toString(), destinationText.getFileName().toString());
		} catch (IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}
		try {
			return ocrFile(sourceImage, destinationText, createSearchablePdf, destinationPdf, semaphore, pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}

	/**
	 * OCRs the file e.g. scan pdf file, scan done to tiff or jpg.
	 * 
	 * @param sourceImage - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @param pagesProcessed - the number of processed pages
	 * @param tempFolder - the temp folder path
	 * @return - the Ocr result
	 */
	public OcrResult ocrFile(Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore, AtomicLong pagesProcessed, Path tempFolder) {
		long startEpoch = DateTime.now().getMillis();

		com.ralravia.automate.utils.general.FileUtils.getFileNameWithoutExtension(sourceImage.getFileName().toString());
		String fileExtension = com.ralravia.automate.utils.general.FileUtils.getFileExtension(sourceImage.getFileName().toString()).toLowerCase();
		if (fileExtension.equals("pdf")) {
			return ocrPdfFile(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf, semaphore, pagesProcessed, tempFolder);
		} else {
			return ocrImageFile(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf, pagesProcessed, tempFolder);
		}
	}
	
	/**
	 * Checks if log level is set to ERROR.
	 * 
	 * @return - true - log level is set to error
	 */
	public boolean isLogLevelError() {
		// Without a configured level this is always true, so messages of successful results are
		// dropped by default.
		return !logLevelEnabled || logLevel.equals(LogLevel.OFF) || logLevel.equals(LogLevel.FATAL) || logLevel.equals(LogLevel.ERROR);
	}
	
	/**
	 * Checks if log level is set to OFF.
	 * 
	 * @return - true - log level is set to OFF
	 */
	public boolean isLogLevelOff() {
		return logLevelEnabled && logLevel.equals(LogLevel.OFF);
	}
	
	/**
	 * OCRs the PDF file.
	 * 
	 * @param sourceImage - source PDF image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @return - the OCR result
	 */
	public OcrResult ocrPdfFile(Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore) {
		return ocrPdfFile(DateTime.now().getMillis(), sourceImage, destinationText, createSearchablePdf, destinationPdf, semaphore, new AtomicLong(0));
	}
				
	/**
	 * OCRs the PDF file.
	 * 
	 * @param sourceImage - source PDF image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @param pagesProcessed - the number of processed pages
	 * @return - the OCR result
	 */
	public OcrResult ocrPdfFile(long startEpoch, Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore, AtomicLong pagesProcessed) {
		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(sourceImage.getParent().toString(), destinationText.getFileName().toString());
		} catch (IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}
		try {
			return ocrPdfFile(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf, semaphore, pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}
	
	/**
	 * Checks if is document XFA PDF
	 * @param document - the PDF document
	 * @return - true - document is PDF XFA
	 */
	private boolean isDocumentXfa(PDDocument document) {
		if (document.getDocumentCatalog() == null) {
			return false;
		}
		if (document.getDocumentCatalog().getAcroForm() == null) {
			return false;
		}
		if (document.getDocumentCatalog().getAcroForm().getXFA() == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * OCRs the PDF file.
	 * 
	 * @param sourceImage - source PDF image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @param pagesProcessed - the number of processed pages
	 * @param tempFolder - the temp folder path
	 * @return - the OCR result
	 */
	public OcrResult ocrPdfFile(long startEpoch, Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore, AtomicLong pagesProcessed, Path tempFolder) {
		int rasterizeDpi = DEFAULT_RASTERIZE_DPI;
		if (rasterizePdfDpiEnabled) {
			rasterizeDpi = rasterizePdfDpi;
		}
		OcrStatus status = OcrStatus.SUCCESS;
		List<String> messages = new ArrayList<String>();

		AtomicBoolean failure = new AtomicBoolean(false);	// Handles OCR errors
		Integer documentPages = null;
		Consumption consumption[] = new Consumption[] { null };
		
		try {
			PDDocument document = Loader.loadPDF(sourceImage.toFile());
			if (isDocumentXfa(document)) {
				LOGGER.warn("File " + sourceImage + " is PDF XFA" );
				document.close();
				return new OcrResult("Unsupported PDF XFA format", nullConsumption, OcrStatus.FAILED, 1);
			}
			documentPages = document.getNumberOfPages();

			Semaphore internalSemaphone = new Semaphore(1);
			Map<Long, Thread> activeThreads = new ConcurrentHashMap<Long, Thread>();
			AtomicLong threadsCount = new AtomicLong();

			int pdfPagesCount = document.getNumberOfPages();
			for (int pageId = 0; pageId < pdfPagesCount; pageId++) {
				if (Thread.interrupted()) {
					break;
				}
				// Whole-document time budget: timeoutS is in seconds and startEpoch in
				// milliseconds, so 600 s allows 600000 ms since the caller's start before the next
				// page is refused.
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}
				PDPage documentPage = document.getPage(pageId);
				final int finalPageId = pageId;
				
				float height = documentPage.getMediaBox().getHeight();
				float width = documentPage.getMediaBox().getWidth();
				float maxDimension = Math.max(height, width);
				
				// Pages larger than 1008 points are rendered with proportionally lower DPI
				double overScaledRatio = 1.0;
				if (maxDimension > 1008.0) {
					overScaledRatio = maxDimension / 1008.0;
				}

				// Each page gets its own temp base name with a one-based suffix; the collection
				// loops below rebuild the same name and add ".txt" or ".pdf".
				final float normalizedDpi = (float)(rasterizeDpi / overScaledRatio);
				final Path tempDestinationText = tempFolder.resolve(destinationText.getFileName() + "_page" + (pageId + 1));

				// Both candidate threads share one id so whichever actually starts removes the
				// same activeThreads entry when it finishes.
				Long threadId = threadsCount.getAndIncrement();
				Path finalTempFolder = tempFolder;
				AtomicBoolean finalFailure = failure;

				Thread threadGlobal = new Thread(() -> {
					OcrResult threadOcrResult = handlePage(sourceImage, finalPageId, normalizedDpi, startEpoch, tempDestinationText, createSearchablePdf, finalTempFolder,
							pagesProcessed, messages, finalFailure, semaphore, threadId, activeThreads);
					if (threadOcrResult != null) {
						synchronized (this) {
							if (consumption[0] == null) {
								consumption[0] = threadOcrResult.getConsumption();
							} else {
								consumption[0].add(threadOcrResult.getConsumption());
							}
						}
					}
				});
				Thread threadInternal = new Thread(() -> {
					OcrResult threadOcrResult = handlePage(sourceImage, finalPageId, normalizedDpi, startEpoch, tempDestinationText, createSearchablePdf, finalTempFolder,
							pagesProcessed, messages, finalFailure, internalSemaphone, threadId, activeThreads);
					if (threadOcrResult != null) {
						synchronized (this) {
							if (consumption[0] == null) {
								consumption[0] = threadOcrResult.getConsumption();
							} else {
								consumption[0].add(threadOcrResult.getConsumption());
							}
						}
					}
				});

				// Registered before starting so the wait loop below cannot see an empty map while
				// this page is still pending.
				activeThreads.put(threadId, threadInternal);
				// The single internal permit is tried first, so at least one page can always run
				// even when the global semaphore is exhausted; otherwise the global semaphore is
				// polled every 20 ms and the thread started under it is recorded instead.
				while (true) {
					if (internalSemaphone.tryAcquire()) {
						threadInternal.setName("OCR document handling");
						threadInternal.start();
						break;
					} else {
						activeThreads.put(threadId, threadGlobal);
						boolean result = true;
						if (semaphore != null) {
							result = semaphore.tryAcquire(20, TimeUnit.MILLISECONDS);
						}
						if (result) {
							threadGlobal.setName("OCR document handling");
							threadGlobal.start();
							break;
						}
					}
				}
			}

			// Wait for all threads to complete
			boolean timeoutEncountered = false;
			// Polls until every page thread has removed itself or the timeout is reached; the
			// remaining page threads are then interrupted below.
			while (activeThreads.size() > 0) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					timeoutEncountered = true;
					break;
				}
				// Wait a little bit before checking again to reduce impact on processing speed via "excessive" polling
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			// Thread.interrupted clears the interrupt flag of this thread, so cancellation is seen
			// once here and then turned into interrupting the page threads.
			boolean threadInterrupted = Thread.interrupted();
			if (threadInterrupted || timeoutEncountered) {
				// Interrupt all threads if time out is encountered or job is canceled
				for (Thread activeThread : activeThreads.values()) {
					if (activeThread.isAlive()) {
						activeThread.interrupt();
					}
				}
			}
			
			if (threadInterrupted) {
				Thread.currentThread().interrupt();
				throw new InterruptedException("OCR cancelled");
			}
			if (timeoutEncountered) {
				throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
			}
			// Closed only after all page threads have finished; each page thread loads its own
			// copy of the PDF and never uses this instance.
			document.close();
				
			// Collect text from all pages, adding form feed to all pages except the first one
			boolean firstTextPage = true;
			// The ".txt" and ".pdf" extensions are appended to the given paths, so callers pass
			// destinations without extensions.
			Path destinationTextWithExtension = Paths.get(destinationText.toAbsolutePath() + ".txt");
			Path destinationPdfWithExtension = destinationPdf != null ? Paths.get(destinationPdf.toAbsolutePath() + ".pdf") : null;
			
			long textSize = 0;
			// Pages are appended in page order, independent of the order in which the threads
			// finished; a page with no temp text adds an empty string so page numbering by form
			// feed is kept.
			for (int pageId = 0; pageId < pdfPagesCount; pageId++) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}
				Path tempDestinationTextWithExtension = tempFolder.resolve(destinationText.getFileName() + "_page" + (pageId + 1) + ".txt");
				String pageText = "";
				if (Files.exists(tempDestinationTextWithExtension)) {
					pageText = com.ralravia.automate.utils.general.FileUtils.readFileWithAutodetectEncoding(tempDestinationTextWithExtension.toFile());
				}
				textSize += pageText.length();
				
				// The form feed goes before the text of every page except the first, so it
				// separates each page from the previous one.
				if (!firstTextPage) {
					pageText = PAGE_BREAK + pageText;
				}
                // Make sure the folder we'll write to exists
                if (!Files.exists(destinationTextWithExtension.getParent())) {
                    try {
                        Files.createDirectories(destinationTextWithExtension.getParent());
                    } catch (IOException e) {
                        LOGGER.warn("Cannot create Text output folder", e);
                    }
                }
				// APPEND with CREATE adds to whatever file already exists at this path, so output
				// from an earlier run at the same destination stays in front of the new text.
				Files.write(destinationTextWithExtension, pageText.getBytes(StandardCharsets.UTF_8), 
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				firstTextPage = false;
			}
			
			// Collect searchable PDF
			if (createSearchablePdf) {
                PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
                pdfMergerUtility.setDestinationFileName(destinationPdfWithExtension.toString());
                Path pdfFolderParent = destinationPdfWithExtension.getParent();
                if (!Files.exists(pdfFolderParent)) {
                    try {
                        Files.createDirectories(pdfFolderParent);
                    } catch (IOException e) {
                        LOGGER.warn("Cannot create PDF output folder", e);
                    }
                }
				
				for (int pageId = 0; pageId < pdfPagesCount; pageId++) {
					if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
						throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
					}
					Path tempDestinationPdfWithExtension = tempFolder.resolve(destinationText.getFileName() + "_page" + (pageId + 1) + ".pdf");
					
					// If page failed add placeholder error page
					if (!Files.exists(tempDestinationPdfWithExtension)) {
						try (InputStream stream = getClass().getResourceAsStream("/templates/pageError.pdf")) {
							Files.copy(stream, tempDestinationPdfWithExtension, StandardCopyOption.REPLACE_EXISTING);
						}
						LOGGER.error("Cannot add document " + sourceImage + " page " + (pageId + 1) + " to searchable PDF");
						failure.set(true);
						synchronized (messages) {
							messages.add("Cannot add page " + (pageId + 1) + " to searchable PDF");
						}
					}
					pdfMergerUtility.addSource(tempDestinationPdfWithExtension.toFile());
				}
				pdfMergerUtility.mergeDocuments(null);
			}
			
			// A document with no recognized text at all counts as failed even when every page ran
			// without error.
			if (textSize == 0) {
				failure.set(true);
				status = OcrStatus.FAILED;
			}
		} catch (Exception e) {
			failure.set(true);
			status = OcrStatus.FAILED;
			synchronized (messages) {
				messages.add(ExceptionUtils.getExceptionPrintableMessage(e, true));
			}
		}

		String effectiveMessage = String.join("\n", messages);
		DateTime.now().getMillis();
		// Any failed page fails the whole document; on success, messages are dropped when the log
		// level is unset, OFF, FATAL or ERROR.
		if (failure.get()) {
			// Return failure if failure flag was set for any page
			// During that process in case of error at least one page fails the complete document fails
			status = OcrStatus.FAILED;
		} else if (isLogLevelError()) {
			// Remove debug log messages during timing for 
			// OFF log level (No txt and pdf output) and ERROR (Only timing output)
			effectiveMessage = "";
		}
		
		// OFF drops messages even for failures.
		if (isLogLevelOff()) {
			effectiveMessage = "";
		}

		return new OcrResult(effectiveMessage.trim(), consumption[0], status, documentPages);
	}

	/**
	 * Runs on a page thread: renders one page at the given DPI from its own loaded copy of the
	 * PDF, OCRs it and returns the result, or null when interrupted or failed. The finally block
	 * always releases the permit passed in and removes the thread from activeThreads, which is
	 * what lets the waiting loop in ocrPdfFile end.
	 */
	private OcrResult handlePage(
			Path sourceImage, 
			int finalPageId, 
			float normalizedDpi, 
			long startEpoch, 
			Path tempDestinationText, 
			boolean createSearchablePdf, 
			Path finalTempFolder,
			AtomicLong pagesProcessed, 
			List<String> messages, 
			AtomicBoolean finalFailure,
			Semaphore semaphore,
			Long threadId,
			Map<Long, Thread> activeThreads
	) {
		PDDocument localDocument = null;
		PDFRenderer localPdfRenderer = null;
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("File " + sourceImage + " page " + (finalPageId + 1) + " exporting");
			}
			// Interruption is checked before and after the expensive render so a cancelled or
			// timed-out document stops without OCRing.
			if (Thread.interrupted()) {
				return null;
			}
			localDocument = Loader.loadPDF(sourceImage.toFile());
			localPdfRenderer = new PDFRenderer(localDocument);
			BufferedImage bufferedImage = localPdfRenderer.renderImageWithDPI(finalPageId, normalizedDpi, ImageType.RGB);
			if (Thread.interrupted()) {
				return null;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("File " + sourceImage + " page " + (finalPageId + 1) + " OCRing");
			}
			OcrResult result = ocrImageFile(startEpoch, null, bufferedImage, tempDestinationText, createSearchablePdf, tempDestinationText, finalTempFolder, pagesProcessed);
			if (result.getMessage() != null && result.getMessage().length() > 0) {
				synchronized (messages) {
					messages.add("Page " + (finalPageId + 1) + ": " + result.getMessage());
				}
			}
			return result;
		} catch (Throwable e) {
			LOGGER.error("File " + sourceImage + " page " + (finalPageId + 1) + " OCR error", e);
			finalFailure.set(true);
			synchronized (messages) {
				messages.add("Page " + (finalPageId + 1) + ": " + ExceptionUtils.getExceptionPrintableMessage(e, true));
			}
		} finally {
			try {
				if (localDocument != null) {
					localDocument.close();
				}
			} catch (IOException e) {
				LOGGER.error("File " + sourceImage + " page " + (finalPageId + 1) + " cannot close PDF document", e);
			}
			if (semaphore != null) {
				semaphore.release();
			}
			activeThreads.remove(threadId);
		}
		return null;
	}

	/**
	 * Returns Base64 SHA-256 encoded prefix
	 * @param prefix - the prefix string
	 * @return - the hash
	 */
	protected String hashPrefix(String prefix) {
		byte[] prefixHashBytes = HashingUtils.digestSha256(prefix.getBytes(StandardCharsets.UTF_8));
		// Removing "/", "+" and "=" from the Base64 text leaves only letters and digits, so the
		// hash can be used as a single folder name.
		String encodedPrefix = Base64.getEncoder().encodeToString(prefixHashBytes).replace("/", "").replace("=", "").replace("+", "");
		return encodedPrefix;
	}

	/**
	 * Return temp folder relative to prefix and file name
	 * 
	 * @param prefix - the prefix
	 * @param name - the file name without extension
	 * @return - the temp folder
	 * @throws IOException
	 */
	public Path getTempFolder(String prefix, String name) throws IOException {
		// Files for one source folder share a hashed subfolder, and the name separates outputs
		// inside it; two calls with the same prefix and name share one folder.
		Path tempSubfolder = tempPath.resolve(hashPrefix(prefix)).resolve(name);
		
		if (!Files.exists(tempSubfolder)) {
			Files.createDirectories(tempSubfolder);
		}
		return tempSubfolder;
	}
	
	/**
	 * OCRs files e.g. scan pdf file, scan done to tiff or jpg.
	 * @param sourceImages - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @param pagesProcessed - the number of processed pages
	 * @return - List of OCR results per file
	 */
	public List<OcrResult> ocrImageFiles(List<Path> sourceImages, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore, AtomicLong pagesProcessed) {
		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(destinationText.getParent().toString(), destinationText.getFileName().toString());
		} catch (IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}
		try {
			return ocrImageFiles(sourceImages, destinationText, createSearchablePdf, destinationPdf, semaphore, pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}
	
	/**
	 * OCRs files e.g. scan pdf file, scan done to tiff or jpg.
	 * 
	 * @param sourceImages - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @param pagesProcessed - the number of processed pages
	 * @param tempFolder - the temp folder
	 * @return - List of OCR results per file
	 */
	public List<OcrResult> ocrImageFiles(List<Path> sourceImages, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore, AtomicLong pagesProcessed,
			Path tempFolder) {
		return ocrImageFiles(DateTime.now().getMillis(), sourceImages, destinationText, createSearchablePdf, destinationPdf, semaphore, pagesProcessed, tempFolder);
	}
	
	/**
	 * OCRs files e.g. scan pdf file, scan done to tiff or jpg.
	 * 
	 * @param sourceImages - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param semaphore - semaphore for global number of OCR threads
	 * @param pagesProcessed - the number of processed pages
     * @param tempFolder - the temp folder
	 * @return - List of OCR results per file
	 */
	public List<OcrResult> ocrImageFiles(long startEpoch, List<Path> sourceImages, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Semaphore semaphore,
			AtomicLong pagesProcessed, Path tempFolder) {
		Map<Path, OcrResult> sourceImagesResults = new ConcurrentHashMap<Path, OcrResult>();

		try {
			Semaphore internalSemaphone = new Semaphore(1);
			Map<Long, Thread> activeThreads = new ConcurrentHashMap<Long, Thread>();
			AtomicLong threadsCount = new AtomicLong();
			
			// OCR all image files in parallel
			for (Path sourceImage : sourceImages) {
				if (Thread.interrupted()) {
					break;
				}
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}

				// Temp outputs are named after each source file name, so two sources with the same
				// file name in different folders would use the same temp files.
				Path tempDestinationText = tempFolder.resolve(sourceImage.getFileName());

				Long threadId = threadsCount.getAndIncrement();
				Path finalTempFolder = tempFolder;
				Thread threadGlobal = new Thread(() -> {
					try {
						OcrResult result = ocrImageFile(startEpoch, sourceImage, null, tempDestinationText, createSearchablePdf, tempDestinationText, finalTempFolder, pagesProcessed);
						sourceImagesResults.put(sourceImage, result);
					} finally {
						if (semaphore != null) {
							semaphore.release();
						}
						activeThreads.remove(threadId);
					}
				});
				Thread threadInternal = new Thread(() -> {
					try {
						OcrResult result = ocrImageFile(startEpoch, sourceImage, null, tempDestinationText, createSearchablePdf, tempDestinationText, finalTempFolder, pagesProcessed);
						sourceImagesResults.put(sourceImage, result);
					} finally {
						internalSemaphone.release();
						activeThreads.remove(threadId);
					}
				});

				activeThreads.put(threadId, threadInternal);
				while (true) {
					if (internalSemaphone.tryAcquire()) {
						threadInternal.setName("OCR document handling");
						threadInternal.start();
						break;
					} else {
						activeThreads.put(threadId, threadGlobal);
						boolean result = true;
						if (semaphore != null) {
							result = semaphore.tryAcquire(20, TimeUnit.MILLISECONDS);
						}
						if (result) {
							threadGlobal.setName("OCR document handling");
							threadGlobal.start();
							break;
						}
					}
				}
			}
			
			// Wait for all threads to complete
			boolean timeoutEncountered = false;
			while (activeThreads.size() > 0) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					timeoutEncountered = true;
					break;
				}
				// Wait a little bit before checking again to reduce impact on processing speed via "excessive" polling
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			boolean threadInterrupted = Thread.interrupted();
			if (threadInterrupted || timeoutEncountered) {
				// Interrupt all threads if time out is encountered or job is canceled
				for (Thread activeThread : activeThreads.values()) {
					if (activeThread.isAlive()) {
						activeThread.interrupt();
					}
				}
			}
			
			if (threadInterrupted) {
				Thread.currentThread().interrupt();
				throw new InterruptedException("OCR cancelled");
			}
			if (timeoutEncountered) {
				throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
			}
				
			// Collect text from all pages
			boolean firstTextPage = true;
			Path destinationTextWithExtension = Paths.get(destinationText.toAbsolutePath() + ".txt");
			Path textParentFolder = destinationTextWithExtension.getParent();
            if (!Files.exists(textParentFolder)) {
                try {
                    Files.createDirectories(textParentFolder);
                } catch (IOException e) {
                    LOGGER.warn("Cannot create PDF output folder", e);
                }
            }
			Path destinationPdfWithExtension = destinationPdf != null ? Paths.get(destinationPdf.toAbsolutePath() + ".pdf") : null;
			
			long textSize = 0;
			// Text is joined in the order of sourceImages, with a form feed before every file
			// except the first.
			for (Path sourceImage : sourceImages) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}
				
				Path tempDestinationTextWithExtension = tempFolder.resolve(sourceImage.getFileName() + ".txt");
				String pageText = "";
				if (Files.exists(tempDestinationTextWithExtension)) {
					pageText = com.ralravia.automate.utils.general.FileUtils.readFileWithAutodetectEncoding(tempDestinationTextWithExtension.toFile());
				}
				textSize += pageText.length();
				
				if (!firstTextPage) {
					pageText = PAGE_BREAK + pageText;
				}
				Files.write(destinationTextWithExtension, pageText.getBytes(StandardCharsets.UTF_8), 
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				firstTextPage = false;
			}
			
			// Collect searchable PDF
			if (createSearchablePdf) {
                PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
                pdfMergerUtility.setDestinationFileName(destinationPdfWithExtension.toString());
                Path pdfFolderParent = destinationPdfWithExtension.getParent();
                if (!Files.exists(pdfFolderParent)) {
                    try {
                        Files.createDirectories(pdfFolderParent);
                    } catch (IOException e) {
                        LOGGER.warn("Cannot create PDF output folder", e);
                    }
                }
				
				for (Path sourceImage : sourceImages) {
					if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
						throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
					}
					Path tempDestinationPdfWithExtension = tempFolder.resolve(sourceImage.getFileName() + ".pdf");
					// When OCR produced no PDF for an image, the plain image is placed on a Letter
					// page so the merged PDF still has one page per source file.
					if (!Files.exists(tempDestinationPdfWithExtension)) {
						try {
							PDDocument document = new PDDocument();
							BufferedImage bufferedImage = ImageIO.read(sourceImage.toFile());
							float imageWidth = (float)bufferedImage.getWidth();
							float imageHeight = (float)bufferedImage.getHeight();
							float drawWidth = imageWidth;
							float drawHeight = imageHeight;
							
							PDPage page = new PDPage(PDRectangle.LETTER);
							float pageWidth = page.getMediaBox().getWidth();
							float pageHeight = page.getMediaBox().getHeight();
							
							// Scale to fit the Letter width first, then by height if still too
							// tall. Example: a 2550 x 3300 image gives 2550 / 612 = 4.167, drawn
							// 612 x 792, which fits exactly.
							float scale = 1.0f;
							scale = imageWidth / pageWidth;
							drawWidth = imageWidth / scale;
							drawHeight = imageHeight / scale;
							
							if (drawHeight > pageHeight) {
								scale = imageHeight / pageHeight;
								drawWidth = imageWidth / scale;
								drawHeight = imageHeight / scale;
							}
							
							document.addPage(page);
							PDImageXObject image = PDImageXObject.createFromFile(sourceImage.toString(), document);
							PDPageContentStream contentStream = new PDPageContentStream(document, page);
							contentStream.drawImage(image, 0, 0, drawWidth, drawHeight);
							contentStream.close();
							document.save(tempDestinationPdfWithExtension.toString());
							document.close();
						} catch (Exception e) {
							LOGGER.error("Cannot convert image to PDF", e);
						}
					}
					
					// If page failed add placeholder error page
					if (!Files.exists(tempDestinationPdfWithExtension)) {
						try (InputStream stream = getClass().getResourceAsStream("/templates/pageError.pdf")) {
							Files.copy(stream, tempDestinationPdfWithExtension, StandardCopyOption.REPLACE_EXISTING);
						}
						LOGGER.error("Cannot add document " + sourceImage + " to searchable PDF");
						OcrResult result = sourceImagesResults.get(sourceImage);
						if (result != null) {
							result.setStatus(OcrStatus.FAILED);
							String existingMessage =  result.getMessage();
							if (existingMessage != null && existingMessage.length() > 0) {
								existingMessage += ", ";
								existingMessage += "Cannot add searchable PDF";
							} else {
								existingMessage = "Cannot add searchable PDF";
							}
							result.setMessage(existingMessage);
						}
					}
					pdfMergerUtility.addSource(tempDestinationPdfWithExtension.toFile());
				}
				pdfMergerUtility.mergeDocuments(null);
			}
			
			// No text recognized - mark the first result as failed
			if (textSize == 0) {
				OcrResult result = sourceImagesResults.get(sourceImages.get(0));
				result.setStatus(OcrStatus.FAILED);
			}
		} catch (Exception e) {
			OcrResult result = sourceImagesResults.get(sourceImages.get(0));
			if (result != null) {
				result.setStatus(OcrStatus.FAILED);
				String existingMessage =  result.getMessage();
				if (existingMessage != null && existingMessage.length() > 0) {
					existingMessage += ", ";
					existingMessage += ExceptionUtils.getExceptionPrintableMessage(e, true);
				} else {
					existingMessage = ExceptionUtils.getExceptionPrintableMessage(e, true);
				}
				result.setMessage(existingMessage);
			}
		}
		
		// Results follow the order of sourceImages; files whose thread never stored a result are
		// left out, so the list can be shorter than the input.
		List<OcrResult> results = new ArrayList<>();
		for (Path sourceImage : sourceImages) {
			OcrResult result = sourceImagesResults.get(sourceImage);
			if (result != null) {
				results.add(result);
			}
		}
		return results;
	}
	
	/**
	 * OCRs the image file e.g. scant tiff or jpg.
	 * 
	 * @param sourceImage - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @return - the OCR result
	 */
	public OcrResult ocrImageFile(Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf) {
		return ocrImageFile(DateTime.now().getMillis(), sourceImage, destinationText, createSearchablePdf, destinationPdf, new AtomicLong(0));
	}
	
	/**
	 * OCRs the image file e.g. scant tiff or jpg.
	 * 
	 * @param sourceImage - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param pagesProcessed - the number of processed pages
	 * @return - the OCR result
	 */
	public OcrResult ocrImageFile(long startEpoch, Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, AtomicLong pagesProcessed) {
		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(sourceImage.getParent().toString(), destinationText.getFileName().toString());
		} catch (IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}
		try {
			return ocrImageFile(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf, pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}
	
	/**
	 * OCRs the image file e.g. scant tiff or jpg.
	 * 
	 * @param sourceImage - source image
	 * @param destinationText - destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - destination PDF file if PDF should be created
	 * @param pagesProcessed - the number of processed pages
	 * @param tempFolder - the temp folder path
	 * @return - the OCR result
	 */
	public OcrResult ocrImageFile(long startEpoch, Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, AtomicLong pagesProcessed, Path tempFolder) {
		return ocrImageFile(startEpoch, sourceImage, null, destinationText, createSearchablePdf, destinationPdf, tempFolder, pagesProcessed);
	}
	
	/**
	 * OCR image and transform it to PDF if searchable PDF requested.
	 * 
	 * @param startEpoch - the globale start time
	 * @param sourceImagePath - the path of the source image
	 * @param sourceImageContent - the image content
	 * @param destinationText - the destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - the destination searchable PDF file
	 * @param tempFolder - the temp OCR folder
	 * @param pagesProcessed - the pages processed
	 * @return - the OCR result
	 */
	public OcrResult ocrImageFile(long startEpoch, Path sourceImagePath, BufferedImage sourceImageContent, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Path tempFolder, AtomicLong pagesProcessed) {
		if (sourceImagePath != null) {
			String fileExtension = com.ralravia.automate.utils.general.FileUtils.getFileExtension(sourceImagePath.getFileName().toString()).toLowerCase();
			// BMP files are decoded into memory and the path dropped, so the rest of the method
			// writes a PNG temp copy for the OCR engine instead of passing the BMP file.
			if (fileExtension.equals("bmp")) {
				try {
					sourceImageContent = ImageIO.read(sourceImagePath.toFile());
				} catch (IOException e) {
					LOGGER.warn("Cannot normalize BMP file", e);
				}
				if (sourceImageContent != null) {
					sourceImagePath = null;
				}
			}
		}

		Path image = sourceImagePath;
		int rasterizeDpi = DEFAULT_RASTERIZE_DPI;
		if (rasterizePdfDpiEnabled) {
			rasterizeDpi = rasterizePdfDpi;
		}
		boolean autoRotation = Rotation.AUTO_DETECT.equals(rotation);
		boolean angleRotation = Rotation.ROTATE_90_LEFT.equals(rotation) ||
								Rotation.ROTATE_90_RIGHT.equals(rotation) ||
								Rotation.ROTATE_180.equals(rotation);
		BufferedImage rotatedImage = null;
		double totalAngle = 0.0;
		String label = "";
		boolean rotationPerformed = false;
		
		if (angleRotation) {
			try {
				if (sourceImageContent == null) {
					sourceImageContent = ImageIO.read(sourceImagePath.toFile());
				}
				
				totalAngle += rotation.getAngle();
				LOGGER.info("Rotating image with " + totalAngle + " degrees");
				// The angle is negated for ImageUtil.rotate, and the image turns about its center.
				rotatedImage = ImageUtil.rotate(sourceImageContent, -totalAngle, sourceImageContent.getWidth() / 2, sourceImageContent.getHeight() / 2);
				label += "_r" + Math.round(rotation.getAngle());
				rotationPerformed = true;
			} catch (Exception e) {
				LOGGER.warn("Cannot rotate image", e);
			}
		}

		boolean deskewError = false;
		if (deskew) {
			double deskewAngle = 0.0;
			try {
				if (sourceImageContent == null) {
					sourceImageContent = ImageIO.read(sourceImagePath.toFile());
				}
				if (rotatedImage == null) {
					rotatedImage = sourceImageContent;
				}
				
				int deskewSteps = 0;
				// Deskew iteratively, at most 6 runs, until the remaining skew is small
				for (int i = 0; i < 6; i++) {
					if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
						throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
					}
					ImageDeskew imageDeskew = new ImageDeskew(rotatedImage, autoRotation);
					double skewAngle = imageDeskew.getSkewAngle();
					LOGGER.info("Run #" + i + " rotating image with " + skewAngle + " deg");
					totalAngle += skewAngle;
					deskewAngle += skewAngle;
					// A summed correction beyond ±180 degrees is treated as a bad measurement: the
					// deskew is dropped and the image goes back to the source, still including any
					// fixed rotation that was applied.
					if (deskewAngle > 180 || deskewAngle < -180) {
						LOGGER.info("Run #" + i + " total rotating " + deskewAngle + ". Aborting deskew.");
						deskewAngle = 0;
						rotatedImage = sourceImageContent;
						break;
					}
					// Skew of 0.5 degrees or less ends the loop; only larger corrections are
					// applied and counted.
					if (Math.abs(skewAngle) > 0.5d) {
						rotatedImage = ImageUtil.rotate(sourceImageContent, -totalAngle, sourceImageContent.getWidth() / 2, sourceImageContent.getHeight() / 2);
						deskewSteps += 1;
						rotationPerformed = true;
					} else {
						break;
					}
				}
				if (deskewSteps > 0) {
					label = label + "_d" + Math.round(deskewAngle) + "_s" + deskewSteps;
				}
			} catch (Exception e) {
				LOGGER.warn("Cannot deskew image", e);
				deskewError = true;
			}
		}
			
		try {
			if (rotatedImage != null && rotationPerformed) {
				// The label records the rotation and deskew steps, so different rotations of the
				// same input get different temp file names.
				image = tempFolder.resolve(destinationText.getFileName() + label + ".png");
				ImageIOUtil.writeImage(rotatedImage, image.toString(), rasterizeDpi);
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot write rotated / deskwed image", e);
		}
		
		// Auto-rotate image if auto-detect rotation is enabled
		// If deskew error encountered - skip auto-rotation
		if (autoRotation && !deskewError) {
			image = autoRotateImage(image, sourceImagePath, tempFolder, destinationText, sourceImageContent, rasterizeDpi, startEpoch, totalAngle, label);
		}
		
		// Reached when the input was in memory only (a rendered PDF page or decoded BMP) and no
		// rotated file was written.
		if (image == null) {
			try {
				image = tempFolder.resolve(destinationText.getFileName() + ".png");
				ImageIOUtil.writeImage(sourceImageContent, image.toString(), rasterizeDpi);
			} catch (IOException e) {
				LOGGER.warn("Cannot write temp image", e);
			}
		}
		// pageNumber is passed as null and the root tempPath, not the per-file tempFolder, is
		// passed as the temp folder.
		return ocrImageFile(startEpoch, image, destinationText, createSearchablePdf, destinationPdf, null, tempPath, pagesProcessed);
	}

	/**
	 * Rotate OCR image
	 * 
	 * @param image - the image path to write to
	 * @param sourceImagePath - the original image path
	 * @param tempFolder - the temp OCR folder path
	 * @param destinationText - the destination text file (used for the rotated temp file name generation)
	 * @param sourceImageContent - the source image content
	 * @param rasterizeDpi - the rasterization DPI
	 * @param startEpoch - the global start epoch
	 * @param totalAngle - the total angle for previous rotation
	 * @param label - the rotation label for temp image file name
	 * @return - the rotated image
	 */
	protected abstract Path autoRotateImage(Path image, Path sourceImagePath, Path tempFolder, Path destinationText, BufferedImage sourceImageContent, int rasterizeDpi, long startEpoch,
			double totalAngle, String label);

	/**
	 * OCRs the image file.
	 * 
	 * @param startEpoch - the global start epoch
	 * @param sourceImage - the source image
	 * @param destinationText - the destination text file
	 * @param createSearchablePdf - true - create PDF, false - don't create PDF
	 * @param destinationPdf - the destionation PDF file if PDF should be created
	 * @param pageNumber - the page number
	 * @param tempFolder - the temp OCR folder
	 * @param pagesProcessed - the pages processed
	 */
	protected abstract OcrResult ocrImageFile(long startEpoch, Path sourceImage, Path destinationText, boolean createSearchablePdf, Path destinationPdf, Integer pageNumber, Path tempFolder,
			AtomicLong pagesProcessed);
	
	/**
	 * Deletes incomplete file in case of OCR error unless incomplete files should be kept.
	 * 
	 * @param filePath - the file to be deleted
	 * @throws InterruptedException
	 */
	protected void cleanUpIncompleteFile(Path filePath) throws InterruptedException {
		if (!keepIncompleteFiles) {
        	long startCleanupEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
        	// Deletion is retried every 10 ms for up to CLEANUP_TIMEOUT_MS, since a file may still
        	// be held open for a short time after an OCR error; after that the file is left in
        	// place.
        	while (Files.exists(filePath)) {
        		LOGGER.warn("Deleting incomplete OCR file " + filePath);
				try {
					Files.delete(filePath);
				} catch (IOException e) {
					// Retry deletion, but do not repeat too long
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cannot delete incomplete OCR file " + filePath, e);
					}
					long currentEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
					long elapsedTime = currentEpoch - startCleanupEpoch;
					if (elapsedTime > CLEANUP_TIMEOUT_MS) {
						// Clear up failed after timeout
						return;
					}
					// Wait 10 ms before retrying
					// Do not tight loop to reduce pressure on other threads
					Thread.sleep(10);
				}
        	}
		}
	}

	/**
	 * Create folder parent if not exists
	 * 
	 * @param filePath - the file path (folder extracted and created on OS)
	 */
	protected void createFolderParentIfNotExists(Path filePath) {
		Path parentPath = filePath.getParent();
		if (!Files.exists(parentPath)) {
            try {
				Files.createDirectories(parentPath);
			} catch (IOException e) {
				LOGGER.warn("Cannot create folder " + parentPath, e);
			}
		}
	}
	
	/**
		Close method allowing to be used with Java resource try construct.
	*/
	@Override
	public void close() throws Exception {
		if (!dontCleanUpOnClose) {
			try {
				// Removes the whole temp root, including every per-file subfolder, unless keeping
				// temp files was requested.
				FileUtils.deleteDirectory(tempPath.toFile());
			} catch (IOException e) {
				LOGGER.error("Cannot delete temp folder", e);
			}
		}
	}
	
}

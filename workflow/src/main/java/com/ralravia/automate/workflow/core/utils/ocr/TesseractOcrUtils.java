/*
 * Runs the Tesseract command-line engine as a child process to OCR image files and rendered PDF
 * pages, writing a text file and, when asked, a searchable PDF. The constructor reads the engine
 * folder and each optional engine switch from workflow parameters, logs the engine version, and
 * then OCRs a bundled test image, so a missing binary or a failing test makes construction throw.
 * tesseractOcr builds the command line from the stored switches, runs Tesseract into a temp
 * folder, and waits within a timeout counted from the caller's start time. Meanwhile two daemon
 * threads gather stdout and stderr into one shared set, and the results are then moved to their
 * destinations and a page count is derived from "Page N" lines. handlePage renders one PDF page in
 * memory and OCRs it, and autoRotateImage runs Tesseract orientation detection and writes a
 * rotated PNG when the detected angle is large enough.
 */
package com.ralravia.automate.workflow.core.utils.ocr;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.OcrEngineModes;
import com.ralravia.automate.workflow.core.execution.options.nativeocr.PageSegmentationMode;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.joda.time.DateTime;

public class TesseractOcrUtils extends OcrUtils {

    /**
     * Folder that holds the tesseract executable; every command resolves "tesseract" against it.
     */
    private Path engineBinaries;

    /**
     * Each optional engine setting is a pair: the flag becomes true only when its parameter
     * evaluates to a non-null value, and tesseractOcr adds the matching switch only when the flag
     * is set.
     */
    private boolean userWordsFileEnabled;
    private String userWordsFile;

    private boolean userPatternsFileEnabled;
    private String userPatternsFile;

    private boolean dpiEnabled;
    private Integer dpi;

    private boolean languagesEnabled;
    private String languages;

    /**
     * Parsed with the enum's valueOf, so an unknown name raises IllegalArgumentException, which
     * the ParameterException handler does not catch and which therefore leaves the constructor.
     */
    private boolean psmEnabled;
    private PageSegmentationMode psm;

    private boolean oemEnabled;
    private OcrEngineModes oem;

    /**
     * Passed to Tesseract as a trailing positional argument after all the switches, not through a
     * named option.
     */
    private boolean ocrEngineConfigFileEnabled;
    private String ocrEngineConfigFile;

    public TesseractOcrUtils(
            ExecutionContext executionContext,
            Operation operation,
            Path defaultTempFolder
            ) throws IOException {
        // Starts the shared compute consumption at zero; each OCR call reports its own elapsed
        // time separately.
        super(executionContext, operation, defaultTempFolder, new ComputeConsumption(0));

        // Stays null both when the parameter is unset and when it cannot be evaluated, and both
        // cases take the default location below.
        String ocrEngineBinariesFolderString = null;
        try {
            ocrEngineBinariesFolderString = executionContext.evalStringParameter("{wfn_native_ocr_engine_binaries_folder}", operation);
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read ocrEngineBinariesFolder from parameter", e);
        }

        if (ocrEngineBinariesFolderString == null) {

            // If we haven't been given a Tesseract path we fall back to the default install location

            if (System.getProperty("os.name").contains("Windows")) {
                ocrEngineBinariesFolderString = SystemUtils.getProgramFilesDir() + "\\Tesseract-OCR";
            } else {
                ocrEngineBinariesFolderString = "/usr/bin";
            }

        }

        // The version is logged before any setting is read, and logEngineVersion swallows its own
        // errors, so a wrong folder is only reported by test() at the end.
        engineBinaries = Paths.get(ocrEngineBinariesFolderString);
        logEngineVersion();

        try {
            userWordsFile = executionContext.evalStringParameter("{wfn_native_ocr_user_words_file}", operation);
            if (userWordsFile != null) {
                userWordsFileEnabled = true;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read userWordsFile from parameter", e);
        }

        try {
            userPatternsFile = executionContext.evalStringParameter("{wfn_native_ocr_user_patterns_file}", operation);
            if (userPatternsFile != null) {
                userPatternsFileEnabled = true;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read userPatternsFile from parameter", e);
        }

        try {
            dpi = executionContext.evalIntParameter("{wfn_native_ocr_dpi}", operation);
            if (dpi != null) {
                dpiEnabled = true;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read dpi from parameter", e);
        }

        try {
            languages = executionContext.evalStringParameter("{wfn_native_ocr_languages}", operation);
            if (languages != null) {
                languagesEnabled = true;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read languages from parameter", e);
        }

        try {
            String psmString = executionContext.evalStringParameter("{wfn_native_ocr_psm}", operation);
            if (psmString != null) {
                psm = PageSegmentationMode.valueOf(psmString);
                psmEnabled = true;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read psm from parameter", e);
        }

        try {
            String oemString = executionContext.evalStringParameter("{wfn_native_ocr_oem}", operation);
            if (oemString != null) {
                oem = OcrEngineModes.valueOf(oemString);
                oemEnabled = true;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read oem from parameter", e);
        }

        try {
            ocrEngineConfigFile = executionContext.evalStringParameter("{wfn_native_ocr_engine_config_file}", operation);
            if (ocrEngineConfigFile != null) {
                ocrEngineConfigFileEnabled = true;
            }
        } catch (ParameterException e) {
            LOGGER.warn("Cannot read ocrEngineConfigFile from parameter", e);
        }

        // The self-test runs last because it OCRs through the same command-line builder and
        // therefore needs every switch read above.
        test();

    }

    /**
     * Drains the process's stderr on a daemon thread into the given set until the stream closes;
     * draining keeps the child from blocking on a full pipe, and the daemon flag keeps the thread
     * from holding the JVM open. The thread is not joined, so lines can still arrive after waitFor
     * returns.
     */
    private void readStandardErrorAsync(
            Process process,
            Set<String> messageLines
    ) {
        Thread readStandardErrorThread = new Thread(() -> {
            try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                readErrorStream(errorReader, messageLines);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard error stream", e);
            }
        });
        readStandardErrorThread.setDaemon(true);
        readStandardErrorThread.setName("Automate OCR Stderr reader");
        readStandardErrorThread.start();
    }

    /**
     * Same as the stderr reader but for stdout, adding to the same set, so both streams are merged
     * and an identical line seen twice is kept once.
     */
    private void readStandardOutAsync(
            Process process,
            Set<String> messageLines
    ) {
        Thread readStandardOutThread = new Thread(() -> {
            try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                readErrorStream(errorReader, messageLines);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard output stream", e);
            }
        });
        readStandardOutThread.setDaemon(true);
        readStandardOutThread.setName("Automate OCR Stdout reader");
        readStandardOutThread.start();
    }

    /**
     * Reads line by line until end of stream, which comes when the process closes that pipe.
     */
    private void readErrorStream(
            BufferedReader reader,
            Set<String> errorLines
            ) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            errorLines.add(line);
        }
    }

    /**
     * Fails fast when neither a Windows nor a Unix tesseract binary exists in the folder, then
     * proves the engine works end to end on a bundled PNG copied to a temp file.
     */
    @Override
    public void test() throws IOException {
        if (!Files.exists(engineBinaries.resolve("tesseract.exe"))
                && !Files.exists(engineBinaries.resolve("tesseract"))) {
            throw new IOException(iu.getFormattedString("ConfigureNativeOcrOperation.Error.EngineNotFound", engineBinaries.toString()));
        }

        // Test OCR on an image
        try (InputStream stream = getClass().getResourceAsStream("/images/testOcr.png")) {
            // Create temp image file
            Path tempImageFile = FileUtils.createTempFilePath("_test_ocr_image", ".png", new FileAttribute[0]);
            // The OCR output goes into its own temp directory so the whole directory can be
            // removed afterwards.
            Path tempOutputFolder = Files.createTempDirectory("_test_ocr_image");
            Path tempOutputPath = tempOutputFolder.resolve("_test_ocr_image");

            try (OutputStream outStream = new FileOutputStream(tempImageFile.toFile())) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                }

                // A single-permit semaphore is all a one-file test needs.
                Semaphore semaphore = new Semaphore(1);
                OcrResult ocrResult = ocrFile(tempImageFile, tempOutputPath, true, tempOutputPath, semaphore);

                // Any non-SUCCESS status, including a run that extracted no text, turns into an
                // IOException carrying the OCR message, which makes the constructor fail.
                if (!ocrResult.getStatus().equals(OcrStatus.SUCCESS)) {
                    throw new IOException("Cannot run OCR, " + ocrResult.getMessage());
                }
            } finally {
                // Clean up files
                try {
                    FileUtils.deleteRecursively(tempImageFile);
                } catch (IOException e) {
                    LOGGER.warn("Cannot delete temp image", e);
                }
            }

            // Each cleanup step logs and continues on failure, so one undeletable file does not
            // stop the others from being removed.
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(tempOutputFolder.toFile());
            } catch (IOException e) {
                LOGGER.warn("Cannot delete temp folder", e);
            }

            // Also removes any .txt and .pdf files named after the temp image path.
            Path destinationTextFile = Paths.get(tempImageFile.toString() + ".txt");
            try {
                FileUtils.deleteRecursively(destinationTextFile);
            } catch (IOException e) {
                LOGGER.warn("Cannot delete temp file", e);
            }

            Path destinationPdfFile = Paths.get(tempImageFile.toString() + ".pdf");
            try {
                FileUtils.deleteRecursively(destinationPdfFile);
            } catch (IOException e) {
                LOGGER.warn("Cannot delete temp file", e);
            }
        }
    }

    /**
     * Runs "tesseract --version" and logs whatever lines both readers gathered; every failure is
     * only logged, so an unusable engine does not stop the constructor here.
     */
    public void logEngineVersion() {
        List<String> commandLine = new ArrayList<>();
        Set<String> messageLines = new LinkedHashSet<>();
        commandLine.add(engineBinaries.resolve("tesseract").toAbsolutePath().toString());
        commandLine.add("--version");
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        Process process = null;
        try {
            LOGGER.info("Running: " + FormattingUtils.encodeCommandLineForPrinting(commandLine));
            process = builder.start();
            readStandardErrorAsync(process, messageLines);
            readStandardOutAsync(process, messageLines);
            try {
                // The result of waitFor is ignored; only lines read within this one second get
                // logged, and a process that is still running is left alone.
                process.waitFor(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOGGER.error("Cannot wait for process to complete");
            }
        } catch (IOException e) {
            LOGGER.error("Cannot get OCR Engine Version");
        }
        for (String line : messageLines) {
            LOGGER.info(line);
        }
    }

    /**
     * OCRs one zero-based page of a PDF, with page numbers shown one-based in every message, for
     * example page index 2 logs as "page 3". Each call loads its own PDDocument, so concurrent
     * page tasks share no PDFBox state, and results reach the caller only through the shared
     * messages list, failure flag and page counter.
     */
    private void handlePage(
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

            // Interruption is checked before the costly load and again after rendering; an
            // interrupted page returns without OCR, and the finally block still runs.
            if (Thread.interrupted()) {
                return;
            }

            // Render the page to an in-memory image
            localDocument = Loader.loadPDF(sourceImage.toFile());
            localPdfRenderer = new PDFRenderer(localDocument);
            BufferedImage bufferedImage = localPdfRenderer.renderImageWithDPI(finalPageId, normalizedDpi, ImageType.RGB);

            if (Thread.interrupted()) {
                return;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("File " + sourceImage + " page " + (finalPageId + 1) + " OCRing");
            }
            // Passes the rendered image instead of a file path, and uses the same temp base path
            // for both the text and the PDF output.
            OcrResult result = ocrImageFile(
                    startEpoch,
                    null,
                    bufferedImage,
                    tempDestinationText,
                    createSearchablePdf,
                    tempDestinationText,
                    finalTempFolder,
                    pagesProcessed
            );
            // Only non-empty messages are kept, prefixed with the page, for example "Page 3: The
            // OCR did not extract any text". The list is shared by all page tasks, hence the lock.
            if (result.getMessage() != null && result.getMessage().length() > 0) {
                synchronized (messages) {
                    messages.add("Page " + (finalPageId + 1) + ": " + result.getMessage());
                }
            }
        } catch (Throwable e) {
            LOGGER.error("File " + sourceImage + " page " + (finalPageId + 1) + " OCR error", e);
            finalFailure.set(true);
            synchronized (messages) {
                messages.add("Page " + (finalPageId + 1) + ": " + ExceptionUtils.getExceptionPrintableMessage(e, true));
            }
        } finally {

            // The image will be garbage collected sooner or later
            try {
                if (localDocument != null) {
                    localDocument.close();
                }
            } catch (IOException e) {
                LOGGER.error("File " + sourceImage + " page " + (finalPageId + 1) + " cannot close PDF document", e);
            }

            // The permit is released and the task deregistered on every exit path, including the
            // early interrupted returns; without this a permit would be lost.
            semaphore.release();
            activeThreads.remove(threadId);
        }

    }

    /**
     * Delegates straight to tesseractOcr with the caller's temp folder and page counter.
     */
    @Override
    protected OcrResult ocrImageFile(
            long startEpoch,
            Path sourceImage,
            Path destinationText,
            boolean createSearchablePdf,
            Path destinationPdf,
            Integer expectedPages,
            Path tempPath,
            AtomicLong pagesProcessed
    ) {
        return tesseractOcr(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf, expectedPages, tempPath, pagesProcessed);
    }

    /**
     * Convenience entry point that derives a temp folder from the source's parent and the
     * destination name, supplies a fresh page counter, and deletes the folder afterwards unless
     * dontCleanUpOnClose is set. If the temp folder cannot be prepared, tempPath stays null and
     * the call below fails inside its own handler, returning a FAILED result.
     */
    public OcrResult tesseractOcr(
            long startEpoch,
            Path sourceImage,
            Path destinationText,
            boolean createSearchablePdf,
            Path destinationPdf,
            Integer expectedPages
    ) {
        Path tempPath = null;

        try {
            tempPath = getTempFolder(sourceImage.getParent().toString(), destinationText.getFileName().toString());
        } catch (IOException e) {
            LOGGER.error("Cannot prepare temp path", e);
        }

        try {

            return tesseractOcr(
                    startEpoch,
                    sourceImage,
                    destinationText,
                    createSearchablePdf,
                    destinationPdf,
                    expectedPages,
                    tempPath,
                    new AtomicLong(0)

            );
        } finally {
            if (tempPath != null && !dontCleanUpOnClose) {
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(tempPath.toFile());
                } catch (IOException e) {
                    LOGGER.error("Cannot delete temp folder", e);
                }
            }
        }
    }

    /**
     * Runs Tesseract on one image and returns its status, message, elapsed time and page count.
     * The status starts as SUCCESS and is lowered by a timeout, empty text, a failed move, a
     * non-zero exit or an exception. Problems are reported in the result and never thrown.
     */
    public OcrResult tesseractOcr(
            long startEpoch,
            Path sourceImage,
            Path destinationText,
            boolean createSearchablePdf,
            Path destinationPdf,
            Integer expectedPages,
            Path tempPath,
            AtomicLong pagesProcessed
    ) {
        OcrStatus status = OcrStatus.SUCCESS;
        String message = null;

        // Synchronized because both stream reader threads add to it while this thread later copies
        // it.
        Set<String> messageLines = Collections.synchronizedSet(new LinkedHashSet<>());

        try {

            // Output is written under tempPath, then the hash prefix of the source folder, then
            // "out", and only moved to the real destination afterwards.
            Path outputTempPath = tempPath
                    .resolve(hashPrefix(sourceImage.getParent().toString()))
                    .resolve("out");
            // Tesseract receives an output base without an extension and appends .txt or .pdf
            // itself. For a destination of /x/doc1, it writes out/doc1.txt, which is later moved
            // to /x/doc1.txt.
            Path tempDestinationWithoutExtension = outputTempPath.resolve(destinationText.getFileName().toString());
            Path tempDestinationTextWithExtension = outputTempPath.resolve(destinationText.getFileName().toString() + ".txt");
            createFolderParentIfNotExists(tempDestinationTextWithExtension);
            Path destinationTextWithExtension = Paths.get(destinationText.toAbsolutePath() + ".txt");
            Path tempDestinationPdfWithExtension = outputTempPath.resolve(destinationText.getFileName().toString() + ".pdf");
            // The PDF destination comes from destinationPdf, not destinationText, with ".pdf"
            // appended.
            Path destinationPdfWithExtension = Paths.get(destinationPdf.toAbsolutePath() + ".pdf");

            // Write commandLine
            List<String> commandLine = new ArrayList<>();
            commandLine.add(engineBinaries.resolve("tesseract").toAbsolutePath().toString());
            commandLine.add(sourceImage.toAbsolutePath().toString());
            commandLine.add(tempDestinationWithoutExtension.toAbsolutePath().toString());

            if (userWordsFileEnabled) {
                commandLine.add("--user-words");
                commandLine.add(userWordsFile);
            }

            if (userPatternsFileEnabled) {
                commandLine.add("--user-patterns");
                commandLine.add(userPatternsFile);
            }

            if (dpiEnabled) {
                commandLine.add("--dpi");
                commandLine.add("" + dpi);
            }

            if (logLevelEnabled) {
                commandLine.add("--loglevel");
                commandLine.add(logLevel.name());
            }

            if (languagesEnabled) {
                commandLine.add("-l");
                commandLine.add(languages);
            }

            if (psmEnabled) {
                commandLine.add("--psm");
                commandLine.add("" + psm.toTesseractOption());
            }

            if (oemEnabled) {
                commandLine.add("--oem");
                commandLine.add("" + oem.toTesseractOption());
            }

            // Text output is requested explicitly next to the PDF so that the .txt the size check
            // below depends on is still produced.
            if (createSearchablePdf) {
                commandLine.add("-c");
                commandLine.add("tessedit_create_pdf=1");

                commandLine.add("-c");
                commandLine.add("tessedit_create_txt=1");
            }

            if (ocrEngineConfigFileEnabled) {
                commandLine.add(ocrEngineConfigFile);
            }

            LOGGER.info("Running: " + FormattingUtils.encodeCommandLineForPrinting(commandLine));
            // The working directory is the source image's folder, so relative paths given to
            // Tesseract resolve there.
            ProcessBuilder builder = new ProcessBuilder(commandLine)
                    .directory(sourceImage.toFile().getParentFile());
            Process process = builder.start();

            // Collect messages from both stderr and stdout
            readStandardErrorAsync(process, messageLines);
            readStandardOutAsync(process, messageLines);

            boolean processExited;
            // Wait until the end
            Integer timeoutS = null;

            // Uses the per-file timeout when it is enabled, otherwise 600 seconds.
            if (timeoutPerFileEnabled) {
                timeoutS = timeoutPerFile;
            }

            if (timeoutS == null) {
                timeoutS = 10 * 60;
            }

            try {
                // The wait is whatever remains of the timeout after the time already spent since
                // startEpoch. For example, with 600 s and 45 s elapsed it waits 555000 ms; once
                // the budget is used up, waitFor returns at once with false unless the process has
                // already exited.
                long remainingWorkTime = (timeoutS * 1000) - (DateTime.now().getMillis() - startEpoch);
                processExited = process.waitFor(remainingWorkTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOGGER.error("Cannot wait for process to finish", e);
                process.destroy();
                throw e;
            }

            // On timeout the process is killed and any partial .txt or .pdf is removed, so a
            // truncated result is never moved to the destination.
            if (!processExited) {
                process.destroyForcibly();
                status = OcrStatus.FAILED;
                messageLines.add("Timeout of " + timeoutS + " s exceeded");
                cleanUpIncompleteFile(tempDestinationTextWithExtension);
                cleanUpIncompleteFile(tempDestinationPdfWithExtension);

            }

            long textSize = 0L;

            if (Files.exists(tempDestinationTextWithExtension)) {
                textSize = Files.size(tempDestinationTextWithExtension);
            }

            // A missing or zero-byte text file counts as failure; only when text exists does a
            // null expected page count default to 1.
            if (textSize == 0) {
                status = OcrStatus.FAILED;
                messageLines.add("The OCR did not extract any text");
            } else {
                if (expectedPages == null) {
                    expectedPages = 1;
                }
            }
            // The text file is moved even when the status is already FAILED. The existing
            // destination is deleted first because Files.move without REPLACE_EXISTING fails when
            // the target exists.
            if (Files.exists(tempDestinationTextWithExtension)) {
                try {
                    createFolderParentIfNotExists(destinationTextWithExtension);
                    FileUtils.deleteRecursively(destinationTextWithExtension);
                    Files.move(tempDestinationTextWithExtension, destinationTextWithExtension);

                } catch (IOException e) {
                    status = OcrStatus.FAILED;
                    messageLines.add("Cannot move text file " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                }
            }

            if (createSearchablePdf) {
                if (Files.exists(tempDestinationPdfWithExtension)) {
                    try {
                        createFolderParentIfNotExists(destinationPdfWithExtension);
                        FileUtils.deleteRecursively(destinationPdfWithExtension);
                        Files.move(tempDestinationPdfWithExtension, destinationPdfWithExtension);

                    } catch (IOException e) {
                        status = OcrStatus.FAILED;
                        messageLines.add("Cannot move PDF file " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                    }
                }
            }

            // A non-zero exit code fails the run, but its message survives only when no output
            // lines were collected, since the join below replaces it.
            if (process.exitValue() != 0) {
                status = OcrStatus.FAILED;
                message = "Process exit code " + process.exitValue();
            }

            synchronized (messageLines) {
                if (messageLines.size() > 0) {
                    message = String.join("\n", messageLines);
                }
            }
        } catch (Exception e) {
            status = OcrStatus.FAILED;
            message = ExceptionUtils.getExceptionPrintableMessage(e, true);
        }

        // The page count starts from the caller's expected value and can only grow from "Page N"
        // lines in the engine output.
        Integer maxPage = expectedPages;

        // We can't calculate page numbers if we were interrupted
        if (!Thread.interrupted()) {

            // Calculate the max page number
            Pattern pattern = Pattern.compile("Page (\\d+)");

            boolean page0Detected = false;

            List<String> collectedLines;
            synchronized (messageLines) {
                collectedLines = new ArrayList<>(messageLines);
            }

            // Lines are read in the order they were first seen. Once a "Page 0" line appears, that
            // line and every later one is shifted up by one as zero-based numbering, so "Page 0",
            // "Page 1", "Page 2" give 1, 2 and 3 and a maximum of 3.
            for (String line : collectedLines) {

                Matcher matcher = pattern.matcher(line);

                if (matcher.find()) {
                    String pageNumber = matcher.group(1);

                    try {
                        Integer parsedPageNumber = Integer.parseInt(pageNumber);

                        if (parsedPageNumber == 0) {
                            page0Detected = true;
                        }

                        if (page0Detected) {
                            parsedPageNumber += 1;
                        }

                        if (maxPage == null) {
                            maxPage = parsedPageNumber;
                        } else {
                            maxPage = Math.max(maxPage, parsedPageNumber);
                        }
                    } catch (NumberFormatException e) {
                        LOGGER.error("Cannot parse page number " + pageNumber, e);
                    }

                }
            }

            // With no expected value and no page lines, a single page is assumed; the result is
            // added to the shared counter.
            if (maxPage == null) {
                maxPage = 1;
            }

            pagesProcessed.addAndGet(maxPage);
        }

        // Log level OFF always blanks the message, while ERROR blanks it only for successful runs
        // so that failures keep their details.
        if (isLogLevelOff()) {
            message = "";
        } else if (isLogLevelError() && status.equals(OcrStatus.SUCCESS)) {
            message = "";
        }

        // Compute consumption covers everything since startEpoch, including work the caller did
        // before this call, such as rendering the page.
        long endEpoch = DateTime.now().getMillis();
        ComputeConsumption computeConsumption = new ComputeConsumption(endEpoch - startEpoch);

        // maxPage can still be null here when the thread was interrupted and no page count was
        // expected.
        return new OcrResult(message, computeConsumption, status, maxPage);
    }

    /**
     * Runs Tesseract with page segmentation mode 0, orientation and script detection only, which
     * writes an .osd file under tempPath named after the destination plus "_ar". It returns the
     * angle captured by rotationPattern, or 0 when no match is found. Every failure, including a
     * missing .osd file, is wrapped in an IOException.
     */
    public double tesseractDetectRotation(
            long startEpoch,
            Path sourceImage,
            Path destinationText,
            Path tempPath
    ) throws IOException {

        try {
            Path tempDestinationWithoutExtension = tempPath.resolve(destinationText.getFileName().toString() + "_ar");
            Path tempDestinationWithExtension = tempPath.resolve(destinationText.getFileName().toString() + "_ar.osd");

            // Write commandLine
            List<String> commandLine = new ArrayList<>();
            commandLine.add(engineBinaries.resolve("tesseract").toAbsolutePath().toString());
            commandLine.add(sourceImage.toAbsolutePath().toString());
            commandLine.add(tempDestinationWithoutExtension.toAbsolutePath().toString());

            if (logLevelEnabled) {
                commandLine.add("--loglevel");
                commandLine.add(logLevel.name());
            }

            commandLine.add("--psm");
            commandLine.add("0");

            LOGGER.info("Running: " + FormattingUtils.encodeCommandLineForPrinting(commandLine));
            ProcessBuilder builder = new ProcessBuilder(commandLine)
                    .directory(sourceImage.toFile().getParentFile());
            // Neither output stream is read here; the result comes only from the .osd file.
            Process process = builder.start();

            // stdout and stderr are not read
            boolean processExited;
            // Wait until the end
            Integer timeoutS = null;

            if (timeoutPerFileEnabled) {
                timeoutS = timeoutPerFile;
            }

            if (timeoutS == null) {
                timeoutS = 10 * 60;
            }

            try {
                long remainingWorkTime = (timeoutS * 1000) - (DateTime.now().getMillis() - startEpoch);
                processExited = process.waitFor(remainingWorkTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOGGER.error("Cannot wait for process to finish", e);
                process.destroy();
                throw e;
            }

            // After a timeout the process is killed, and the missing .osd file then becomes the
            // reported error.
            if (!processExited) {
                process.destroyForcibly();
            }

            if (!Files.exists(tempDestinationWithExtension)) {
                throw new IOException("Tesseract OSD file not found");
            }

            String fileContents = FileUtils.readFileWithAutodetectEncoding(tempDestinationWithExtension.toFile());

            Matcher matcher = rotationPattern.matcher(fileContents);
            if (!matcher.find()) {
                // If the file does not contain the Rotate field,
                // we don't do anything
                return 0;
            }

            String rotationString = matcher.group(1);

            // The first capture group of rotationPattern is parsed as a double, so a non-numeric
            // capture ends up as "Cannot detect rotation".
            return Double.parseDouble(rotationString);

        } catch (Exception e) {
            throw new IOException("Cannot detect rotation", e);
        }

    }

    /**
     * Returns the image path to OCR next. With no path given, the in-memory content is first
     * written to <destination>.png at the rasterize DPI, and with no in-memory content the source
     * file is read from disk. When the detected angle exceeds half a degree, a rotated copy is
     * written and its path is returned; otherwise, or on an IOException, whichever path was last
     * set is returned.
     */
    @Override
    protected Path autoRotateImage(
            Path image,
            Path sourceImagePath,
            Path tempFolder,
            Path destinationText,
            BufferedImage sourceImageContent,
            int rasterizeDpi,
            long startEpoch,
            double totalAngle,
            String label
    ) {
        if (image == null) {
            try {
                image = tempFolder.resolve(destinationText.getFileName() + ".png");
                ImageIOUtil.writeImage(sourceImageContent, image.toString(), rasterizeDpi);
            } catch (IOException e) {
                LOGGER.warn("Cannot write temp image", e);
            }
        }

        try {
            if (sourceImageContent == null) {
                sourceImageContent = ImageIO.read(sourceImagePath.toFile());
            }

            double rotationAngle = tesseractDetectRotation(
                    startEpoch,
                    image,
                    destinationText,
                    tempFolder
            );
            // The new angle is added to the total passed in, and the rotation is applied to the
            // source content with that full total, not stacked onto an earlier rotated output.
            totalAngle += rotationAngle;
            if (Math.abs(rotationAngle) > 0.5) {

                // Rotate around the image centre by the accumulated angle
                BufferedImage rotatedImage = ImageUtil.rotate(
                        sourceImageContent,
                        -totalAngle,
                        sourceImageContent.getWidth() / 2,
                        sourceImageContent.getHeight() / 2
                );
                // The file name records the rounded angle. For example, an empty label and a
                // detected angle of 89.7 give "_ar90" and the file <destination>_ar90.png; the
                // longer label is local to this call.
                label = label + "_ar" + Math.round(rotationAngle);
                image = tempFolder.resolve(destinationText.getFileName() + label + ".png");
                ImageIOUtil.writeImage(rotatedImage, image.toString(), rasterizeDpi);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot auto-rotate image", e);
        }

        return image;
    }
}

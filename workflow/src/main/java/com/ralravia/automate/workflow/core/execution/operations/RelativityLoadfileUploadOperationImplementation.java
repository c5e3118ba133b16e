/*
 * Uploads one or more load files into a review workspace by running an external import client once
 * per file and parsing what it prints. startTriggered resolves the parameters and checks the
 * location, then a background thread collects the load files, writes a JSON settings file for each
 * and calls uploadLoadfile, which starts the client process and two reader threads.
 * readOutputStream and readErrorStream update the shared fields linesInScope, itemsLoadedMetadata,
 * lineIdsFailed and relativityFatalErrorEncountered, which the progress methods read from other
 * threads. stopTriggered and stopLoad kill the process, and getOperationConsumption reports the
 * byte size of the load location afterwards.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.security.WinDPAPIEncyptor;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;
import com.ralravia.automate.workflow.core.utils.relativity.mapping.Field;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelativityLoadfileUploadOperationImplementation extends RelativityLoadfileUploadOperation {
    /**
     * The logger is obtained for the parent operation class, so log lines from this implementation
     * appear under that class name.
     */
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityLoadfileUploadOperation.class);

    /**
     * Record count the client reports for the current load file. Zero means no count has been seen
     * yet, which makes the progress text show the parsing message; it is reset to zero after each
     * file.
     */
    private transient long linesInScope;
    /**
     * Line numbers the client reported as failed for the current load file; being a set, a line
     * reported twice counts once in the warning.
     */
    private transient Set<Integer> lineIdsFailed;
    /**
     * Highest progress count seen for the current file; atomic because the output reader thread
     * writes it while progress methods read it from other threads.
     */
    private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();
    private transient String relativityUsername;
    private transient String relativityPassword;
    private transient String relativityWorkspaceId;
    private transient String relativityFolderId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityImportThreads;
    private transient String relativityImportThreadTimeout;
    private transient String relativityImportThreadRetries;
    private transient String relativityPatchInvalidEntries;
    /**
     * Temporary JSON settings file for the current load file; uploadLoadfile passes its path to
     * the client.
     */
    private transient File settingsFile;
    private transient List<File> loadfiles;
    /**
     * Zero-based index of the load file being uploaded, which also equals the number of files
     * already completed; used for overall progress and for the folder name in the progress text.
     */
    private transient int currentLoadfileId;
    /**
     * Set by either reader thread on the first fatal line and never cleared during a run, so once
     * set it affects the warnings of later files and makes the run end in ERROR.
     */
    private transient boolean relativityFatalErrorEncountered;
    private transient String relativityFatalErrorMessage;

    /**
     * Kept in a field so stopLoad can kill the client from another thread.
     */
    private transient Process relativityLoadProcess;
    private transient Thread readStandardOutputThread;
    private transient Thread readStandardErrorThread;

    @Override
    public void startTriggered() throws Exception {
        // Parameters are resolved and the location is checked on the calling thread, so a missing
        // location throws straight to the caller; everything after that runs on the background
        // thread.
        loadfileLocation = executionContext.evalParameters(loadfileLocation, this);

        loadfiles = new ArrayList<>();

        // Resolve the Relativity connection, workspace and folder settings from parameters
        relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
        relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
        relativityFolderId = executionContext.evalParameters("{relativity_folder_id}", this);
        relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);

        relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
        relativityEndpointType =  executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
        relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
        relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
        relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
        relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
        // The password comes from protected parameter evaluation rather than evalParameters.
        relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

        File exportLocationFile = new File(loadfileLocation);
        if (!exportLocationFile.exists()) {
            throw new FileNotFoundException(
                    iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.LocationNotFound", exportLocationFile.getAbsoluteFile())
            );
        }

        // Perform main load in a background thread
        startTriggerThread = new Thread(() -> {
            try {
                // A file path is uploaded as given; a directory is searched for load files by
                // fixed names.
                if (exportLocationFile.isFile()) {
                    // The load location is already a file, add it and move to upload
                    loadfiles.add(exportLocationFile);
                } else if (exportLocationFile.isDirectory()) {
                    // The loadfile location was a directory, search inside for the loadfile(s) to upload
                    List<File> candidateFolders = new ArrayList<>();
                    candidateFolders.add(exportLocationFile);
                    // Only direct children whose names start with "Part" are added, for example
                    // Part1 and Part2, and they are visited in the order listFiles returns them.
                    if (detectExportInParts) {
                        addExecutionLog(iu.getString("RelativityLoadfileUploadOperation.Log.DetectExportInParts"));
                        for (File folder : exportLocationFile.listFiles()) {
                            if (folder.isDirectory() && folder.getName().startsWith("Part")) {
                                candidateFolders.add(folder);
                            }
                        }
                    }

                    for (File folder : candidateFolders) {
                        // In each folder loadfile.dat is taken first, then the numbered files.
                        File candidateLoadfile = Paths.get(folder.getAbsolutePath()).resolve("loadfile.dat").toFile();
                        if (candidateLoadfile.exists()) {
                            addExecutionLog(
                                    iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath())
                            );
                            loadfiles.add(candidateLoadfile);
                        }

                        // Numbered files are probed from 1 upward and the loop stops at the first
                        // missing number, so loadfile_1.dat and loadfile_3.dat without
                        // loadfile_2.dat yields only loadfile_1.dat.
                        for (int loadfileId = 1; loadfileId < 999999; loadfileId++) {
                            candidateLoadfile = Paths.get(folder.getAbsolutePath()).resolve("loadfile_" + loadfileId + ".dat").toFile();
                            if (candidateLoadfile.exists()) {
                                addExecutionLog(
                                        iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath())
                                );
                                loadfiles.add(candidateLoadfile);
                            } else {
                                break;
                            }
                        }
                    }
                }

                // On this thread an exception cannot reach the caller, so the error is stored in
                // exception and executionState instead of being thrown.
                if (loadfiles.size() == 0) {
                    // No loadfile(s) could be found to upload
                    exception = new Exception(
                            iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.NoLoadfilesFoundAt", exportLocationFile.getAbsoluteFile())
                    );
                    executionState = ExecutionState.ERROR;
                    return;
                }

                try {
                    // The password field is replaced before any upload, and this replaced value
                    // goes on the command line and is masked in error messages; on IOException the
                    // value stays as it was and only a warning is logged.
                    relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
                } catch (IOException cannotEncryptPasswordException) {
                    LOGGER.warn("Cannot encrypt password", cannotEncryptPasswordException);
                }

                currentLoadfileId = 0;
                for (File loadfile : loadfiles) {
                    // A new counter for each file restarts progress at zero for every part.
                    itemsLoadedMetadata = new AtomicInteger(0);

                    // A NATIVE folder beside the load file marks the export as containing native
                    // files.
                    boolean exportFileTypeNative = Paths.get(loadfile.getParentFile().getAbsolutePath()).resolve("NATIVE").toFile().exists();

                    lineIdsFailed = new HashSet<>();

                    // A new temporary settings file is created for each load file and the field is
                    // overwritten, so the client always reads the settings for the file it is
                    // given.
                    settingsFile = FileUtils.createTempFile("AutomateRelativitySettings", ".json");

                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(
                                    Files.newOutputStream(settingsFile.toPath()),
                                    StandardCharsets.UTF_8
                            )
                    );

                    String nativeSettings = "\"NativeCopyMode\":\"CopyFiles\",";
                    boolean customNativeSettings = false;

                    // Native copy mode can be overridden through a parameter
                    String relativityNativeCopyModeParameterName = "{relativity_native_copy_mode}";
                    String relativityNativeCopyMode = executionContext.evalParameters(relativityNativeCopyModeParameterName, this);
                    // A result equal to the placeholder text is treated as "parameter not set", so
                    // the default copy mode is kept.
                    if (!relativityNativeCopyMode.equals(relativityNativeCopyModeParameterName)) {
                        customNativeSettings = true;
                        nativeSettings = "\"NativeCopyMode\":\"" + relativityNativeCopyMode + "\",";
                        addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityNativeCopyMode", relativityNativeCopyMode));
                    }

                    boolean useNativeFiles = true;
                    // With a mapping file, native files are used only if the mapping has a "File"
                    // key, and a parse failure leaves the value at true; without one, either a
                    // NATIVE folder or a custom copy mode enables them. Example: no mapping, no
                    // NATIVE folder and no copy mode parameter gives false, and NativeCopyMode is
                    // left out of the settings.
                    if (relativityMappingLocation.length() > 0) {
                        try {
                            Map<String, Field> fields = RelativityUtils.getInstance().parseFieldMappingFile(Paths.get(relativityMappingLocation));
                            useNativeFiles = fields.containsKey("File");
                        } catch (Exception parseException) {
                            LOGGER.error("Cannot parse mapping file", parseException);
                        }
                    } else {
                        useNativeFiles = exportFileTypeNative || customNativeSettings;
                    }

                    // Append || Overlay || Append/Overlay || AppendForce || OverlayForce || Disabled
                    String overwriteMode = "Append";
                    // Overwrite mode can be overridden through a parameter
                    String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
                    String relativityOverwriteMode = executionContext.evalParameters(relativityOverwriteModeParameterName, this);
                    // Same placeholder rule as the copy mode: the default Append stays unless the
                    // parameter resolves to something else.
                    if (!relativityOverwriteMode.equals(relativityOverwriteModeParameterName)) {
                        overwriteMode = relativityOverwriteMode;
                        addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode", overwriteMode));
                    }


                    // Without native files and with defaults this yields
                    // {"OverwriteMode":"Append","SendEmailOnCompletion":"False","TextFieldIsFilePath":"True"};
                    // with them, the NativeCopyMode entry comes first.
                    String settings =
                            "{" +
                            (useNativeFiles ? nativeSettings : "") +
                            "\"OverwriteMode\":\"" + overwriteMode + "\"," +
                            "\"SendEmailOnCompletion\":\"False\"," +
                            "\"TextFieldIsFilePath\":\"True\"" +
                            "}";

                    // Write Relativity settings file
                    writer.write(settings);
                    // The writer must be closed before the upload so the whole settings text is on
                    // disk when the client reads it.
                    writer.close();
                    // End settings file write

                    LOGGER.info("Relativity settings: " + settings);

                    // Blocks until the client exits and both reader threads have finished, so the
                    // failure set and fatal flag are final when checked below.
                    uploadLoadfile(loadfile.getAbsolutePath());

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Skipping deletion of temporary settings file " + settingsFile);
                    }

                    // The warning reports how many distinct line numbers failed, using the error
                    // variant once a fatal error has been seen.
                    if (lineIdsFailed.size() > 0 || relativityFatalErrorEncountered) {
                        if (relativityFatalErrorEncountered) {
                            addWarning(
                                    iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativityError", lineIdsFailed.size())
                            );
                        } else {
                            addWarning(
                                    iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativity", lineIdsFailed.size())
                            );
                        }
                    }

                    // Reset so readOutputStream accepts the next file's record count, because it
                    // only stores a count while linesInScope is zero.
                    linesInScope = 0;

                    // Incremented only after a file finishes, so overall progress counts completed
                    // files.
                    currentLoadfileId++;
                }
            } catch (InterruptedException wasInterruptedException) {
                // An interrupt from stopLoad surfaces here from waitFor or join; stopLoad is
                // called again to kill the client before the error is recorded.
                LOGGER.error("Aborting operation");
                stopLoad();

                exception = wasInterruptedException;
                executionState = ExecutionState.ERROR;
            } catch (Throwable unchecked) {
                LOGGER.error("Operation unchecked exception", unchecked);
                String message = ExceptionUtils.getExceptionPrintableMessage(unchecked);
                // Any occurrence of the current password value in the message is replaced with the
                // mask before it is stored as the error.
                if (message != null && relativityPassword != null) {
                    message = message.replace(relativityPassword, Parameter.MASKED_VALUE);
                }

                exception = new Exception(message);
                executionState = ExecutionState.ERROR;
                return;
            }

            // Reached after the loop ends or after an interruption is handled; a fatal error from
            // any file turns the result into an error.
            if (relativityFatalErrorEncountered) {
                this.exception = new Exception(iu.getFormattedString("RelativityOperation.Error.CriticalError"));
                this.executionState =  ExecutionState.ERROR;
            } else {
                trackFinished();
            }
        });

        startTriggerThread.setName("Automate - Operation " + this.getOperationName());
        startTriggerThread.start();
    }

    private void handleError(String line) {
    }

    private void readOutputStream(BufferedReader standardInputReader) throws IOException {
        // Latest progress number seen on this stream, used only to mark the remaining lines as
        // failed when a fatal error appears.
        int lastObservedProgress = 0;
        String notMapped = "[NOT MAPPED";
        String ignoreNotMapped = "Source field [parent folder identifier]";
        Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
        Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
        Pattern totalLinesPattern = Pattern.compile("Loadfile records count: (\\d+)");
        Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
        boolean transferModePatternPrinted = false;
        String line;

        int lineNumber = 0;
        boolean enableVerboseLogging = Boolean.parseBoolean(System.getProperty("automate.relativity.verbose_logging"));
        while ((line = standardInputReader.readLine()) != null) {
            // Only log the first lines unless verbose logging is enabled
            if (enableVerboseLogging || lineNumber < 1000) {
                LOGGER.info(line);
                lineNumber++;
                if (lineNumber == 1000 && !enableVerboseLogging) {
                    LOGGER.info("Relativity verbose logging is disabled, to enable verbose logging use the command-line flag -Dautomate.relativity.verbose_logging=true");
                }
            }

            Matcher progressMatcher = progressPattern.matcher(line);
            if (progressMatcher.find()) {
                try {
                    lastObservedProgress = Integer.parseInt(progressMatcher.group(1));
                    // Max keeps the shared count from going backwards if a lower number appears
                    // later, while lastObservedProgress always takes the latest value.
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

            // Fatal lines keep the text after the first colon, so "Unhandled Exception: X: boom"
            // gives "X: boom".
            if ( line.startsWith("Unhandled Exception:") ||
                    line.startsWith("exception:") ||
                    line.contains("fatal error: ")
            ) {
                String message = line.substring(line.indexOf(':') + 1).trim();
                if (!relativityFatalErrorEncountered) {
                    // On the first fatal error, every line from the last progress up to the record
                    // count is marked failed; at progress 400 of 1000 that adds 400 to 999, or 600
                    // ids. With no count yet, nothing is added.
                    for (int lineId = lastObservedProgress; lineId < linesInScope; lineId++) {
                        lineIdsFailed.add(lineId);
                    }

                    relativityFatalErrorEncountered = true;
                    addWarning(iu.getFormattedString("RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors", message));
                } else {
                    addWarning(message);
                }
            }

            if (line.startsWith("Loadfile records count:")) {
                Matcher totalRecordsMatcher = totalLinesPattern.matcher(line);
                if (totalRecordsMatcher.find()) {
                    try {
                        // The first record count for a file wins; any later count line is only
                        // logged as a duplicate.
                        if (linesInScope == 0) {
                            linesInScope = Long.parseLong(totalRecordsMatcher.group(1));
                            addExecutionLog(iu.getNumeralString("RelativityLoadfileUploadOperation.Log.DocumentCount", linesInScope));
                        } else {
                            LOGGER.warn("Duplicate records in overlay found in line " + line);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Cannot extract lines in scope", e);
                    }
                }
            }

            // The transfer mode is logged once per call, that is once per load file.
            if (!transferModePatternPrinted) {
                Matcher transferModeMatcher = transferModePattern.matcher(line);
                if (transferModeMatcher.find()) {
                    addExecutionLog(
                            iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityTransferMode", transferModeMatcher.group(1))
                    );
                    transferModePatternPrinted = true;
                }
            }

            // Lines about unmapped fields become transient warnings, except the one about the
            // parent folder identifier.
            if (line.contains(notMapped) && !line.contains(ignoreNotMapped)) {
                addTransientWarning(line, false);
            }
        }

    }

    /**
     * Runs on its own thread until the error stream ends. Blank lines and lines starting with a
     * space do not become warnings, but every line is logged.
     */
    private void readErrorStream(BufferedReader errorReader) throws IOException {
        String line;
        while ((line = errorReader.readLine()) != null) {
            if (line.trim().length() > 0 && !line.startsWith(" ")) {
                if (line.startsWith("Unhandled Exception:") ||
                        line.startsWith("exception:") ||
                        line.contains("fatal error: ")
                ) {
                    String message = line.substring(line.indexOf(':') + 1).trim();
                    // Unlike the output reader, a fatal error here does not add line numbers,
                    // because progress and the record count are only tracked from standard output.
                    if (!relativityFatalErrorEncountered) {
                        relativityFatalErrorEncountered = true;
                        addWarning(iu.getFormattedString("RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors", message));
                    } else {
                        addWarning(message);
                    }
                } else {
                    addWarning(line);
                }
            }


            LOGGER.warn(line);
        }
    }

    private void uploadLoadfile(String loadfileLocation) throws IOException, InterruptedException, ParameterException {
        addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.UploadLoadfile", loadfileLocation));

        String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}",this);
        String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
        ThirdPartyAuthenticationMethod authenticationMethod = ThirdPartyAuthenticationMethod.USERNAME_PASSWORD;
        // If the authentication method parameter does not name an enum constant, valueOf throws,
        // the error is logged and USERNAME_PASSWORD stays in effect.
        String authenticationMethodString = executionContext.evalParameters("{wfn_relativity_authentication_method}", this);
        try {
            authenticationMethod = ThirdPartyAuthenticationMethod.valueOf(authenticationMethodString);
            if (authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE) {
                // This overwrites the username field itself, so the value "none" also applies to
                // every later load file.
                relativityUsername = "none";
            }
        } catch (Exception invalidAuthenticationMethodException) {
            LOGGER.error("Failed to parse authentication method with value " + authenticationMethodString + " for relativity", invalidAuthenticationMethodException);
        }

        // Run Relativity Loader
        String[] relativityClientCommandArray = new String[]{
                RelativityUtils.getRelativityClientPath(relativityClientVersion),
                "import",
                relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint,
                relativityUsername,
                "\"" + relativityPassword + "\"",
                "\"" + (relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none") + "\"",
                "\"" + settingsFile.getAbsolutePath() + "\"",
                "\"" + loadfileLocation + "\"",
                relativityWorkspaceId,
                relativityFolderId ,
                relativityImportThreads,
                relativityImportThreadTimeout,
                relativityImportThreadRetries,
                relativityPatchInvalidEntries
        };

        String commandLine = String.join(" ", relativityClientCommandArray);
        LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));

        // Both pipes are drained on their own threads, and waitFor returns when the process exits.
        // The reader threads are joined after the process exits, so the last output lines are
        // parsed before the code after the upload runs.
        relativityLoadProcess = Runtime.getRuntime().exec(relativityClientCommandArray);

        // Both pipes must be read while the client runs, or it can block once an output buffer
        // fills.
        BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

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
        readStandardOutputThread.setName("Automate Relativity Standard Output Thread");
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
        readStandardErrorThread.setName("Automate Relativity Standard Error Thread");
        readStandardErrorThread.start();

        // A nonzero exit code only adds a warning; failure of the whole operation comes from the
        // fatal error flag.
        int returnCode = relativityLoadProcess.waitFor();
        readStandardOutputThread.join();
        readStandardErrorThread.join();

        if (returnCode != 0) {
            addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode", returnCode));
        }
    }

    @Override
    public void stopTriggered() {
        LOGGER.info("Stop triggered");
        Thread thread = new Thread(() -> {
            while (executionState == ExecutionState.STOPPING) {
                stopLoad();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Leave blank
                }
            }
        });
        thread.setName("Automate - Operation " + this.getOperationName() + " Stop request");
        thread.start();
    }

    private void stopLoad() {
        // Does nothing before the first client process exists.
        if (relativityLoadProcess != null) {
            LOGGER.info("Attempting to destroy Relativity load process");

            try {
                // Interrupting the upload thread makes its waitFor or join throw
                // InterruptedException, which ends the loop over load files.
                startTriggerThread.interrupt();
            } catch(Exception interruptException) {
                LOGGER.error("Cannot interrupt thread", interruptException);
            }

            try {
                relativityLoadProcess.destroyForcibly();
            } catch (Exception destroyException) {
                LOGGER.error("Cannot destroy Relativity load process", destroyException);
            }

            // destroyForcibly may not end the process at once, so trackStopped runs only if it is
            // already gone; otherwise the loop in stopTriggered calls this method again a second
            // later.
            if (!relativityLoadProcess.isAlive()) {
                trackStopped();
            }
        }
    }

    private double getPartPercentageComplete() {
        // A small nonzero value is returned until the record count is known.
        if (linesInScope == 0) {
            return 0.0001;
        }

        // For example 250 loaded of 1000 records gives 0.25.
        double result = itemsLoadedMetadata.get() / (double)linesInScope;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(result + "\tPart " + currentLoadfileId + "\t" + linesInScope + "\t" + itemsLoadedMetadata.get());
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        if (loadfiles.size() > 0) {
            // Completed files plus the fraction of the current one, divided by the file count: the
            // second of four files at 0.25 gives (0.25 + 1) / 4 = 0.3125.
            return (getPartPercentageComplete() + currentLoadfileId) / loadfiles.size();
        } else {
            return 0;
        }
    }

    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = -1;
        // The text is built as percentage, then the part folder name when there is more than one
        // load file, then either the parsing message or the processed count, joined with " / ".
        percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f", percentageComplete * 100) + "%";
        }

        if (result.length() > 0) {
            result = result + " / ";
        }

        if (loadfiles != null && loadfiles.size() > 1) {
            File currentLoadfile = loadfiles.get(currentLoadfileId);
            result = result + currentLoadfile.getParentFile().getName() + " / ";
        }

        if (linesInScope == 0) {
            result = result + iu.getString("RelativityLoadfileUploadOperation.Progress.ParsingLoadfile");
        } else if (itemsLoadedMetadata != null) {
            result = result + iu.getNumeralString(
                    "RelativityLoadfileUploadOperation.Progress.LoadingProcessed",
                    itemsLoadedMetadata.get()
            );
        }

        return result;
    }

    @Override
    public Consumption getOperationConsumption() {
        // Returns null when the location no longer exists or a fatal error occurred, so no usage
        // is reported for those runs.
        File exportLocationFile = new File(loadfileLocation);

        if (exportLocationFile.exists() && !relativityFatalErrorEncountered) {
            if (exportLocationFile.isFile()) {
                // For a single load file its parent folder is measured, so the size includes
                // everything in that folder.
                exportLocationFile = exportLocationFile.getParentFile();
            }

            long size = org.apache.commons.io.FileUtils.sizeOfDirectory(exportLocationFile);

            Consumption consumption = new Consumption();
            ConsumptionEvent consumptionEvent = new ConsumptionEvent();

            consumptionEvent.setConsumptionEventId(UidUtils.getRandom());
            consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());
            consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());

            // If no finish time is set, the start time is used as the end, giving a zero-length
            // event.
            if (finishedDateTime != null) {
                consumptionEvent.setConsumptionEndEpoch(finishedDateTime.getMillis());
            } else {
                consumptionEvent.setConsumptionEndEpoch(startDateTime.getMillis());
            }

            consumptionEvent.setPlatformType(ConsumptionPlatformType.RELATIVITY_REVIEW);
            consumptionEvent.setPlatformId(relativityHostname);
            consumptionEvent.setConsumptionType(ConsumptionType.DATA_LOADED);
            consumptionEvent.setUnitType(UnitType.FILE_BYTES);
            // The units are the total byte size of the measured folder.
            consumptionEvent.setUnits(size);
            consumptionEvent.setResourceType(ResourceType.RELATIVITY_WORKSPACE_ID);
            consumptionEvent.setResourceId(relativityWorkspaceId);

            if (executionContext.getEngine() != null) {
                consumptionEvent.setJobId(executionContext.getEngine().getJobId());
            }

            consumption.add(consumptionEvent);

            return consumption;
        } else {
            return null;
        }
    }
}

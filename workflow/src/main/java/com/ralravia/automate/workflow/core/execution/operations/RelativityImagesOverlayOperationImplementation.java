package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.relativity.RelativityRestVersion;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.security.WinDPAPIEncyptor;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameter;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityRestException;
import com.ralravia.automate.workflow.core.utils.relativity.RelativityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

public class RelativityImagesOverlayOperationImplementation extends RelativityImagesOverlayOperation {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityImagesOverlayOperation.class);

    // relativity variables
    private transient long linesInScope;    
    private transient Set<Integer> lineIdsFailed;
    // count images that have been overlayed
    private transient AtomicInteger imagesOverlayed = new AtomicInteger();
    private transient String relativityUsername;
    private transient String relativityPassword;
    private transient String relativityWorkspaceId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityImportThreads;
    private transient String relativityImportThreadTimeout;
    private transient String relativityImportThreadRetries;
    private transient List<File> loadfiles;
    private transient int currentLoadfileId;
    private transient boolean relativityFatalErrorEncountered;
    // client load process
    private transient Process relativityLoadProcess;
    // id of the field that should be used for naming
    private transient long identityFieldId;
    // we keep a reference to the threads to make extra sure that we have consumed all outputs before we exit
    private transient Thread readStandardOutputThread;
    private transient Thread readStandardErrorThread;

    @Override
    public void startTriggered() throws Exception {
        // properly evaluate all parameters through nested parsing first
        loadfileLocation = executionContext.evalParameters(loadfileLocation, this);
        loadfiles = new ArrayList<>();
        relativityUsername = executionContext.evalParameters("{wfn_relativity_username}",this);
        relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}",this);
        identityField = executionContext.evalParameters(identityField, this);
        relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}",this);
        relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}",this);
        relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}",this);
        relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}",this);
        relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}",this);
        // evaluate the protected password parameter
        relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

        File exportLocationFile = new File(loadfileLocation);
        if(!exportLocationFile.exists()){
            throw new FileNotFoundException(iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.LocationNotFound",exportLocationFile.getAbsoluteFile()));
        }

        RelativityRestVersion relativityRestVersion = RelativityRestVersion.REST_V1;

        // run the upload in a separate thread so that it can be interrupted when stopping
        startTriggerThread = new Thread(() -> {
            try {
                try {
                    initializeRelativityClient(relativityRestVersion);

                    switch (identityFieldType) {
                        case NAME:
                            addExecutionLog(iu.getFormattedString("RelativityImagesOverlayOperation.Log.IdentifierFieldName", identityField));
                            
                            // The field name is turned into its numeric id through the workspace;
                            // an id that is not numeric makes parseLong throw, which ends the run
                            // as an error.
                            identityFieldId = Long.parseLong(relativityRestClient.getFieldId(identityField, relativityWorkspaceId));
                            addExecutionLog(iu.getFormattedString("RelativityImagesOverlayOperation.Log.IdentifierFieldId","" + identityFieldId));
                            break;
                        case ARTIFACT_ID:
                            addExecutionLog(iu.getFormattedString("RelativityImagesOverlayOperation.Log.IdentifierFieldId","" + identityField));
                            identityFieldId = Long.parseLong(identityField);
                            // A field given by artifact id is only looked up to log its name; if
                            // that lookup fails there is a warning and the run goes on with the
                            // given id.
                            try {
                                String identityFieldName = relativityRestClient.getFieldName(identityField, relativityWorkspaceId, true);
                                addExecutionLog(iu.getFormattedString("RelativityImagesOverlayOperation.Log.IdentifierFieldName", identityFieldName));
                            } catch (IOException ioe){
                                addWarning(iu.getFormattedString("RelativityImagesOverlayOperation.Warning.CannotVerifyIdentifierField", ExceptionUtils.getExceptionPrintableMessage(ioe, false)));
                            }
                            break;
                        default:
                            throw new NotImplementedException("Identity field identifier type " + identityFieldType + " not supported");
                    }

                } catch (RelativityRestException re) {
                    throw new IOException(iu.getFormattedString("RelativityImagesOverlayOperation.Warning.CannotVerifyIdentifierField", ExceptionUtils.getExceptionPrintableMessage(re, false)), re);
                }

                // list candidate loadfiles
                if(exportLocationFile.isFile()){
                    // we can directly add the loadfile
                    loadfiles.add(exportLocationFile);
                }else if(exportLocationFile.isDirectory()){
                    // list potential folders to search for a loadfile
                    // and add the root (the selected folder)
                    List<File> candidateFolders = new ArrayList<>();
                    candidateFolders.add(exportLocationFile);
                    // if we should detect potential export in parts subfolders, search
                    // for all directories that begin with "Part" and add them to the search scope
                    if(detectExportInParts){
                        addExecutionLog(iu.getString("RelativityLoadfileUploadOperation.Log.DetectExportInParts"));
                        // search
                        for(File folder: exportLocationFile.listFiles()){
                            if(folder.isDirectory() && folder.getName().startsWith("Part")){
                                // add the new folder as candidate
                                candidateFolders.add(folder);
                            }
                        }
                    }
                    // search for all candidates folders
                    for (File folder : candidateFolders){
                        // add the default name first
                        File candidateLoadfile = new File(folder.getAbsolutePath() + "/loadfile.opt");
                        if (candidateLoadfile.exists()){
                            addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath()));
                            // add to load list
                            loadfiles.add(candidateLoadfile);
                        }
                        // Numbered loadfiles are searched from 1 upward and the search stops at
                        // the first gap, so loadfile_3.opt is skipped if loadfile_2.opt is
                        // missing.
                        int loadfileId = 1;
                        // now search for all the loadfile_* filenames in the current directory
                        while(true && loadfileId< 999999){
                            candidateLoadfile = new File(folder.getAbsolutePath() + "/loadfile_" + loadfileId + ".opt");
                            if(!candidateLoadfile.exists()){
                                break;
                            }
                            addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath()));
                            // add to load list
                            loadfiles.add(candidateLoadfile);
                            loadfileId++;
                        }
                    }
                }
                // if no loadfiles were found in the given path,
                // abort the operation
                if (loadfiles.size() == 0){
                    // halt the operation
                    // this is not supposed to happen, but in case the path
                    // is different than expected
                    exception = new Exception(iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.NoLoadfilesFoundAt", exportLocationFile.getAbsoluteFile()));
                    executionState = ExecutionState.ERROR;
                    return;
                }else{
                    try {
                        // The password is encrypted once, before any client launch, so every
                        // loadfile run passes the encrypted form; if encryption fails the plain
                        // value is kept and only a warning is logged.
                        relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
                    } catch (IOException e) {
                        LOGGER.warn("Cannot encrypt password", e);
                    }
                    currentLoadfileId = 0;
                    // Loadfiles are overlaid one after another; the counters are reset per file
                    // and currentLoadfileId moves up after each, which drives the overall progress
                    // below.
                    for(File loadfile: loadfiles){
                        // reset the loading variables
                        imagesOverlayed = new AtomicInteger(0);
                        lineIdsFailed = new HashSet<>();
                        uploadLoadfile(loadfile.getAbsolutePath());
                        // check if any record couldn't be loaded fully into Relativity
                        if (lineIdsFailed.size() > 0 || relativityFatalErrorEncountered){
                            if(relativityFatalErrorEncountered){
                                addWarning(iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativityError", lineIdsFailed.size()));
                            }else {
                                addWarning(iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativity", lineIdsFailed.size()));
                            }
                        }
                        // reset the loading variables
                        linesInScope = 0;
                        // advance progress counter
                        currentLoadfileId++;
                    }
                }
            } catch (InterruptedException ex) {
                // we were interrupted
                // should be aborting
                LOGGER.error("Aborting operation");
                stopLoad();
                exception = ex;
                executionState = ExecutionState.ERROR;
            } catch (Throwable ex) {
                LOGGER.error("Operation unchecked exception", ex);
                String message = ExceptionUtils.getExceptionPrintableMessage(ex);
                // The password is masked in the message before it is stored; replace treats the
                // password literally, where a regex method could fail on special characters.
                if(message != null && relativityPassword != null){
                    // we use replace here instead of replaceAll because replaceAll is
                    // supposed to use the first parameter as a regex expression and there
                    // might be non-escaped characters in the password.
                    message = message.replace(relativityPassword, Parameter.MASKED_VALUE);
                }
                exception = new Exception(message);
                executionState = ExecutionState.ERROR;
                return;
            }

            // if no exception was thrown, we can conclude the command
            // unless still a critical relativity error has been detected
            // in that case, we throw an exception
            if (relativityFatalErrorEncountered){
                // set the error message and exception is in a critical relativity error state
                exception = new Exception(iu.getFormattedString("RelativityOperation.Error.CriticalError"));
                executionState = ExecutionState.ERROR;
            } else {
                trackFinished();
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    // internal method to consume the output stream of the client manager
    private void readOutputStream(BufferedReader standardInputReader) throws IOException {
        int lastObservedProgress = 0;
        boolean fatalErrorEncountered = false;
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
            // only the first 1000 lines are printed, unless verbose logging is enabled
            if (enableVerboseLogging || lineNumber < 1000) {
                // print the client log
                LOGGER.info(line);
                lineNumber++;
                if (lineNumber == 1000 && !enableVerboseLogging){
                    LOGGER.info("Relativity verbose logging is disabled, to enable verbose logging use the command-line flag -Dautomate.relativity.verbose_logging=true");
                }
            }

            // check for progress
            Matcher progressMatcher = progressPattern.matcher(line);
            if(progressMatcher.find()){
                try{
                    lastObservedProgress = Integer.parseInt(progressMatcher.group(1));
                    // Progress only moves forward: the larger of the stored and the reported count
                    // is kept, so a lower or repeated progress line never lowers the overlay
                    // counter.
                    imagesOverlayed.set(Math.max(imagesOverlayed.get(), Integer.parseInt(progressMatcher.group(1))));
                }catch (Exception e){
                    LOGGER.warn("Cannot extract progress from line", e);
                }
            }

            // check for lines that were not overlayed
            Matcher errorMatcher = errorLinePattern.matcher(line);
            if(errorMatcher.find()){
                try{
                    int lineId = Integer.parseInt(errorMatcher.group(1));
                    lineIdsFailed.add(lineId);
                }catch (Exception e){
                    LOGGER.warn("Cannot extract line with error", e);
                }
            }

            // check for fatal errors
            // fatal errors will make the operation fail
            // since we don't include the other logs, we still should print the unhandled exception
            if(line.startsWith("Unhandled Exception:") || line.startsWith("exception:") || line.contains("fatal error: ")){
                // Only the first fatal line on standard output fills the failed range and raises
                // the fatal flag; later fatal lines are only reported as plain warnings so the
                // range is not added twice.
                if(!fatalErrorEncountered){
                    // we assume that all lines from the last observed progress were not overlayed
                    for(int lineId = lastObservedProgress; lineId < linesInScope; lineId++){
                        lineIdsFailed.add(lineId);
                    }
                    fatalErrorEncountered = true;
                    relativityFatalErrorEncountered = true;
                    addWarning(iu.getFormattedString("RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors", line.substring(line.indexOf(':'))));
                }else{
                    // caused by the fatal error but we still want to print so users know
                    // why the loading is taking so long
                    addWarning(line.substring(line.indexOf(':')));
                }
            }

            // check for lines in scope
            if(line.startsWith("Loadfile records count:")){
                Matcher totalRecordsMatcher = totalLinesPattern.matcher(line);
                if(totalRecordsMatcher.find()){
                    try{
                        // sometimes after doing an overlay, the logs get printed twice, so
                        // we probably want to capture the first
                        if (linesInScope == 0){
                            linesInScope = Long.parseLong(totalRecordsMatcher.group(1));
                            addExecutionLog(iu.getNumeralString("RelativityImagesOverlayOperation.Log.ImagesCount", linesInScope));
                        }else{
                            LOGGER.warn("Duplicate records in overlay found in line " + line);
                        }
                    }catch (Exception e){
                        LOGGER.warn("Cannot extract lines in scope", e);
                    }
                }
            }

            // check for transfer mode logs
            if(!transferModePatternPrinted){
                Matcher transferModeMatcher = transferModePattern.matcher(line);
                if (transferModeMatcher.find()){
                    addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
                    transferModePatternPrinted = true;
                }
            }

            // check for not mapped lines, if they were not caused by the parent folder identifier
            if(line.contains(notMapped) && !line.contains(ignoreNotMapped)){
                // just print the line that is not mapped
                // NOT MAPPED artifact-id AUTO
                // NOT MAPPED parent folder lookup [parent folder] AUTO
                // NOT MAPPED parent folder lookup [parent folder] SHOULD BE NEW
                // we add it as a transient warning
                addTransientWarning(line, false);
            }
        }
    }

    // internal method to consume the error stream of the client manager
    private void readErrorStream(BufferedReader errorReader) throws IOException {
        String line;
        while ((line = errorReader.readLine()) != null) {
            if (line.trim().length() > 0) {
                // Blank lines and lines that start with a space produce no warning; every line,
                // including these, is still written to the log below.
                if (!line.startsWith(" ")) {
                    // fatal errors will make the operation fail
                    // since we don't include the other logs, we still should print the unhandled exception
                    if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:") || line.contains("fatal error: ")) {
                        // The text after the first colon, trimmed, becomes the warning; a line
                        // matched only by "fatal error: " is cut at its first colon, which may
                        // come earlier.
                        String message = line.substring(line.indexOf(':') + 1).trim();
                        // check for errors
                        if (!relativityFatalErrorEncountered) {
                            relativityFatalErrorEncountered = true;
                            // add a warning message, which will be merged with the previously
                            // added message "fatal errors caused"
                            addWarning(iu.getFormattedString("RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors", message));
                        } else {
                            // still warn about a critical error, but it appears not as a duplicated error
                            addWarning(message);
                        }
                    } else {
                        addWarning(line);
                    }
                }
            }
            LOGGER.warn(line);
        }
    }
    
    private void uploadLoadfile(String loadfileLocation) throws IOException, InterruptedException, ParameterException {

        addExecutionLog(iu.getFormattedString("RelativityImagesOverlayOperation.Log.OverlayLoadfile", loadfileLocation));

        String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}",this);
        String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}",this);

        ThirdPartyAuthenticationMethod authenticationMethod = ThirdPartyAuthenticationMethod.USERNAME_PASSWORD;
        String authenticationMethodString = executionContext.evalParameters("{wfn_relativity_authentication_method}", this);
        try {
            authenticationMethod = ThirdPartyAuthenticationMethod.valueOf(authenticationMethodString);

            // OIDC runs still need a username argument for the client, so a placeholder value is
            // passed instead.
            if (authenticationMethod == ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE){
                // we use an "dummy" username for OIDC authentication
                relativityUsername = "none";
            }
        } catch (Exception e) {
            LOGGER.error("Failed to parse authentication method with value "+authenticationMethodString+ " for relativity", e);
        }

        String[] relativityClientCommandArray = {
                RelativityUtils.getRelativityClientPath(relativityClientVersion), // client executable
                "imageImport", // imageImport
                relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint, // protocol://hostname/path
                relativityUsername, // username
                "\"" + relativityPassword + "\"", // password
                "\"none\"", // encoding key
                "\"none\"", // silent
                "\"" + loadfileLocation + "\"", // load file location
                relativityWorkspaceId, // relativity install (in this case we use the workspace id instead of the install id)
                identityField, // artifact-id selected
                // Timeout settings
                relativityImportThreads,
                relativityImportThreadTimeout,
                relativityImportThreadRetries,
                // strip suffix from first page setting
                String.valueOf(stripSuffixFromFirstPage)
        };

        String commandLine = String.join(" ", relativityClientCommandArray);
        // The password is hidden in the logged command line; the launch below still receives it.
        LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));

        // Launch the helper utility
        relativityLoadProcess = Runtime.getRuntime().exec(relativityClientCommandArray);

        // OS errors in the client manager do not result in an exception, they are printed
        // to its error stream
        BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

        // Both streams are read on separate threads so that neither pipe fills up and blocks the
        // client while waitFor is pending.
        readStandardOutputThread = new Thread(() -> {
            try{
                readOutputStream(standardInputReader);
            } catch (IOException ex){
                LOGGER.error("Cannot read standard output stream", ex);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage",ex.getLocalizedMessage()));
            } finally {
                try{
                    standardInputReader.close();
                } catch (IOException ioe){
                    LOGGER.error("Cannot close stream", ioe);
                }
            }
        });
        readStandardOutputThread.setName("Automate Relativity Standard Output Thread");
        readStandardOutputThread.start();

        readStandardErrorThread = new Thread(() -> {
            try{
                readErrorStream(errorReader);
            } catch (IOException ex){
                LOGGER.error("Cannot read standard error stream", ex);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage",ex.getLocalizedMessage()));
            } finally {
                try{
                    errorReader.close();
                } catch (IOException ioe){
                    LOGGER.error("Cannot close stream", ioe);
                }
            }
        });
        readStandardErrorThread.setName("Automate Relativity Standard Error Thread");
        readStandardErrorThread.start();

        // stopping requests are handled by their own thread, and an "Unhandled Exception:" printed by
        // the Relativity tool marks a fatal error; a non-zero exit code is reported as a warning.
        int returnCode = relativityLoadProcess.waitFor();
        // make sure all remaining output has been consumed before continuing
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
            // while we are still stopping, we should attempt to
            // stop the load process, and all iterations while a
            // loadfile list is in place
            while(executionState == ExecutionState.STOPPING){
                stopLoad();
                try {
                    Thread.sleep(1000); // 1 second
                } catch (InterruptedException ex) {
                    // do nothing
                }
            }
        });
        thread.setName("Automate - Operation " + getOperationName() + " Stop request");
        thread.start();
    }

    private void stopLoad() {
        // check if the relativity process has been started
        if(relativityLoadProcess != null){
            LOGGER.info("Attempting to destroy Relativity load process");
            try{
                // try to get rid of the start thread
                startTriggerThread.interrupt();
            }catch (Exception e){
                LOGGER.error("Cannot interrupt thread", e);
            }
            // try to stop the relativity load process
            try{
                relativityLoadProcess.destroyForcibly();
            }catch (Exception e){
                LOGGER.error("Cannot destroy Relativity load process", e);
            }
            // if we could stop it, set it as stopped
            if(!relativityLoadProcess.isAlive()){
                trackStopped();
            }
        }
    }


    // internal method to get the percentage load
    // of the current loadfile being processed
    private double getPartPercentageComplete(){
        // Returns a small non-zero value until the record count is known, so the progress stays
        // just above zero and never divides by zero.
        if (linesInScope == 0){
            // we got no lines in scope yet
            return 0.0001;
        }else{
            double result = (double)imagesOverlayed.get() / (double)linesInScope;
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug(result + "\tPart " + currentLoadfileId + "\t" + linesInScope + "\t" + imagesOverlayed.get());
            }
            return result;
        }
    }

    // we report the percentage against their part and against scope
    @Override
    protected double getPercentageComplete(){
        if(loadfiles.size() > 0){
            // we want to normalize the progress against the total
            // number of parts (loadfiles) to upload
            return (getPartPercentageComplete() + currentLoadfileId) / loadfiles.size();
        }else{
            return 0;
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (result.length() > 0)
            result += " / ";

        // The folder name of the current loadfile is shown only when there is more than one
        // loadfile, such as a Part subfolder.
        if (loadfiles != null && loadfiles.size() > 1){
            // include a prefix with the current loadfile
            File currentLoadfile = loadfiles.get(Math.min(currentLoadfileId, loadfiles.size() - 1));
            result += currentLoadfile.getParentFile().getName() + " / ";
        }

        if (linesInScope == 0)
            result += iu.getString("RelativityLoadfileUploadOperation.Progress.ParsingLoadfile");
        else if (imagesOverlayed != null)
            result += iu.getNumeralString("RelativityImagesOverlayOperation.Progress.LoadingProcessed",imagesOverlayed.get());
        return result;
    }
}

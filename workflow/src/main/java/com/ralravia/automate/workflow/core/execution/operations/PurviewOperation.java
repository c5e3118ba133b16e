/*
 * Base class for workflow operations that act on one Purview case through a REST client.
 * initialize resolves the case id from a parameter and then builds the client, so it must run
 * before any lookup, because every lookup passes purviewCaseId. Subclass work runs on a background
 * thread from runStartTriggeredThread, which stores any failure as the operation's error state.
 * Lookup helpers find searches, review sets and export jobs by ID, exact name or name regex.
 * waitForOperationToComplete polls a case operation and writes its progress into
 * percentageComplete, which the progress display reads together with stageName.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.internal.purview.EDiscoveryReviewSet;
import com.ralravia.automate.utils.models.internal.purview.EDiscoverySearch;
import com.ralravia.automate.utils.models.internal.purview.ResultInfo;
import com.ralravia.automate.utils.models.internal.purview.operations.CaseOperation;
import com.ralravia.automate.utils.models.internal.purview.operations.CaseOperationStatus;
import com.ralravia.automate.utils.models.internal.purview.operations.ExportOperation;
import com.ralravia.automate.utils.models.internal.purview.operations.ReviewSetExportOperation;
import com.ralravia.automate.utils.models.internal.purview.operations.SearchExportOperation;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.purview.CustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.execution.options.purview.DataLocationType;
import com.ralravia.automate.workflow.core.execution.options.purview.NonCustodialDataSourceSubmission;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.general.OperationRunnable;
import com.ralravia.automate.workflow.core.utils.purview.PurviewObjectDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.purview.PurviewOperationException;
import com.ralravia.automate.workflow.core.utils.purview.PurviewRestClient;
import com.ralravia.automate.workflow.core.utils.purview.PurviewRestException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class PurviewOperation extends Operation{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewOperation.class);
    //region transient fields
    /** ID for the instantiated case in Purview that this operation uses*/
    protected transient String purviewCaseId;
    /** Client used for REST requests to the Purview service.*/
    protected transient PurviewRestClient purviewRestClient;

    /** Pause in seconds between checking whether a case operation has finished.*/
    protected transient int operationPollingDelay;

    /** The number of parallel threads to use for Purview operations that allow for parallel processing.
     * This can be configured with a system property to change its default value.*/
    protected transient int parallelThreads;

    /** The name of the current stage, shown together with the percentage complete.*/
    protected transient String stageName;

    /** The percentage complete of the current operation.*/
    protected transient double percentageComplete;
    //endregion

    public PurviewOperation() {
        super();
        this.requiresCase = false;
        // Both settings come from system properties and fall back to a 15-second polling delay and
        // 4 threads when the property is unset.
        operationPollingDelay = SystemUtils.getIntegerProperty("automate.purview.operationPollingDelay", 15);
        parallelThreads = SystemUtils.getIntegerProperty("automate.purview.parallelThreads", 4);
    }

    protected void initialize()
            throws ParameterException, GeneralSecurityException {
        // The case id is set before the client is built; the lookup methods read it on every call,
        // so calling them before initialize sends a null case id.
        purviewCaseId = executionContext.evalParameters("{purview_case_id}", this);
        initializePurviewRestClient();
    }

    protected void initializePurviewRestClient()
            throws ParameterException, GeneralSecurityException {
        String purviewServiceId = executionContext.evalParametersIfSet("{purview_service_id}", this);
        String schedulerUrl = executionContext.evalParametersIfSet("{scheduler_url}", this).trim();

        String bearerToken = executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();

        Set<String> whitelistedCertFingerprints = new HashSet<>();
        // The whitelist parameter is parsed as a JSON collection. Any failure, such as an unset
        // parameter or bad JSON, is only logged, so the client is still built without those
        // fingerprints.
        try {
            whitelistedCertFingerprints.addAll((Collection) SerializationUtils.fromJson(executionContext.evalParameters("{purview_whitelisted_cert_fingerprints}", this)));
        } catch (Exception e) {
            LOGGER.error(e);
        }
        try {
            // The scheduler's own fingerprint joins the same set when its parameter resolves; a
            // ParameterException is logged at info level and skipped.
            whitelistedCertFingerprints.add(executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", this).trim());
        } catch (ParameterException e) {
            LOGGER.info("Not using custom Scheduler cert fingerprint", e);
        }
        purviewRestClient = new PurviewRestClient(purviewServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
        purviewRestClient.setOperation(this);
    }

    @Override
    protected void runStartTriggeredThread(OperationRunnable operationRunnable) {
        // trackFinished runs only when the runnable returns normally. Both catch branches store
        // the throwable and set ERROR, so whoever reads the execution state sees the failure
        // instead of a silently ended thread. Purview and third-party REST errors are logged with
        // the operation name, and anything else is logged as unchecked.
        startTriggerThread = new Thread(() -> {
            try {
                operationRunnable.run();
                trackFinished();
            } catch (PurviewOperationException | ThirdPartyRestException e) {
                LOGGER.error("Error during " + getOperationName(), e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread name carries the operation name, so log lines and thread dumps show which
        // operation owns it.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    protected EDiscoverySearch getSearch(PurviewIdentifierType identifierType, String identifier)
            throws IOException {
        // With this overload, a search that does not exist surfaces as a PurviewOperationException
        // with a localized message.
        return getSearch(identifierType, identifier, false);
    }

    protected EDiscoverySearch getSearch(PurviewIdentifierType identifierType, String identifier, boolean throwObjectDoesNotExist)
            throws IOException {
        EDiscoverySearch search = null;
        try {
            // An identifier type outside these three cases leaves search null, so the method
            // returns null without logging anything.
            switch (identifierType) {
                case ID:
                    search = purviewRestClient.getSearchForId(purviewCaseId, identifier);
                    break;
                case NAME:
                    search = purviewRestClient.getSearchForName(purviewCaseId, identifier);
                    break;
                case NAME_REGEX:
                    search = purviewRestClient.getSearchForNameRegex(purviewCaseId, identifier);
                    break;
            }
            if (search != null) {
                addExecutionLog(iu.getFormattedString("PurviewOperation.Log.FoundExistingSearch", search.getDisplayName(), search.getId()));
            }
        } catch (PurviewObjectDoesNotExistException e) {
            // When the flag is true, the original not-found exception propagates to the caller.
            // Otherwise the message key is built from the enum name; for example, NAME gives
            // "PurviewOperation.Error.CannotFindSearchWithNAME".
            if (throwObjectDoesNotExist)
                throw e;
            String errorMessage = iu.getFormattedString("PurviewOperation.Error.CannotFindSearchWith" + identifierType.name(), identifier);
            throw new PurviewOperationException(errorMessage);
        }
        return search;
    }

    protected EDiscoveryReviewSet getReviewSet(PurviewIdentifierType identifierType, String identifier)
            throws IOException {
        return getReviewSet(identifierType, identifier, false);
    }

    /**
     * Mirrors getSearch for review sets: ID, NAME and NAME_REGEX map to the matching client calls,
     * and a found set is written to the execution log.
     */
    protected EDiscoveryReviewSet getReviewSet(PurviewIdentifierType identifierType, String identifier, boolean throwObjectDoesNotExist)
            throws IOException {
        EDiscoveryReviewSet reviewSet = null;
        try {
            switch (identifierType) {
                case ID:
                    reviewSet = purviewRestClient.getReviewSetForId(purviewCaseId, identifier);
                    break;
                case NAME:
                    reviewSet = purviewRestClient.getReviewSetForName(purviewCaseId, identifier);
                    break;
                case NAME_REGEX:
                    reviewSet = purviewRestClient.getReviewSetForNameRegex(purviewCaseId, identifier);
                    break;
            }
            if (reviewSet != null) {
                addExecutionLog(iu.getFormattedString("PurviewOperation.Log.FoundExistingReviewSet", reviewSet.getDisplayName(), reviewSet.getId()));
            }
        } catch (PurviewObjectDoesNotExistException e) {
            if (throwObjectDoesNotExist) {
                throw e;
            }
            // The key depends on the identifier type; for example, ID resolves
            // "PurviewOperation.Error.CannotFindReviewSetWithID".
            String errorMessage = iu.getFormattedString("PurviewOperation.Error.CannotFindReviewSetWith" + identifierType.name(), identifier);
            throw new PurviewOperationException(errorMessage);
        }
        return reviewSet;
    }

    /**
     * Lists every case operation in the case and fetches full details only for review-set exports
     * and search exports. An ID match returns at once. Name and regex matches are collected, and
     * more than one match throws a PurviewRestException. When nothing matches, poll on the empty
     * queue returns null.
     */
    protected ExportOperation getExportJob(PurviewIdentifierType identifierType, String identifier)
            throws IOException {
        Queue<ExportOperation> exportOperations = new ConcurrentLinkedQueue<>();

        Pattern namePattern = null;
        if (identifierType == PurviewIdentifierType.NAME_REGEX) {
            // The pattern is compiled once before the REST calls, so an invalid regex fails
            // immediately with a PatternSyntaxException.
            namePattern = Pattern.compile(identifier);
        }

        List<CaseOperation> caseOperations = purviewRestClient.getCaseOperations(purviewCaseId);
        for (CaseOperation caseOperation : caseOperations) {
            // Operations without an action are skipped here instead of reaching the switch below,
            // whose failure would be caught and reported as a warning.
            if (caseOperation.getAction() == null) {
                continue;
            }

            try {
                Class<? extends ExportOperation> exportOperationClazz;
                switch (caseOperation.getAction()) {
                    case CONTENT_EXPORT:
                        exportOperationClazz = ReviewSetExportOperation.class;
                        break;
                    case EXPORT_RESULT:
                        exportOperationClazz = SearchExportOperation.class;
                        break;
                    default:
                        // Inside the loop, this continue moves on to the next case operation, so
                        // any action other than the two export kinds is ignored.
                        continue;
                }

                // The details are requested with the concrete export class, so the response is
                // read into the matching ExportOperation subtype.
                ExportOperation export = purviewRestClient.getCaseOperation(purviewCaseId, caseOperation.getId(), exportOperationClazz);
                switch (identifierType) {
                    case ID:
                        // When the ID does not match, control falls through into the NAME case, so
                        // an ID identifier can also match an export's output name.
                        if (export.getId().equals(identifier)) {
                            return export; // only one job can have specific ID, so we return if it is equal
                        }
                        // otherwise also compare the output name
                    case NAME:
                        // collects export jobs with specific name
                        if (export.getOutputName().equals(identifier)) {
                            exportOperations.add(export);
                        }
                        break;
                    case NAME_REGEX:
                        // find() accepts a match anywhere in the output name; for example, the
                        // pattern "Export" matches "Final Export 2".
                        if (namePattern.matcher(export.getOutputName()).find()) {
                            exportOperations.add(export);
                        }
                        break;
                }
            } catch (Exception e) {
                // A failure on one operation becomes a warning and the scan continues with the
                // rest, so one unreadable job does not abort the lookup.
                addWarning("Could not get exportJob " + caseOperation.getId() + " for case " + purviewCaseId);
            }
        }

        // for name and regex search, name or regex pattern might match multiple options. But return only one
        // If regex contains ".*", it will match all objects in case!
        if (exportOperations.size() > 1) {
            String errorMessageKey;
            // NAME uses the name-specific message key; every other identifier type that reaches
            // here uses the regex key.
            if (identifierType == PurviewIdentifierType.NAME) {
                errorMessageKey = "PurviewRestClient.Error.MultipleExportJobsWithName";
            } else {
                errorMessageKey = "PurviewRestClient.Error.MultipleExportJobsMatchingRegex";
            }
            throw new PurviewRestException(iu.getFormattedString(errorMessageKey, exportOperations.size(), identifier));
        }

        // At this point the queue holds zero or one export, so poll returns that single match or
        // null.
        return exportOperations.poll();
    }

    /**
     * Sets transient built-in parameters for this export operation.
     */
    protected void setExportOperationBuiltInParameters(ExportOperation exportOperation) {
        try {
            // The export job id is registered as a tracked built-in parameter, so it can be
            // resolved through the execution context under {purview_export_job_id}.
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_export_job_id}", exportOperation.getId())));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_container_url}", "")));
            executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{purview_sas_token_protected}", "")));
        } catch (Exception e) {
            // A failure here is only logged, so the operation goes on without these parameters.
            LOGGER.error("Could not get download URL for export job: " + exportOperation.getId(), e);
        }
    }

    // Search Preparation Methods

    protected List<NonCustodialDataSourceSubmission> readNonCustodialDataSourcesFile(String fileLocation)
            throws IOException {
        // A missing file is reported as a PurviewOperationException before any parsing is
        // attempted.
        Path nonCustodialDataSourcesFilePath = Paths.get(fileLocation);
        if (!Files.exists(nonCustodialDataSourcesFilePath)) {
            String errorMessage = iu.getFormattedString("PurviewOperation.Error.NonCustodialDataSourcesFileDoesNotExist", fileLocation);
            throw new PurviewOperationException(errorMessage);
        }

        List<NonCustodialDataSourceSubmission> nonCustodialDataSources = new ArrayList<>();

        List<Object[]> dataSourceLines = FileUtils.loadVariableColumnDetectFormatFile(nonCustodialDataSourcesFilePath.toFile());
        int startIndex = 0;
        int valueIndex = 0;
        int typeIndex = -1;
        if (!dataSourceLines.isEmpty()) {
            Object[] line = dataSourceLines.get(0);
            if (line.length > 0) {
                // Set startIndex to 1 (skip first line) if that line appears to be a header instead of a value line
                String firstValue = ((String) line[0]).toLowerCase();
                // The first line is treated as a header when its first cell mentions "value" or
                // "type" and contains neither "http" nor "@". For example, "Type" is skipped as a
                // header, while an email address or URL that happens to contain "value" is kept as
                // data.
                if ((firstValue.contains("value") || firstValue.contains("type"))
                        && !firstValue.contains("http") && !firstValue.contains("@")) {
                    startIndex = 1;
                }
            }

            // Allow for a type/value or a just value layout
            Object[] valueLine = dataSourceLines.get(startIndex);
            // When the first line has more than one column, the row at startIndex decides the
            // layout. If its first cell normalizes to a data location type, column 0 is the type
            // and column 1 is the value. Otherwise the file is read as a single value column.
            if (line.length > 1) {
                try {
                    if (NonCustodialDataSourceSubmission.normalizeType((String) valueLine[0]) != null) {
                        typeIndex = 0;
                        valueIndex = 1;
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        }

        LOGGER.info("Detected non-custodial data sources file with startIndex " + startIndex + " and valueColumn " + valueIndex);

        for (int i = startIndex; i < dataSourceLines.size(); i++) {
            Object[] dataSourceLine = dataSourceLines.get(i);
            String value = (String) dataSourceLine[valueIndex];

            DataLocationType type = null;
            // In the single-column layout the type stays null for every row.
            if (typeIndex == 0) {
                type = NonCustodialDataSourceSubmission.normalizeType((String) dataSourceLine[0]);
            }

            nonCustodialDataSources.add(new NonCustodialDataSourceSubmission(type, value));
        }

        return nonCustodialDataSources;
    }

    protected List<CustodialDataSourceSubmission> readCustodialDataSourcesFile(String fileLocation)
            throws IOException {
        // Same missing-file check as the non-custodial reader, with its own message key.
        Path custodialDataSourcesFilePath = Paths.get(fileLocation);
        if (!Files.exists(custodialDataSourcesFilePath)) {
            String errorMessage = iu.getFormattedString("PurviewOperation.Error.CustodialDataSourcesFileDoesNotExist", fileLocation);
            throw new PurviewOperationException(errorMessage);
        }

        List<CustodialDataSourceSubmission> custodialDataSources = new ArrayList<>();

        List<Object[]> dataSourceLines = FileUtils.loadVariableColumnDetectFormatFile(custodialDataSourcesFilePath.toFile());
        int startIndex = 0;

        if (!dataSourceLines.isEmpty()) {
            Object[] line = dataSourceLines.get(0);
            if (line.length > 0) {
                // Set startIndex to 1 (skip first line) if that line matches our known headers
                // If the second value cannot be normalized to a data source type, assume the line is a header
                String firstValue = (String) line[0];
                // A first cell starting with "custodian", in any case, and containing no "@" marks
                // a header. So "Custodian Email" is skipped, while an address beginning with
                // "custodian" is kept as data.
                if (firstValue.toLowerCase().startsWith("custodian") && !firstValue.contains("@")) {
                    startIndex = 1;
                } else if (line.length > 1) {
                    // Otherwise the second cell is checked: if it cannot be normalized to a data
                    // source type, whether it yields null or throws, the first line is taken as a
                    // header.
                    try {
                        if (CustodialDataSourceSubmission.normalizeType((String) line[1]) == null) {
                            startIndex = 1;
                        }
                    } catch (IllegalArgumentException ignored) {
                        startIndex = 1;
                    }
                }
            }
        }

        LOGGER.info("Detected custodial data sources file with startIndex " + startIndex);

        for (int i = startIndex; i < dataSourceLines.size(); i++) {
            // Each remaining row is passed whole to build, which interprets the columns.
            custodialDataSources.add(CustodialDataSourceSubmission.build(dataSourceLines.get(i)));
        }

        return custodialDataSources;
    }

    @Override
    public String getOperationName() {
        // The lookup key uses the simple class name with "Implementation" removed; for example,
        // PurviewQueryObjectsOperation resolves "PurviewQueryObjectsOperation.Property.Name".
        String className = this.getClass().getSimpleName().replace("Implementation", "");
        return iu.getString(className + ".Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // No features are required, and a new mutable set is returned on each call.
        return new HashSet<>();
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN progress is left out. Otherwise the fraction is shown with two decimals, so 0.4567
        // becomes "45.67%", followed by " / " and the stage name when one is set, as in "45.67% /
        // Exporting".
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (stageName != null && !stageName.isEmpty()) {
            result += " / " + stageName;
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    protected CaseOperation waitForOperationToComplete(CaseOperation caseOperation)
            throws IOException, InterruptedException {
        // A new handler per wait means frozen-progress and status tracking start fresh for each
        // operation.
        CaseOperationHandler caseOperationHandler = new CaseOperationHandler();
        // Earlier progress is capped at 0.6, and the service's percent fills the rest. Because the
        // start is at most 0.6, 1 - start is always at least 0.4, so the result reaches exactly
        // 1.0 at 100%. For example, a start of 0.2 with 50% reported gives 0.2 + 0.8 × 0.5 = 0.6;
        // a start of 0.9 is capped to 0.6, and 50% then gives 0.8.
        double startingPercentage = Math.min(percentageComplete, 0.6);
        double remainingPercentage = Math.max(0.4, 1 - startingPercentage);
        do {
            // The stop flag is checked before each sleep, so a stop request takes effect within
            // about one polling delay.
            if (stopRequested) {
                throw new WorkflowExecutionStopRequested();
            }
            // The sleep comes before the first fetch, so even an operation that has already
            // finished is re-read only after one full delay.
            Thread.sleep(operationPollingDelay * 1000L);
            // The operation is re-read with its own runtime class, so the same subtype comes back
            // on each poll.
            caseOperation = purviewRestClient.getCaseOperation(purviewCaseId, caseOperation.getId(), caseOperation.getClass());
            percentageComplete = startingPercentage + remainingPercentage * ((double) caseOperation.getPercentProgress() / 100);
        } while (caseOperationHandler.checkProgress(caseOperation));

        return caseOperation;
    }

    @Override
    protected List<String> getMissingRequiredOperations(Class<?>... requiredOperations) {
        List<Class<?>> requiredClasses = new ArrayList<>(Arrays.asList(requiredOperations));
        // Operations are walked in workflow order up to and including this one. An enabled
        // operation removes every required class it is assignable to, so a subclass also satisfies
        // the requirement. Disabled operations, and any that come after this one, never count.
        for (Operation operation : executionContext.workflowExecution.getWorkflow().getOperations()) {
            requiredClasses.removeIf(clazz -> clazz.isAssignableFrom(operation.getClass()) && !operation.disabled);
            // The walk stops early once every requirement has been found.
            if (operation == this || requiredClasses.isEmpty()) {
                break;
            }
        }

        return requiredClasses.stream()
                .map(clazz -> iu.getString("PurviewOperation.Prerequisites.Missing" + clazz.getSimpleName()))
                .collect(Collectors.toList());
    }

    //region Helper Classes
    private final class CaseOperationHandler {
        /**
         * This starts as null, so the first check always sees a status change and logs it.
         */
        private CaseOperationStatus previousOperationStatus;
        private DateTime lastPercentChange;
        /**
         * This starts as null, so the first check takes the else branch and sets lastPercentChange
         * before the frozen-time calculation ever reads it.
         */
        private Integer lastPercent;
        private Long lastFrozenWarning;
        private String lastFrozenWarningMessage;

        /**
         * Handles logging and checking for completion.
         * @return true if the operation should continue to be checked, false if it is finished
         */
        public boolean checkProgress(CaseOperation caseOperation) {
            LOGGER.info(getOperationName() + ": " + caseOperation.getAction().toLocalizedString()
                    + " - " + caseOperation.getStatus().toLocalizedString()
                    + " " + caseOperation.getPercentProgress() + "%");

            // If the percent complete hasn't changed in a while, log a warning
            DateTime currentDateTime = DateTime.now(DateTimeZone.UTC);
            long currentMillis = currentDateTime.getMillis();
            if (caseOperation.getPercentProgress().equals(lastPercent)) {
                // Time is measured from the last percent change, or from the last frozen warning
                // once one has been raised. The warning therefore repeats at most once every 10800
                // seconds: progress stuck for 3 hours and 1 minute warns once, and the next
                // warning comes 3 hours after that.
                long secondsWithoutChange = (currentMillis - (lastFrozenWarning == null ? lastPercentChange.getMillis() : lastFrozenWarning)) / 1000;
                if (secondsWithoutChange > 60 * 60 * 3) { // 3 hours
                    Object[] formattingValues = new Object[] { caseOperation.getPercentProgress(), FormattingUtils.dateTimeToLocalString(lastPercentChange) };
                    lastFrozenWarningMessage = iu.getFormattedString("PurviewOperation.CaseOperationHandler.DetectedFrozenOperationProgress", formattingValues);
                    // The false flag raises the transient warning;
                    // resolveLastFrozenTransientWarning passes true for the same message to clear
                    // it.
                    addTransientWarning(lastFrozenWarningMessage, false);
                    lastFrozenWarning = currentMillis;
                }
            } else {
                // Progress moved, so any raised frozen warning is cleared and the timer restarts
                // from the new percent.
                resolveLastFrozenTransientWarning();
                lastPercent = caseOperation.getPercentProgress();
                lastPercentChange = currentDateTime;
            }

            // If the operation status has changed, log the message
            boolean running = true;
            if (caseOperation.getStatus() != previousOperationStatus) {
                previousOperationStatus = caseOperation.getStatus();

                String statusLog = caseOperation.getAction().toLocalizedString() + ": " + caseOperation.getStatus().toLocalizedString();

                // If the operation is finished, remove the transient warning (if needed), set the completed date, and set running to false
                if (!caseOperation.isRunning()) {
                    resolveLastFrozenTransientWarning();
                    // The completion time is stamped before the error check, so an errored
                    // operation also carries a completed date when the exception is thrown.
                    caseOperation.setCompletedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                    running = false;
                }

                // If the operation errored, add the error message and throw an exception
                if (caseOperation.isErrored()) {
                    ResultInfo resultInfo = caseOperation.getResultInfo();
                    if (resultInfo != null) {
                        // The service's code, subcode and message are appended, so the thrown
                        // exception states why Purview failed the operation.
                        statusLog += " (" + resultInfo.getCode() + " [" + resultInfo.getSubcode() + "] - " + resultInfo.getMessage() + ")";
                    }
                    throw new PurviewOperationException(statusLog);
                }

                addExecutionLog(statusLog);
            }

            return running;
        }

        private void resolveLastFrozenTransientWarning() {
            if (lastFrozenWarningMessage != null) {
                addTransientWarning(lastFrozenWarningMessage, true);
            }
        }
    }
    //endregion
}

package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.utils.models.internal.vault.CorpusType;
import com.ralravia.automate.utils.models.internal.vault.QueryTerm;
import com.ralravia.automate.utils.models.internal.vault.VaultLocation;
import com.ralravia.automate.utils.models.internal.vault.VaultObject;
import com.ralravia.automate.utils.utilization.consumption.Consumption;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionEvent;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionPlatformType;
import com.ralravia.automate.utils.utilization.consumption.ConsumptionType;
import com.ralravia.automate.utils.utilization.consumption.ResourceSubType;
import com.ralravia.automate.utils.utilization.consumption.ResourceType;
import com.ralravia.automate.utils.utilization.consumption.UnitType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.general.ObjectIdentifierType;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;
import com.ralravia.automate.workflow.core.utils.general.OperationRunnable;
import com.ralravia.automate.workflow.core.utils.vault.VaultOperationException;
import com.ralravia.automate.workflow.core.utils.vault.VaultRestClient;
import com.ralravia.automate.workflow.core.utils.vault.VaultRestException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Base for Google Vault operations: resolves the matter and REST client from workflow parameters
 * and reports a single custodian consumption event per run. Fields marked transient are runtime
 * state rebuilt on each execution; consumptionLocations is not transient and is read by
 * getOperationConsumption.
 */
public abstract class VaultOperation extends Operation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(VaultOperation.class);
    protected transient String vaultMatterId;
    protected transient VaultRestClient vaultRestClient;
    protected transient int operationPollingDelay;
    protected transient int parallelThreads;
    protected transient String stageName;
    protected transient double stageId;
    protected transient double stageCount;
    protected transient long stageItems;
    protected transient AtomicLong processedItems;
    protected transient double percentageComplete;

    protected List<VaultLocation> consumptionLocations;

    public VaultOperation() {
        this.requiresCase = false;
        // Defaults are 30 for the polling delay and 4 for parallel threads, unless the system
        // properties override them.
        operationPollingDelay = SystemUtils.getIntegerProperty("automate.vault.operationPollingDelay", 30);
        parallelThreads = SystemUtils.getIntegerProperty("automate.vault.parallelThreads", 4);
    }

    protected void initialize() throws ParameterException, GeneralSecurityException {
        // The matter ID has to be resolved before the client is built, because the consumption
        // event later uses it as its resource ID.
        vaultMatterId = executionContext.evalParameters("{vault_matter_id}", this);
        initializeVaultRestClient();
    }

    protected void initializeVaultRestClient() throws ParameterException, GeneralSecurityException {
        // Retrieve Service ID, Scheduler URL, Job Bearer Token
        String vaultServiceId = executionContext.evalParametersIfSet("{vault_service_id}", this);
        // trim() runs on the returned value, so an unset scheduler URL must not come back null
        // here or this line throws.
        String schedulerUrl = executionContext.evalParametersIfSet("{scheduler_url}", this).trim();
        String bearerToken = executionContext.evalProtectedParameter("{job_bearer_token_protected}").trim();

        // Retrieve JSON string if exists and convert into list. If issues occur, just log the error and continue
        Set<String> whitelistedCertFingerprints = new HashSet<>();
        try {
            // A missing or malformed fingerprint list is only logged, so the client is still built
            // with whatever fingerprints were collected, possibly none.
            whitelistedCertFingerprints.addAll((Collection<String>) SerializationUtils.fromJson(executionContext.evalParameters("{vault_whitelisted_cert_fingerprints}", this)));
        } catch (Exception e) {
            LOGGER.error(e);
        }
        try {
            // The scheduler fingerprint is optional. A ParameterException only means it is not
            // configured and is logged at info level.
            String schedulerFingerprint = executionContext.evalParametersIfSet("{scheduler_cert_fingerprint}", this).trim();
            whitelistedCertFingerprints.add(schedulerFingerprint);
        } catch (ParameterException e) {
            LOGGER.info("Not using custom Scheduler cert fingerprint", e);
        }

        // Create a new REST client and set reference to current operation
        vaultRestClient = new VaultRestClient(vaultServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
        // The client keeps a back-reference to this operation, so this call must come after
        // construction and before any request.
        vaultRestClient.setOperation(this);
    }

    /**
     * Each identifier may expand to one or many values, for example a list parameter. The results
     * are merged into one set, so duplicates across identifiers collapse.
     */
    protected Set<String> normalizeListIdentifiers(Set<String> identifiers) {
        // Create collection of identifiers where each list has been converted into a collection and all collections have been added into single collection
        Set<String> normalizedIdentifiers = new HashSet<>();
        for (String identifier : identifiers) {
            normalizedIdentifiers.addAll(executionContext.evalOneOrManyStringParameter(identifier, this));
        }
        return normalizedIdentifiers;
    }

    /**
     * Results are keyed by the object ID from idGenerator in every mode. An object matched twice,
     * by two names or two regexes, appears once. Unmatched identifiers are silently dropped, and
     * an empty input gives an empty map.
     */
    protected <T extends VaultObject> Map<String, T> filterVaultObjects(ObjectIdentifierType identifierType, Collection<String> identifiers, List<T> vaultObjects, Function<T, String> idGenerator, Function<T, String> nameGenerator) throws VaultRestException {
        // Create map of different unique identifier types to ID in order to avoid duplicates
        Map<String, T> result = new HashMap<>();

        // Determine how vault objects will be matched against the identifiers
        switch (identifierType) {
            case ID:
                // Loop through all vault objects and add to result based on ID identifiers of user
                for (T obj : vaultObjects) {
                    String id = idGenerator.apply(obj);
                    if (identifiers.contains(id)) {
                        result.put(id, obj);
                    }
                }
                break;
            case NAME:
                // Loop through all vault objects and add to result based on Name identifiers of user
                for (T obj : vaultObjects) {
                    String name = nameGenerator.apply(obj);
                    if (identifiers.contains(name)) {
                        result.put(idGenerator.apply(obj), obj);
                    }
                }
                break;
            case NAME_REGEX:
                // Loop through all name regex identifiers to find associated vault objects based on name and add to result
                for (String nameRegex : identifiers) {
                    List<T> matchingObjects = VaultRestClient.getObjectsForNameRegex(nameRegex, vaultObjects, nameGenerator);
                    for (T matchingObject : matchingObjects) {
                        result.put(idGenerator.apply(matchingObject), matchingObject);
                    }
                }
                break;
        }

        // Return result
        return result;
    }

    /**
     * This is a dry run of the ID conversion used for consumption, so bad locations fail before
     * the operation does real work. Any IOException is rethrown as an unchecked
     * VaultOperationException.
     */
    protected void testOperationConsumption(Collection<List<VaultLocation>> locationsList) {
        try {
            // Create list of locations and add all locations in collections to this list
            List<VaultLocation> consumptions = new ArrayList<>();
            for (List<VaultLocation> locations : locationsList) {
                consumptions.addAll(locations);
            }

            // Test user conversion for locations to ensure they can be converted properly
            convertVaultUserLocationsToIds(consumptions);
        } catch (IOException e) {
            LOGGER.error("Error testing operation consumption", e);
            throw new VaultOperationException(iu.getFormattedString("VaultOperation.Error.ErrorComputingVaultOperationConsumption", e));
        }
    }

    /**
     * This returns null rather than an empty Consumption when no event was produced, for example
     * when consumptionLocations is null or empty.
     */
    @Override
    public Consumption getOperationConsumption() {
        // Create consumption object that will hold all consumption events
        Consumption consumption = new Consumption();

        // Add consumption events
        addUserLocationsConsumptionEvent(consumption);

        // Return consumption if events were actually added, null otherwise
        return !consumption.getConsumptionEvents().isEmpty() ? consumption : null;
    }

    /**
     * consumptionLocations being null means the operation does not report consumption. Being empty
     * only logs a warning. Either way no event is added.
     */
    private void addUserLocationsConsumptionEvent(Consumption consumption) {
        // If consumptionLocations is not set, then don't create an event
        if (consumptionLocations != null) {
            // Log warning if consumption locations are empty
            if (consumptionLocations.isEmpty()) {
                LOGGER.warn("Vault operation " + this + " does not have locations");
            } else {
                Set<String> consumptionLocationIds = new HashSet<>();

                // Retrieve Vault Object IDs for consumption event and add to list
                try {
                    consumptionLocationIds.addAll(convertVaultUserLocationsToIds(consumptionLocations));
                } catch (IOException e) {
                    // On lookup failure this falls back to the raw values of ACCOUNT and ORG_UNIT
                    // locations, so the event still carries some custodian IDs. ROOM and
                    // ENTIRE_ORG locations contribute nothing on this path.
                    LOGGER.error("Could not get consumption IDs for " + this + " locations");

                    // If there was an error getting locations for specified hold locations, see if accounts or org units were specified and add those legacy consumption ids
                    for (VaultLocation location : consumptionLocations) {
                        switch (location.getSearchMethod()) {
                            case ACCOUNT:
                            case ORG_UNIT:
                                consumptionLocationIds.add(location.getValue());
                        }
                    }
                }

                // An operation should generate a single consumption event that feeds into a single consumption model
                ConsumptionEvent consumptionEvent = new ConsumptionEvent();
                consumptionEvent.setConsumptionEventId(UidUtils.getRandom());
                consumptionEvent.setLicenseId(executionContext.licenceSession.getLicenceInfo().getId());

                // Set start time of event to the time that the operation was started
                consumptionEvent.setConsumptionStartEpoch(startDateTime.getMillis());

                // Set finished time for consumption event so log is complete
                if (finishedDateTime != null) {
                    consumptionEvent.setConsumptionEndEpoch(finishedDateTime.getMillis());
                } else {
                    consumptionEvent.setConsumptionEndEpoch(startDateTime.getMillis());
                }

                consumptionEvent.setPlatformType(ConsumptionPlatformType.GOOGLE_VAULT);
                try {
                    // If the domain lookup fails, the platform ID is left unset and the event is
                    // still recorded.
                    consumptionEvent.setPlatformId(vaultRestClient.getDomain());
                } catch (IOException e) {
                    LOGGER.error("Cannot get Google Vault domain", e);
                }

                // Set key information on consumption event pertaining to the operation
                consumptionEvent.setConsumptionType(ConsumptionType.CUSTODIAN_USED);
                consumptionEvent.setUnitType(UnitType.CUSTODIANS);

                // Set key code that relates to platform type and a resource
                consumptionEvent.setResourceType(ResourceType.VAULT_MATTER_ID);
                consumptionEvent.setResourceId(vaultMatterId);

                // Set sub resource type and ID
                consumptionEvent.setResourceSubType(ResourceSubType.CUSTODIAN_IDS);
                // The ID set is serialized to JSON as the sub-ID and also passed separately to
                // addConsumptionEvents below.
                consumptionEvent.setResourceSubId(SerializationUtils.toJson(consumptionLocationIds));

                // Set Job ID if an engine is set
                if (executionContext.getEngine() != null) {
                    consumptionEvent.setJobId(executionContext.getEngine().getJobId());
                }

                // Add consumption event to consumption
                consumption.addConsumptionEvents(consumptionEvent, consumptionLocationIds);
            }
        }
    }

    /**
     * This resolves every location kind to user IDs through the REST client. Duplicates are
     * removed by the sets, both before and after the lookups. An IOException from any lookup
     * aborts the whole conversion.
     */
    private Set<String> convertVaultUserLocationsToIds(List<VaultLocation> locations) throws IOException {
        // Collect all location elements from operation
        Set<String> userEmails = new HashSet<>();
        Set<String> groupEmails = new HashSet<>();
        Set<String> orgUnitIds = new HashSet<>();
        Set<String> chatSpaceIds = new HashSet<>();
        boolean entireOrg = false;
        for (VaultLocation location : locations) {
            switch (location.getSearchMethod()) {
                case ACCOUNT:
                    // Determine if the location is for email or Groups based on the corpus type
                    if (location.getCorpusType() == CorpusType.GROUPS) {
                        groupEmails.add(location.getValue());
                    } else {
                        userEmails.add(location.getValue());
                    }
                    break;
                case ROOM:
                    // Only process HANGOUTS_CHAT type locations
                    if (location.getCorpusType() == CorpusType.HANGOUTS_CHAT) {
                        chatSpaceIds.add(location.getValue());
                    }
                    break;
                case ORG_UNIT:
                    orgUnitIds.add(location.getValue());
                    break;
                case ENTIRE_ORG:
                    entireOrg = true;
                    break;
            }
        }

        // Retrieve user IDs based on search method
        Set<String> userIds = new HashSet<>();
        if (entireOrg) {
            // ENTIRE_ORG pulls in all users. The lookups that follow can only add IDs that are
            // already present.
            userIds.addAll(vaultRestClient.getAllUserIds());
        }
        if (!groupEmails.isEmpty()) {
            userIds.addAll(vaultRestClient.getUserIdsFromGroups(groupEmails));
        }
        if (!userEmails.isEmpty()) {
            userIds.addAll(vaultRestClient.getUserIdsFromEmails(userEmails));
        }
        if (!orgUnitIds.isEmpty()) {
            userIds.addAll(vaultRestClient.getUserIdsForOrgUnits(orgUnitIds));
        }
        if (!chatSpaceIds.isEmpty()) {
            // Chat spaces are resolved one request per space, unlike the batched lookups above.
            for (String chatSpaceId : chatSpaceIds) {
                userIds.addAll(vaultRestClient.getUserIdsForChatSpace(chatSpaceId));
            }
        }

        // Return set of user IDs
        return userIds;
    }

    protected List<VaultLocation> readVaultLocationsFile(String fileLocation) throws IOException {
        // Read locations file and parse into query locations
        Path vaultLocationsPath = Paths.get(fileLocation);
        // A missing file is a hard error, not an empty list.
        if (!Files.exists(vaultLocationsPath)) {
            String errorMessage =  iu.getFormattedString("VaultOperation.Error.VaultLocationsFileDoesNotExist", fileLocation);
            throw new VaultOperationException(errorMessage);
        }

        // Read vault locations file into a list and start index for loading in query locations
        CsvFileResult vaultLocationsFile = readVaultCsvFile(vaultLocationsPath);
        LOGGER.info("Detected vault locations file with startIndex " + vaultLocationsFile.startIndex);

        // Loop through each line starting at start index and convert into query location
        List<VaultLocation> queryLocations = new ArrayList<>();
        for (int i = vaultLocationsFile.startIndex; i < vaultLocationsFile.lines.size(); i++) {
            queryLocations.add(VaultLocation.build(vaultLocationsFile.lines.get(i)));
        }

        // Return vault query locations
        return queryLocations;
    }

    protected List<QueryTerm> readQueryTermsFile(String fileLocation) throws IOException {
        // Read query terms file and parse into query terms
        Path queryTermsPath = Paths.get(fileLocation);
        if (!Files.exists(queryTermsPath)) {
            String errorMessage = iu.getFormattedString("VaultOperation.Error.QueryTermsFileDoesNotExist", fileLocation);
            throw new VaultOperationException(errorMessage);
        }

        // Read query terms file into a list and start index for loading in query terms
        CsvFileResult queryTermsFile = readVaultCsvFile(queryTermsPath);
        LOGGER.info("Detected query terms file with startIndex " + queryTermsFile.startIndex);

        // Loop through each line starting at start index and convert into query term
        List<QueryTerm> queryTerms = new ArrayList<>();
        for (int i = queryTermsFile.startIndex; i < queryTermsFile.lines.size(); i++) {
            queryTerms.add(QueryTerm.build(queryTermsFile.lines.get(i)));
        }

        // Return query terms
        return queryTerms;
    }

    /**
     * Lines can have different column counts. startIndex is 1 when the first cell does not parse
     * as a CorpusType; that row is taken as a header and skipped. Otherwise it is 0. An empty file
     * gives no lines and a start index of 0.
     */
    protected CsvFileResult readVaultCsvFile(Path filePath) throws IOException {
        // Create file result of all lines in the file as well as the start index
        CsvFileResult csvFileResult = new CsvFileResult();
        csvFileResult.lines = FileUtils.loadVariableColumnDetectFormatFile(filePath.toFile());
        csvFileResult.startIndex = 0;

        // If the first value is not a corpus type, then the file contains headers and the first row should be skipped
        if (!csvFileResult.lines.isEmpty()) {
            Object[] line = csvFileResult.lines.get(0);
            if (line.length > 0) {
                try {
                    // Only the IllegalArgumentException means "a header". A non-String first
                    // cell would throw a ClassCastException here instead.
                    CorpusType.normalizeType((String) line[0]);
                } catch (IllegalArgumentException e) {
                    csvFileResult.startIndex = 1;
                }
            }
        }

        // Return file result
        return csvFileResult;
    }

    @Override
    protected void runStartTriggeredThread(OperationRunnable operationRunnable) {
        startTriggerThread = new Thread(() -> {
            try {
                operationRunnable.run();
                // trackFinished runs only when the runnable completes without throwing. Every
                // failure instead records the exception and sets ERROR state, so nothing escapes
                // the thread.
                trackFinished();
            } catch (VaultOperationException | ThirdPartyRestException e) {
                LOGGER.error("Error during " + getOperationName(), e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    public String getOperationName() {
        // Retrieve class name, cleaned up
        String className = this.getClass().getSimpleName().replace("Implementation", "");

        // Return localized name for class
        return iu.getString(className + ".Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        return new HashSet<>();
    }

    protected double getProcessedItemsPercentageComplete(double stageMultiplier) {
        return getProcessedItemsPercentageComplete(0, stageMultiplier);
    }

    /**
     * Progress formula is (stageId + fraction of items done × stageMultiplier) / stageCount. For
     * example, stageId 1, 50 of 200 items, multiplier 1, stageCount 4 gives (1 + 0.25) / 4 =
     * 0.3125.
     */
    protected double getProcessedItemsPercentageComplete(double startingStageId, double stageMultiplier) {
        // Create variable to hold current progress of stage
        double stageProgress = 0.0;

        // Only calculate percentage if the stage has started and the processed items space has been initialized
        if (stageId >= startingStageId && processedItems != null && stageItems > 0) {
            stageProgress = (double) processedItems.get() / stageItems;
        }
        stageProgress *= stageMultiplier;

        // Calculate percentage complete assuming that the total stage count has been calculated
        double percentageComplete = 0.0;
        // With stageCount still 0 the result stays 0 instead of dividing by zero.
        if (stageCount > 0.0) {
            percentageComplete = (stageProgress + stageId) / stageCount;
        }

        // Confine completion percentage to not complete if the execution state is not finished
        if (executionState != ExecutionState.FINISHED) {
            // The result is capped below 100% until the state is FINISHED, so a run never shows
            // complete early.
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        // Set completion percentage to minimum to avoid stating no progress if the execution state is set as in progress
        if (executionState != ExecutionState.NOT_STARTED) {
            // Once started, at least 0.01% is shown, so a running operation never reads as no
            // progress.
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        // Return calculated percentage
        return percentageComplete;
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Derive completion percentage as string if the completion percentage is not NaN
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            // For example, 0.3125 prints as "31.25%". A NaN value produces no percentage, only the
            // stage name if one is set.
            result = String.format("%.2f%%", (percentageComplete * 100.0));
        }

        // Append stage name to result if set
        if (stageName != null && !stageName.isEmpty()) {
            result += " / " + stageName;
        }

        // Return final result
        return result;
    }

    /**
     * Composed of lines retrieved from a CSV file and start index of contextually relevant data.
     */
    protected static class CsvFileResult {
        List<Object[]> lines;
        int startIndex;
    }
}

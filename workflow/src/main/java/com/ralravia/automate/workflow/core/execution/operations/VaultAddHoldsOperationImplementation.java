/*
 * Creates Vault holds in a background thread. It resolves parameters, optionally loads locations
 * and terms from files, validates each location, and groups the valid ones into holds keyed by
 * getHoldId. Every account location of one corpus shares a single hold, while each distinct org
 * unit gets its own hold. populateOptions fills the transient per-corpus query fields that
 * buildVaultHold attaches, so it runs before the grouping loop. After a licence consumption check,
 * each hold is created through vaultRestClient. A hold that fails to create has its locations
 * removed from consumption, and the created IDs and locations are appended to the collection
 * parameters.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.vault.CorpusType;
import com.ralravia.automate.utils.models.internal.vault.QueryTerm;
import com.ralravia.automate.utils.models.internal.vault.VaultHold;
import com.ralravia.automate.utils.models.internal.vault.VaultLocation;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldAccount;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldDriveQuery;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldGroupsQuery;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldHangoutsChatQuery;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldMailQuery;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldOrgUnit;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldQuery;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldVoiceQuery;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implementation class to add Google Vault holds.
 */
public class VaultAddHoldsOperationImplementation extends VaultAddHoldsOperation {
    /**
     * The logger is registered under the base operation class, not this subclass.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VaultAddHoldsOperation.class);

    /**
     * The query templates for each corpus are rebuilt by populateOptions on every run.
     * buildVaultHold passes the same field to every hold of that corpus, so they are not saved
     * with the operation.
     */
    private transient HeldMailQuery mailQuery;
    private transient HeldGroupsQuery groupsQuery;
    private transient HeldDriveQuery driveQuery;
    private transient HeldHangoutsChatQuery hangoutsChatQuery;
    private transient HeldVoiceQuery voiceQuery;

    @Override
    public void startTriggered() {
        // Stage 0 prepares the holds and stage 1 creates them. The counters are reset before the
        // thread starts, so progress reads are consistent from the outset.
        stageCount = 4;
        stageId = 0;

        // The list starts empty each run and is filled only at the end, with the locations of
        // holds that were actually created.
        this.consumptionLocations = new ArrayList<>();

        runStartTriggeredThread(() -> {
            initialize();

            // The timestamp is taken once, so every hold from this run carries the same suffix in
            // its name.
            String dateTime = FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));

            holdNamePrefix = executionContext.evalParameters(holdNamePrefix, this);

            stageName = iu.getString("VaultAddHoldsOperation.Stage.PreparingHolds");
            // In file mode, each path is resolved and logged before reading, and the file contents
            // overwrite the table fields used below.
            if (useHoldFiles) {
                holdLocationsFilePath = executionContext.evalParameters(holdLocationsFilePath, this);
                addExecutionLog(iu.getFormattedString(
                    "VaultAddHoldsOperation.Log.HoldLocationsFile", holdLocationsFilePath));
                holdLocations = readVaultLocationsFile(holdLocationsFilePath);

                queryTermsFilePath = executionContext.evalParameters(queryTermsFilePath, this);
                addExecutionLog(iu.getFormattedString(
                    "VaultAddHoldsOperation.Log.QueryTermsFile", queryTermsFilePath));
                queryTerms = readQueryTermsFile(queryTermsFilePath);
            }

            // This check runs after any file load, so an empty file also ends the run here.
            // Nothing is then created or published.
            if (holdLocations.isEmpty()) {
                addWarning(iu.getString("VaultAddHoldsOperation.Log.NoHoldLocations"));
                return;
            }

            // The map is keyed by getHoldId. For example, three account rows for one corpus
            // collapse into one hold with three HeldAccount entries.
            Map<String, VaultHold> holds = new HashMap<>();
            
            // Consumed locations are grouped by hold, so that the locations of a hold
            // that fails to be created can be dropped together.
            Map<String, List<VaultLocation>> holdConsumptions = new HashMap<>();
            
            // This must come before the loop, because buildVaultHold reads the query fields it
            // sets.
            populateOptions();

            for (int i=0; i<holdLocations.size(); i++) {
                VaultLocation holdLocation = holdLocations.get(i);
                // Invalid rows are skipped, and their list index is included in the warning.
                if (validateHoldLocation(i, holdLocation)) {

                    // Find an existing hold or create new one
                    String holdId = getHoldId(holdLocation);
                    VaultHold hold = holds.get(holdId);
                    // The first location for a key builds the hold. With prefix "Case1" and key K,
                    // the name is "Case1 K " followed by the run timestamp.
                    if (hold == null) {
                        hold = buildVaultHold(holdLocation);
                        hold.setName(holdNamePrefix + " " + holdId + " " + dateTime);
                        holds.put(holdId, hold);
                    }
                    
                    // Update the hold location details
                    String value = holdLocation.getValue().trim();
                    // An org unit's key includes its value, so each org unit hold receives exactly
                    // one ID. A repeated org unit row just sets the same ID again.
                    switch (holdLocation.getSearchMethod()) {
                        case ACCOUNT:
                            HeldAccount heldAccount = new HeldAccount();
                            heldAccount.setEmail(value);
                            hold.getAccounts().add(heldAccount);
                            break;
                        case ORG_UNIT:
                            hold.getOrgUnit().setOrgUnitId(value);
                            break;
                    }

                    // Associate the holds consuming this location.
                    List<VaultLocation> consumptions = holdConsumptions.computeIfAbsent(holdId,
                        k -> new ArrayList<>());
                    // Every valid row, including repeats, counts toward consumption for its hold.
                    consumptions.add(holdLocation);
                }
            }
            
            // Test whether there are enough consumer licenses left
            testOperationConsumption(holdConsumptions.values());

            // The stage-1 item count is the number of distinct holds. processedItems is replaced
            // here because getPrintablePercentageComplete reads it while the stage runs.
            stageId = 1;
            stageName = iu.getString("VaultAddHoldsOperation.Stage.CreatingHolds");
            stageItems = holds.size();
            processedItems = new AtomicLong();
            Set<String> createdHoldIds = new HashSet<>();
            Set<String> addedLocations = new HashSet<>();
            long failedToCreateHoldsCount = 0;
            for (String holdId : holds.keySet()) {
                VaultHold hold = holds.get(holdId);
                try {
                    // The hold variable is reassigned only if the call returns. On IOException it
                    // still holds the local hold, which is what the warning prints.
                    hold = vaultRestClient.createHold(vaultMatterId, hold);
                    createdHoldIds.add(hold.getHoldId());
                    addExecutionLog(iu.getFormattedString(
                        "VaultAddHoldsOperation.Log.CreatedHold", new Object[]{
                            hold.getName(), hold.getHoldId()}));
        
                    // The recorded locations come from the hold as returned by the service.
                    // Account emails are taken first, and the org unit ID is used only when there
                    // are no accounts. The set removes repeats across holds.
                    if (hold.getAccounts() != null && !hold.getAccounts().isEmpty()) {
                        for (HeldAccount heldAccount : hold.getAccounts()) {
                            if (heldAccount.getEmail() != null) {
                                addedLocations.add(heldAccount.getEmail().trim());
                            }
                        }
                    } else if (hold.getOrgUnit() != null && hold.getOrgUnit().getOrgUnitId() != null) {
                        addedLocations.add(hold.getOrgUnit().getOrgUnitId().trim());
                    }
        
                } catch (IOException e) {
                    // Only IOException is handled here. The failed hold's key is then removed so
                    // its locations are not consumed.
                    LOGGER.warn("Could not create hold, " + hold.toString(), e);
                    addWarning(iu.getFormattedString(
                        "VaultAddHoldsOperation.Warning.CouldNotCreateHold",
                        hold.toUserPrintableString(), ExceptionUtils.getExceptionPrintableMessage(e)));
                    failedToCreateHoldsCount++;

                    // The locations of a hold that was not created are not consumed.
                    holdConsumptions.remove(holdId);
                }
                // The counter advances for both successes and failures, so it ends equal to
                // stageItems.
                processedItems.getAndIncrement();
            }
            
            // Build consuming locations collection from their associated holds
            for (List<VaultLocation> consumedLocations : holdConsumptions.values()) {
                consumptionLocations.addAll(consumedLocations);
            }

            addExecutionLog(iu.getNumeralString(
                "VaultAddHoldsOperation.Log.CreatedHolds", createdHoldIds.size()));
            addExecutionLog(iu.getNumeralString(
                "VaultAddHoldsOperation.Log.AddedLocations", addedLocations.size()));

            if (failedToCreateHoldsCount > 0) {
                addExecutionLog(iu.getNumeralString(
                    "VaultAddHoldsOperation.Log.FailedToCreateHolds", failedToCreateHoldsCount));
            }
        
            // The created hold IDs and the locations are added to the two collection parameters
            // declared on the base class.
            concatenateToCollectionJson("{vault_hold_ids}",
                createdHoldIds);
            concatenateToCollectionJson("{vault_hold_locations}",
                addedLocations);
        });
    }

    /**
     * Extracts the hold-relevant properties of the location to build a human-readable identifier
     * @param holdLocation the location to identify
     * @return hold identifier
     */
    private String getHoldId(VaultLocation holdLocation) {
        // The key joins the localized corpus and search-method names with "/" and then strips the
        // spaces. Org units also get a space and the trimmed value. For example, names "Mail" and
        // "Org Unit" with value "abc" give "Mail/OrgUnit abc". The key also appears in the hold
        // name.
        String holdId = holdLocation.getCorpusType().toLocalizedString() + "/"
            + holdLocation.getSearchMethod().toLocalizedString();
        holdId = String.join("", holdId.split(" "));
        if (holdLocation.getSearchMethod() == SearchMethod.ORG_UNIT) {
            holdId = holdId + " " + holdLocation.getValue().trim();
        }
        return holdId;
    }

    /**
     * Builds a VaultHold object for the given hold location
     * @param holdLocation the location the hold is built for
     * @return the new hold
     */
    private VaultHold buildVaultHold(VaultLocation holdLocation) {
        // The search method decides which container exists: an empty account list or an empty org
        // unit. The loop in startTriggered fills it.
        VaultHold hold = new VaultHold();
        hold.setCorpus(holdLocation.getCorpusType());

        switch (holdLocation.getSearchMethod()) {
            case ACCOUNT:
                hold.setAccounts(new ArrayList<>());
                break;

            case ORG_UNIT:
                hold.setOrgUnit(new HeldOrgUnit());
                break;
        }

        HeldQuery heldQuery = new HeldQuery();
        hold.setQuery(heldQuery);

        // Only the template matching the hold's corpus is attached. A corpus not listed here gets
        // an empty HeldQuery.
        switch (hold.getCorpus()) {
            case MAIL:
                heldQuery.setMailQuery(mailQuery);
                break;
    
            case GROUPS:
                heldQuery.setGroupsQuery(groupsQuery);
                break;

            case DRIVE:
                heldQuery.setDriveQuery(driveQuery);
                break;
    
            case HANGOUTS_CHAT:
                heldQuery.setHangoutsChatQuery(hangoutsChatQuery);
                break;
    
            case VOICE:
                heldQuery.setVoiceQuery(voiceQuery);
                break;
        }
        
        return hold;
    }

    /**
     * Validates a hold location and adds any necessary configuration warnings.
     * @param i index of the location. Used in warning messages.
     * @param holdLocation the location to validate.
     * @return true if the location is valid. False otherwise.
     */
    private boolean validateHoldLocation(int i, VaultLocation holdLocation) {
        // The checks run in order, and only the first failure is reported. The null check comes
        // first, because the later checks dereference the search method and the value.
        if (holdLocation.getCorpusType() == null || holdLocation.getSearchMethod() == null) {
            addWarning(iu.getFormattedString(
                "VaultAddHoldsOperation.Warning.InvalidHoldLocation", i));
            return false;
        }

        if (holdLocation.getSearchMethod() != SearchMethod.ACCOUNT
                && holdLocation.getSearchMethod() != SearchMethod.ORG_UNIT) {
            addWarning(iu.getFormattedString(
                "VaultAddHoldsOperation.Warning.InvalidHoldType", i, holdLocation.getSearchMethod()));
            return false;
        }
        if (holdLocation.getValue() == null || holdLocation.getValue().trim().isEmpty()) {
            addWarning(iu.getFormattedString(
                "VaultAddHoldsOperation.Warning.InvalidHoldLocationMissingValue", i));
            return false;
        }

        return true;
    }

    /**
     * Initializes query options for holds building.
     */
    private void populateOptions() {
        // Start and end times stay null unless useDateRange is set. Each date is converted to an
        // ISO string for the mail and groups queries.
        String startTime = null;
        String endTime = null;
        if (useDateRange) {
            startTime = FormattingUtils.dateTimeToIsoString(new DateTime(startDate));
            endTime = FormattingUtils.dateTimeToIsoString(new DateTime(endDate));
        }

        // putIfAbsent keeps the first term per corpus. MAIL terms "a" then "b" give "a". Only MAIL
        // and GROUPS are looked up afterwards.
        Map<CorpusType, String> serviceQueryTerms = new HashMap<>();
        for (QueryTerm queryTerm : queryTerms) {
            serviceQueryTerms.putIfAbsent(queryTerm.getCorpusType(), queryTerm.getValue());
        }

        mailQuery = new HeldMailQuery();
        mailQuery.setTerms(serviceQueryTerms.get(CorpusType.MAIL));
        mailQuery.setStartTime(startTime);
        mailQuery.setEndTime(endTime);

        groupsQuery = new HeldGroupsQuery();
        groupsQuery.setTerms(serviceQueryTerms.get(CorpusType.GROUPS));
        groupsQuery.setStartTime(startTime);
        groupsQuery.setEndTime(endTime);

        driveQuery = new HeldDriveQuery();
        driveQuery.setIncludeSharedDriveFiles(includeSharedDriveFiles);

        hangoutsChatQuery = new HeldHangoutsChatQuery();
        hangoutsChatQuery.setIncludeRooms(includeChatRooms);

        // Voice holds take their options from the {vault_hold_voice_options} JSON parameter
        // instead of a form field.
        voiceQuery = executionContext.evalJsonParameter(
            "{vault_hold_voice_options}", HeldVoiceQuery.class, this);
    }

    @Override
    protected double getPercentageComplete() {
        return getProcessedItemsPercentageComplete(3);
    }

    @Override
    public String getPrintablePercentageComplete() {
        // During stage 1, the processed-item count is appended, separated by " / " when the base
        // text is not empty. The stageItems guard leaves the text unchanged before any holds
        // exist.
        String result = super.getPrintablePercentageComplete();
        if (stageItems > 0) {
            if (!result.isEmpty()) {
                result += " / ";
            }
            if (stageId == 1) {
                result += iu.getNumeralString("VaultAddHoldsOperation.Progress.ItemsProcessed", processedItems.get());
            }
        }
        return result;
    }
}

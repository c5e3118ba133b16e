/*
 * Removes accounts or organisational units from the holds of the current Vault matter, and deletes
 * any hold that is left holding nothing. The locations come from a file or from configured values.
 * In all-locations mode, every location of each chosen hold matches. The run first tests the
 * org-unit request used for consumption accounting, then loads the matter's holds and narrows them
 * by identifier unless every hold is targeted. It walks each hold once, records every removed
 * location in consumptionLocations, turns a failing hold into a warning, and logs totals at the
 * end.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.vault.VaultHold;
import com.ralravia.automate.utils.models.internal.vault.VaultLocation;
import com.ralravia.automate.utils.models.internal.vault.VaultObject;
import com.ralravia.automate.utils.models.internal.vault.hold.HeldOrgUnit;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.vault.HoldLocationsInputType;
import com.ralravia.automate.workflow.core.utils.vault.VaultOperationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All the work runs inside the body given to runStartTriggeredThread. The progress fields stageId,
 * stageItems and processedItems are written there and read by the two percentage getters below.
 */
public class VaultRemoveLocationsFromHoldsOperationImplementation extends VaultRemoveLocationsFromHoldsOperation {
    /**
     * The logger is registered under the parent operation class, so its output shares that class's
     * logging category.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(VaultRemoveLocationsFromHoldsOperation.class);

    @Override
    public void startTriggered() {
        // Progress fields are reset before the worker starts. consumptionLocations gets a new
        // list, so a repeated start does not carry locations over from an earlier run.
        stageCount = 4;
        stageId = 0;
        consumptionLocations = new ArrayList<>();
        runStartTriggeredThread(() -> {
            initialize();
            // Hold identifiers are normalized before filterVaultObjects compares them with hold
            // ids or names.
            holdIdentifiers = normalizeListIdentifiers(holdIdentifiers);

            stageName = iu.getString("VaultRemoveLocationsFromHoldsOperation.Stage.GettingHolds");
            if (holdLocationsInputType == HoldLocationsInputType.FILE){
                // The configured path may contain parameter references, so it is evaluated first,
                // and the resolved path is what gets logged and read.
                holdLocationsFilePath = executionContext.evalParameters(holdLocationsFilePath, this);
                addExecutionLog(iu.getFormattedString("VaultRemoveLocationsFromHoldsOperation.Log.HoldLocationsFile", holdLocationsFilePath));
                holdLocations = readHoldLocationsFile(holdLocationsFilePath);
            } else if (holdLocationsInputType == HoldLocationsInputType.VALUES){
                // Configured values get the same normalization as hold identifiers before
                // matching.
                holdLocations = normalizeListIdentifiers(holdLocations);
            }
            // Blank entries are dropped whatever the input type. For example, a list holding "a@x"
            // and "  " keeps only "a@x".
            holdLocations.removeIf(location -> location == null || location.trim().isEmpty());

            // In all-locations mode an empty list is acceptable because no location is compared.
            // Other modes stop here with a warning, before any hold is read or changed.
            if (holdLocationsInputType != HoldLocationsInputType.ALL_LOCATIONS && holdLocations.isEmpty()){
                addWarning(iu.getString("VaultRemoveLocationsFromHoldsOperation.Log.NoHoldLocations"));
                return;
            }

            // Tests that the request used to compute the operation consumption works
            try{
                // Only the success of this call matters, and its result is discarded. An
                // IOException becomes a VaultOperationException, which ends the run before any
                // hold is touched.
                vaultRestClient.getOrgUnits();
            } catch (IOException e){
                LOGGER.error("Error testing operation consumption", e);
                throw new VaultOperationException(iu.getFormattedString("VaultOperation.Error.ErrorComputingVaultOperationConsumption", e));
            }

            // Every hold of the matter is fetched once. Both branches below work from this list.
            List<VaultHold> allHolds = vaultRestClient.getHolds(vaultMatterId);
            List<VaultHold> holds;
            if (removeFromAllHolds){
                holds = allHolds;
            } else {
                // Holds are matched by id or by name according to holdIdentifierType. Only the
                // map's values are kept for processing.
                Map<String, VaultHold> holdsMap = filterVaultObjects(holdIdentifierType, holdIdentifiers, allHolds,
                        VaultHold::getHoldId, VaultObject::getName);
                holds = new ArrayList<>(holdsMap.values());
            }

            // When no hold matches, the run ends with a warning and nothing is changed.
            if (holds.isEmpty()){
                addWarning(iu.getString("VaultRemoveLocationsFromHoldsOperation.Log.CouldNotFindHolds"));
                return;
            }

            // The stop check sits after all reads and before the first change, so stopping here
            // leaves the matter untouched.
            if (stopRequested) {
                throw new WorkflowExecutionStopRequested();
            }

            stageId = 1;
            stageName = iu.getString("VaultRemoveLocationsFromHoldsOperation.Stage.RemovingLocations");
            // Progress in stage 1 is processedItems measured against this count of holds.
            stageItems = holds.size();
            processedItems = new AtomicLong();
            // The set keeps distinct locations, so a location removed from several holds is
            // counted once in the final log.
            Set<String> locationsRemoved = new HashSet<>();
            int holdsDeletedCount = 0, failedToRemoveLocationsFromHoldCount = 0;
            for (VaultHold hold : holds){
                try {
                    List<VaultLocation> consumptionsRemoved = new ArrayList<>();
                    // Holds with any other search method match no case. They are left unchanged
                    // but still counted as processed.
                    switch (hold.getSearchMethod()) {
                        case ACCOUNT:
                            if (hold.getAccounts() != null) {
                                Set<String> accountIdsToRemove = new HashSet<>();
                                // removeIf edits the hold's local account list so that only the
                                // remaining accounts are left in it. Each match also contributes
                                // its account id for the server call and a consumption entry.
                                // Emails are trimmed and blank ones become null, so a null email
                                // never matches unless all locations are taken.
                                hold.getAccounts().removeIf(heldAccount -> {
                                    String email = FormattingUtils.getNonEmptyTrimmedText(heldAccount.getEmail());
                                    if (holdLocationsInputType == HoldLocationsInputType.ALL_LOCATIONS ||
                                            (email != null && holdLocations.contains(email))) {
                                        locationsRemoved.add(email);
                                        accountIdsToRemove.add(heldAccount.getAccountId());
                                        consumptionsRemoved.add(new VaultLocation(
                                                hold.getCorpus(),
                                                SearchMethod.ACCOUNT,
                                                email
                                        ));
                                        return true;
                                    }
                                    return false;
                                });

                                // A hold whose last account was removed is deleted rather than
                                // left empty. For example, a hold with accounts a and b and
                                // locations {a, b} is deleted, while locations {a} sends only a's
                                // account id for removal.
                                if (hold.getAccounts().isEmpty()) {
                                    vaultRestClient.deleteHold(vaultMatterId, hold.getHoldId());
                                    holdsDeletedCount++;
                                    addExecutionLog(iu.getFormattedString(
                                            "VaultRemoveLocationsFromHoldsOperation.Log.DeletedHold",
                                            hold.getName()));
                                } else if (!accountIdsToRemove.isEmpty()) {
                                    // This call is skipped when no account matched, so an
                                    // untouched hold makes no request.
                                    vaultRestClient.removeHeldAccountsFromHold(
                                            vaultMatterId,
                                            hold.getHoldId(),
                                            accountIdsToRemove);
                                }
                            }
                            break;
                        case ORG_UNIT:
                            // An org-unit hold covers a single unit, so a match deletes the whole
                            // hold instead of editing it.
                            HeldOrgUnit heldOrgUnit = hold.getOrgUnit();
                            if (heldOrgUnit != null) {
                                String orgUnitId = FormattingUtils.getNonEmptyTrimmedText(heldOrgUnit.getOrgUnitId());
                                if (holdLocationsInputType == HoldLocationsInputType.ALL_LOCATIONS ||
                                        (orgUnitId != null && holdLocations.contains(orgUnitId))) {
                                    vaultRestClient.deleteHold(vaultMatterId, hold.getHoldId());
                                    locationsRemoved.add(orgUnitId);
                                    consumptionsRemoved.add(new VaultLocation(
                                            hold.getCorpus(),
                                            SearchMethod.ORG_UNIT,
                                            orgUnitId
                                    ));
                                    holdsDeletedCount++;
                                    addExecutionLog(iu.getFormattedString(
                                            "VaultRemoveLocationsFromHoldsOperation.Log.DeletedHold",
                                            hold.getName()));
                                }
                            }
                            break;
                    }
                    // Consumption entries are added only after the hold's server calls return. If
                    // a call throws, control jumps to the catch and this hold adds nothing here.
                    consumptionLocations.addAll(consumptionsRemoved);
                } catch (Exception e){
                    // Any exception from one hold becomes a warning naming that hold, and the loop
                    // moves on to the next hold.
                    addWarning(iu.getFormattedString(
                            "VaultRemoveLocationsFromHoldsOperation.Warning.CouldNotRemoveLocationsFromHold",
                            new Object[]{hold, ExceptionUtils.getExceptionPrintableMessage(e)}));
                    failedToRemoveLocationsFromHoldCount++;
                }
                // The counter advances for failed holds as well as successful ones, so progress
                // reaches the total number of holds.
                processedItems.getAndIncrement();
            }

            // These are requested locations that were never removed. For example, locations {a, b,
            // c} with a and b removed leave {c}, which is reported as one location not found.
            Set<String> locationsRemaining = new HashSet<>(holdLocations);
            locationsRemaining.removeAll(locationsRemoved);
            addExecutionLog(iu.getNumeralString("VaultRemoveLocationsFromHoldsOperation.Log.RemovedLocations",
                    locationsRemoved.size()));
            if (!locationsRemaining.isEmpty()){
                addWarning(iu.getNumeralString("VaultRemoveLocationsFromHoldsOperation.Warning.CouldNotFindLocations",
                        locationsRemaining.size()));
            }
            // Deleted holds and failures are logged only when their counts are above zero.
            if (holdsDeletedCount>0){
                addExecutionLog(iu.getNumeralString("VaultRemoveLocationsFromHoldsOperation.Log.DeletedHolds",
                        holdsDeletedCount));
            }
            if (failedToRemoveLocationsFromHoldCount>0){
                addExecutionLog(iu.getNumeralString("VaultRemoveLocationsFromHoldsOperation.Log.FailedToRemoveLocationsFromHolds",
                        failedToRemoveLocationsFromHoldCount));
            }
        });
    }

    /**
     * Reads the first column of each row of a file whose format FileUtils detects. A missing file
     * stops the operation with VaultOperationException. Rows with no columns are skipped, and the
     * Set drops repeated values. Blank values are kept here and removed later by the caller.
     */
    private Set<String> readHoldLocationsFile(String fileLocation) throws IOException {
        Path holdLocationsFilePath = Paths.get(fileLocation);
        if (!Files.exists(holdLocationsFilePath)){
            String errorMessage = iu.getFormattedString(
                    "VaultRemoveLocationsFromHoldsOperation.Error.HoldLocationsFileDoesNotExist",
                    fileLocation);
            throw new VaultOperationException(errorMessage);
        }
        Set<String> holdLocations = new HashSet<>();
        for (Object[] line : FileUtils.loadVariableColumnDetectFormatFile(holdLocationsFilePath.toFile())){
            if (line.length>0){
                holdLocations.add((String) line[0]);
            }
        }
        return holdLocations;
    }

    @Override
    protected double getPercentageComplete() {
        // Delegates to the shared processed-items helper with 3 as its argument. The count behind
        // it advances once per hold in startTriggered.
        return getProcessedItemsPercentageComplete(3);
    }

    @Override
    public String getPrintablePercentageComplete() {
        // The processed-hold count is appended to the parent's text only while stageItems is set
        // and stage 1 is running. The separator is added only when the parent text is non-empty.
        String result = super.getPrintablePercentageComplete();
        if (stageItems > 0){
            if (!result.isEmpty()){
                result += " / ";
            }
            if (stageId == 1){
                result += iu.getNumeralString("VaultRemoveLocationsFromHoldsOperation.Progress.ItemsProcessed",
                        processedItems.get());
            }
        }
        return result;
    }
}

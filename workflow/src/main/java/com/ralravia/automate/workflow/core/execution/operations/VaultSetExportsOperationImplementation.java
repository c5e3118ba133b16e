/*
 * Finds the exports chosen by the operation's options, optionally waits for those still in
 * progress, and appends their ids to the {vault_export_ids} collection parameter. stageId takes
 * the fractional values 0.2 while exports are looked up and 0.5 while they are awaited, and it
 * ends at 2.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.internal.vault.VaultExport;
import com.ralravia.automate.utils.models.internal.vault.export.ExportStatus;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class VaultSetExportsOperationImplementation extends VaultSetExportsOperation {
    @Override
    public void startTriggered() {
        stageId = 0;
        stageCount = 2;
        runStartTriggeredThread(() -> {
            initialize();
            exportIdentifiers = normalizeListIdentifiers(exportIdentifiers);
            stageName = iu.getString("VaultSetExportsOperation.Stage.GettingExports");
            stageId = 0.2;

            // The result carries the matched exports and the id set that is later published.
            FilteredResult<VaultExport> result = getFilteredVaultExports(exportIdentifierType, exportIdentifiers, includeLinkedExports);
            List<VaultExport> exports = result.values;
            Set<String> exportIds = result.ids;

            // With no matching export, the run ends with a warning and the parameter is left as it
            // was.
            if (exports.isEmpty()){
                addWarning(iu.getString("VaultSetExportsOperation.Log.CouldNotFindExports"));
                return;
            }

            addExecutionLog(iu.getNumeralString("VaultSetExportsOperation.Log.FoundExports", exports.size()));

            if (stopRequested) {
                throw new WorkflowExecutionStopRequested();
            }

            processedItems = new AtomicLong();
            stageId = 0.5;
            if (waitForCompletion){
                // Only exports still in progress are awaited. For example, three exports with one
                // in progress set stageItems to 1.
                Set<String> remainingExportIds = new HashSet<>();
                for (VaultExport export : exports){
                    if (export.getStatus() == ExportStatus.IN_PROGRESS){
                        remainingExportIds.add(export.getId());
                    }
                }

                if (!remainingExportIds.isEmpty()){
                    stageName = iu.getString("VaultSetExportsOperation.Stage.WaitingForExports");
                    stageItems = remainingExportIds.size();
                    waitForExports(remainingExportIds, "Export");
                    // Linked exports are awaited only when at least one selected export was still
                    // running; otherwise neither wait happens.
                    waitForLinkedExports(exportIds);
                }
            }

            stageId = 2;
            // The ids are appended whether or not any waiting took place.
            concatenateToCollectionJson("{vault_export_ids}", exportIds);
        });
    }

    @Override
    protected double getPercentageComplete() {
        // Progress comes from the shared helper, given 0.5 and 1 as its arguments.
        return getProcessedItemsPercentageComplete(0.5, 1);
    }
}

/*
 * Runs a Nuix logical image export. On the calling thread it resolves the parameters, creates the
 * export folder and publishes its canonical path as {last_export_folder}. A worker thread then
 * searches the scope, leaving out items with exclusions, and adds family members if asked. It
 * passes each item to a LogicalImageExporter, counting handled and failed items. A single item's
 * failure is logged and counted instead of ending the run, while a stop request closes the
 * exporter and ends the run in ERROR. Progress is read from stageCount and stageTotal.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.LogicalImageExporter;

@SuppressWarnings("PackageAccessibility")
public class LogicalImageExportOperationImplementation extends LogicalImageExportOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogicalImageExportOperation.class);
    transient Map<String, Integer> stageNameToId;
    /**
     * Counts every item handled, whether it was added or failed. It drives both the progress
     * fraction and the exported-count log line.
     */
    private transient AtomicLong stageCount;
    /**
     * The item total after the optional family expansion. It is the denominator of the progress
     * fraction.
     */
    private transient long stageTotal;
    /**
     * Failures are counted separately so that one warning can report how many items could not be
     * added.
     */
    private transient AtomicLong failedCount;

    public LogicalImageExportOperationImplementation() {
    }

    @Override
    public void startTriggered() throws Exception {
        // The parameters are evaluated before the thread starts, so errors here propagate to the
        // caller of startTriggered rather than into the ERROR state.
        this.scope = executionContext.evalParameters(scope, this);
        this.exportFolder = executionContext.evalParameters(exportFolder, this);
        this.name = executionContext.evalParameters(name, this);
        this.evidenceNumber = executionContext.evalParameters(evidenceNumber, this);

        this.failedCount = new AtomicLong(0);
        this.stageCount = new AtomicLong(0);

        File exportFolderFile = new File(exportFolder);
        if (!exportFolderFile.exists()) {
            exportFolderFile.mkdirs();
        }
        // The canonical path resolves "." and ".." segments, so the logged and published folder is
        // the real location used.
        exportFolder = exportFolderFile.getCanonicalPath();

        LOGGER.info("Canonical export folder: " + exportFolder);

        // The folder is published before the export begins, so the parameter is set even if the
        // export later fails.
        executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", exportFolder)));

        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();
                Map<String, Object> options = new HashMap<>();

                LogicalImageExporter logicalImageExporter = executionContext.nuixUtilities.createLogicalImageExporter(exportFolder, name, options);

                // Only items without exclusions are exported
                String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
                LOGGER.info("Searching for " + scopeQuery);
                addExecutionLog(iu.getFormattedString("LogicalImageExportOperation.Log.ScopeQuery", scope));

                Set<Item> items = executionContext.nuixCase.searchUnsorted(scopeQuery);

                // The count before family expansion is logged on its own, so the log shows both
                // the scope size and the effective size.
                long itemsInScope = items.size();
                addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.ScopeCount", itemsInScope));

                // includeFamilies defaults to true in the base constructor, which widens the set
                // to whole families.
                if (includeFamilies) {
                    items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
                    addExecutionLog(iu.getString("LogicalImageExportOperation.Log.IncludeFamilyMembers"));
                }

                stageTotal = items.size();
                addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.EffectiveCount", stageTotal));

                // An empty result produces a warning but still finishes normally, without opening
                // any export work.
                if (items.size() > 0) {
                    for (Item item : items) {
                        // Stop is checked before each item. The exporter is closed, then throwing
                        // ends the thread through the catch-all with ERROR state.
                        if (stopRequested) {
                            logicalImageExporter.close();
                            throw new WorkflowExecutionStopRequested();
                        }

                        // Each item has its own catch, so an item the exporter rejects is recorded
                        // as failed in the stats and the loop goes on.
                        try {
                            logicalImageExporter.addItem(item);
                            trackItemProcessed(item.getType().getName(), false);

                            addOperationRunningLog(iu.getFormattedString("OperationStats.Exported", String.join("/", item.getPathNames())));
                        } catch (Throwable e) {
                            failedCount.incrementAndGet();
                            trackItemProcessed(item.getType().getName(), true);

                            addOperationRunningLog(iu.getFormattedString("OperationStats.Failed", String.join("/", item.getPathNames())));

                            LOGGER.error("Cannot export item " + item.getGuid(), e);
                        }

                        // This runs after both the success and the failure path, so progress
                        // advances for every item. For example, 30 handled of 120 gives 0.25.
                        stageCount.incrementAndGet();
                    }

                    addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.ExportedCount", stageCount.get()));

                    // The exporter is closed only after all items are added, and only on this
                    // normal path or the stop path above.
                    logicalImageExporter.close();

                    // Any non-zero failure count becomes a warning. The operation still ends as
                    // finished.
                    if (failedCount.get() != 0) {
                        addWarning(iu.getNumeralString("LogicalImageExportOperation.Warning.ErrorsDuringExport", failedCount.get()));
                    }

                    if (stageCount.get() > 0) {
                        addExecutionLog(iu.getFormattedString("LogicalImageExportOperation.Log.ExportName", name));
                        addExecutionLog(iu.getFormattedString("LogicalImageExportOperation.Log.ExportFolder", exportFolder));
                    }

                    trackFinished();
                } else {
                    addWarning(iu.getString("LogicalImageExportOperation.Warning.NoItemsMatchedSearchQuery"));
                    LOGGER.warn("No items matched search query");

                    trackFinished();
                }
            }
            // NOTE: This is a last ditch place to catch all un-captured throwables from the code within the try catch block
            catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Progress is the plain stageCount / stageTotal fraction with one stage. Before
        // startTriggered has created stageCount, or while the total is 0, it stays 0.
        double percentageComplete = 0; // main var to return
        double stagePercentageComplete = 0;

        if (stageTotal > 0 && stageCount != null) {
            stagePercentageComplete = ((double) stageCount.get()) / stageTotal;
        }

        percentageComplete = stagePercentageComplete;

        // Progress is capped at 0.9999 until the state is FINISHED and raised to at least 0.0001
        // once started.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    public  String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%",percentageComplete * 100);
        }

        if (result.length() > 0) {
            result += " / ";
        }

        if (stageCount != null && stageCount.get() != 0) {
            String exportStage = iu.getString("LogicalImageExportOperation.Progress.Exporting");
            result += exportStage;
            result +=  iu.getNumeralString("LogicalImageExportOperation.Progress.ItemsProcessed",stageCount.get());

        } else {
            String exportStage = iu.getString("LogicalImageExportOperation.Progress.Initializing");
            result += exportStage;
        }

        return result;
    }
}

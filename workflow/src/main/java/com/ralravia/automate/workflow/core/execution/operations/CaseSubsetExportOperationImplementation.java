/*
 * Runs the subset export on a background thread. First, on the caller's thread, it expands
 * placeholders in the text settings and makes sure the export folder exists. The worker then
 * searches the case with the scope query, builds a nested option map from the inherited fields and
 * hands the matching items to the case subset exporter. The exporter reports item events to
 * itemProcessed, which updates stageCount and failedCount. The two progress methods read those
 * fields from another thread. Errors on the worker end up in exception and executionState rather
 * than being thrown to the caller. A successful export publishes {last_export_folder}.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.nuix.DerbyControlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemEventInfo;
import nuix.MultipleItemExporter;

public class CaseSubsetExportOperationImplementation extends CaseSubsetExportOperation {

    /**
     * The logger is keyed by the settings class, so log lines carry that class name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CaseSubsetExportOperation.class);

    transient Map<String, Integer> stageNameToId;
    private transient String stageName;

    /**
     * The stage count from the most recent item event. The exporter callback writes it, and the
     * progress methods read it.
     */
    private transient long stageCount;

    /**
     * The number of items after any family expansion, used as the progress denominator. While it
     * is zero, progress stays at its floor.
     */
    private transient long stageTotal;

    /**
     * Atomic because itemProcessed increments it from exporter events while the worker later reads
     * it.
     */
    private transient AtomicLong failedCount;

    private transient long itemsInOriginalScope;

    private transient DerbyControlUtils derbyControlUtils;

    @Override
    public void startTriggered() throws Exception {

        // Placeholders are expanded before exportFolder becomes a File. Until then a value such as
        // {case_folder}/Export/Case Subset would be taken as a literal path.
        scope = executionContext.evalParameters(scope, this);
        exportFolder = executionContext.evalParameters(exportFolder, this);
        name = executionContext.evalParameters(name, this);
        description = executionContext.evalParameters(description, this);
        investigator = executionContext.evalParameters(investigator, this);

        failedCount = new AtomicLong(0);

        File exportFolderFile = new File(exportFolder);
        // mkdirs also creates any missing parent folders of the export path.
        if(!exportFolderFile.exists()) {
            exportFolderFile.mkdirs();
        }

        // The canonical form resolves relative segments, so the log, the exporter and
        // {last_export_folder} all see the same absolute path.
        exportFolder = exportFolderFile.getCanonicalPath();

        LOGGER.info("Canonical export folder: " + exportFolder);

        // The work runs on its own thread so that startTriggered returns at once, while progress
        // is polled through the overridden percentage methods.
        startTriggerThread = new Thread(() -> {
            try {

                executionContext.closeAllTabs();

                derbyControlUtils = new DerbyControlUtils(executionContext, this);
                derbyControlUtils.prepareExistingCase(exportFolder);

                MultipleItemExporter exporter = executionContext.nuixUtilities.getCaseSubsetExporter();

                addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ScopeQuery", scope));
                String scopeQuery = scope;
                LOGGER.info("Searching for " + scopeQuery);

                // searchUnsorted returns the matching items as a set. An unmatched query gives an
                // empty set, which takes the warning branch below.
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scopeQuery);

                itemsInOriginalScope = items.size();

                addExecutionLog(iu.getNumeralString("CaseSubsetExportOperation.Log.ScopeCount", itemsInOriginalScope));

                // With no matches, the export is skipped and a warning is added, but the operation
                // still reaches trackFinished.
                if(items.size() > 0) {
                    // The callback is registered before exportItems so that events raised during
                    // the export reach itemProcessed.
                    exporter.whenItemEventOccurs(this::itemProcessed);

                    // Flat options use the field names as keys. Case metadata and processing
                    // settings go in as nested maps under caseMetadata and processingSettings.
                    Map<String, Object> options = new HashMap<>();

                    options.put("evidenceStoreCount", evidenceStoreCount);
                    options.put("includeFamilies", includeFamilies);
                    options.put("copyTags", copyTags);
                    options.put("copyComments", copyComments);
                    options.put("copyCustodians", copyCustodians);
                    options.put("copyItemSets", copyItemSets);
                    options.put("copyClassifiers", copyClassifiers);
                    options.put("copyMarkupSets", copyMarkupSets);
                    options.put("copyProductionSets", copyProductionSets);
                    options.put("copyClusters", copyClusters);
                    options.put("copyCustomMetadata", copyCustomMetadata);
                    options.put("copyGraphDatabase", copyGraphDatabase);
                    options.put("exportBinary", exportBinary);
                    options.put("maximumBinarySize", maximumBinarySize);

                    Map<String, Object> caseMetadata = new HashMap<>();
                    caseMetadata.put("name", name);
                    caseMetadata.put("description", description);
                    caseMetadata.put("investigator", investigator);
                    options.put("caseMetadata", caseMetadata);


                    Map<String, Object> processingSettings = new HashMap<>();
                    // The exporter receives the Nuix form of the language, while the log below
                    // shows the enum value itself.
                    processingSettings.put("analysisLanguage", analysisLanguage.toNuixString());
                    processingSettings.put("stopWords", stopWords);
                    processingSettings.put("stemming", stemming);
                    processingSettings.put("enableExactQueries", enableExactQueries);
                    options.put("processingSettings", processingSettings);

                    addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.CaseName", name));
                    addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ExportFolder", exportFolder));
                    addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Investigator", investigator));
                    addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Description", description));
                    addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Indexes", evidenceStoreCount));

                    Set<Item> effectiveItems;

                    // When includeFamilies is on, the set is widened to the family members of the
                    // matched items, so stageTotal counts those members too.
                    if(includeFamilies){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.IncludeFamilyMembers"));
                        LOGGER.info("Finding families of "+items.size()+" items");
                        effectiveItems = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
                    }
                    else{
                        effectiveItems = items;
                    }

                    stageTotal = effectiveItems.size();

                    if(exportBinary){
                        // The byte limit is logged in readable form by sizeToDisplaySize rather
                        // than as a raw number.
                        addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ExportBinaryMaxSize", FormattingUtils.sizeToDisplaySize(maximumBinarySize)));
                    }

                    addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.AnalysisLanguage", analysisLanguage));

                    if(stopWords){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.UseStopWords"));
                    }

                    if(stemming){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.UseStemming"));
                    }

                    if(enableExactQueries){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.EnableExactQueries"));
                    }

                    if(copyTags){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyTags"));
                    }

                    if(copyComments){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyComments"));
                    }

                    if(copyCustodians){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyCustodians"));
                    }

                    if(copyItemSets){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyItemSets"));
                    }

                    if(copyClassifiers){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyAutomaticClassifications"));
                    }

                    if(copyProductionSets){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyProductionSets"));
                    }

                    if(copyGraphDatabase){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyGraphDatabase"));
                    }

                    if(copyClusters){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyClusters"));
                    }

                    if(copyCustomMetadata){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyCustomMetadata"));
                    }

                    if(copyMarkupSets){
                        addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyMarkupSets"));
                    }

                    LOGGER.info("Exporting case subset with " + effectiveItems.size() + " items");
                    exporter.exportItems(items, exportFolder, options);
                    // {last_export_folder} is published only after exportItems returns without
                    // throwing, so later operations can refer to the canonical folder.
                    executionContext.getExecutionBuiltInParameters().put(this.trackParameter(new StaticParameter("{last_export_folder}", exportFolder)));

                    // Any non-zero failure count becomes one warning carrying the number, for
                    // example 3.
                    if(failedCount.longValue() != 0){
                        addWarning(iu.getNumeralString("CaseSubsetExportOperation.Warning.EncounteredErrors", failedCount.longValue()));
                    }

                    // Logs the last stage count the exporter reported, not the size of the search
                    // result.
                    addExecutionLog(iu.getNumeralString("CaseSubsetExportOperation.Log.EffectiveCount", stageCount));
                }
                else {

                    addWarning(iu.getString("CaseSubsetExportOperation.Warning.NoItemsMatchedSearchQuery"));
                    LOGGER.warn("No items matched search query");

                }

                // Reached from both branches, so an empty search still counts as a finished
                // operation.
                trackFinished();
            }
            catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // The thread name carries the localized operation name, which helps identify it in thread
        // dumps and logs.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {

        // The stage fraction is the count over the total, so 50 of 200 items gives 0.25.
        double stagePercentageComplete = 0;

        if(stageTotal > 0){
            stagePercentageComplete = ((double) stageCount / stageTotal);
        }

        double percentageComplete = stagePercentageComplete;

        // The value is capped at 0.9999 until the state is FINISHED, so 100% never shows early.
        // Once started, it is floored at 0.0001, so a run with stageTotal still at 0 reports a
        // non-zero value.
        if(executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, .9999d);
        }
        if(executionState != ExecutionState.NOT_STARTED){
            percentageComplete = Math.max(percentageComplete, .0001d);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;

        // A NaN from the normalized value leaves out the percentage part entirely.
        percentageComplete = getNormalizedPercentageComplete();

        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100d);
        }

        // The separator is added only after a percentage, so the stage text never starts with " /
        // ".
        if(result.length() > 0){
            result += " / ";
        }

        // Before the first item event, stageCount is 0 and the text reads as initializing. After
        // that it shows the exporting stage with the running item count.
        if(stageCount == 0) {
            String exportStage = iu.getString("CaseSubsetExportOperation.Progress.Initializing");
            result += exportStage;
        }
        else {
            String exportStage = iu.getString("CaseSubsetExportOperation.Progress.Exporting");
            result += exportStage;
            result += iu.getNumeralString("CaseSubsetExportOperation.Progress.ItemsProcessed", stageCount);
        }

        return result;
    }

    /**
     * Every event overwrites stageName and stageCount, so they hold the latest reported stage.
     * Only events carrying a failure increase failedCount.
     */
    public void itemProcessed(ItemEventInfo itemEventInfo){

        if (itemEventInfo.getFailure() != null){
            failedCount.incrementAndGet();
        }

        stageName = itemEventInfo.getStage();
        stageCount = itemEventInfo.getStageCount();
    }
}

/*
 * Assigns custom metadata to case items from a CSV or TSV file whose first column names the
 * matching key. startTriggered evaluates the parameters and then runs all the work on a background
 * thread, so the call returns before the work is done. That thread reads the file into
 * indexedLines, reads an optional field-type row, and searches the scope query. It then calls
 * updateItemsCustomMetadataFields in parallel over chunks of the found items. The per-stage
 * counters are shared between the worker threads and the progress methods, which read them while
 * the work runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Defines implementation of how Assign External Custom Metadata Operations work
 */
public class AssignCustomMetadataOperationImplementation extends AssignCustomMetadataOperation
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignCustomMetadataOperation.class);

    //Stage tracking variables
    private transient String stageName;
    /**
     * Plain counter of items that have entered updateItemsCustomMetadataFields; it is shown as the
     * processed count in the printable progress.
     */
    private transient long stageItems;

    /**
     * Items for which no row in the file matched any allowed key; subtracted from the effective
     * count.
     */
    private transient AtomicLong unreferencedItems;
    /**
     * Items where at least one typed field failed to parse; each item counts once, however many of
     * its fields failed.
     */
    private transient AtomicLong invalidTypeItems;
    /**
     * Items taken from the partition iterators; with stageTotalItems as the denominator it drives
     * getPercentageComplete, and it stays null until the assigning stage begins.
     */
    private transient AtomicLong processedItems;
    private transient AtomicLong docIdSkippedItems;
    private transient long stageTotalItems;
    private transient int stageId;
    private transient int stageCount;
    
    /**
     * Rows of the metadata file keyed by their first cell; every row keeps its full array, so
     * index i lines up with header[i].
     */
    private transient Map<String,String[]> indexedLines;
    private transient String[] header;
    /**
     * Per-column types from the optional "type" row; it stays null when the file has no such row,
     * which selects the untyped write paths.
     */
    private transient FieldType[] fieldTypes;
    private transient MatchType matchType;

    /**
     * Starts the operation and returns at once; success, stop and error are reported from the
     * worker thread through trackFinished, trackStopped or executionState.
     */
    @Override
    public void startTriggered() throws Exception
    {
        //Evaluate parameters
        scope = executionContext.evalParameters(scope, this);
        // Parameters are evaluated here on the calling thread, before the worker reads them.
        metadataFile = executionContext.evalParameters(metadataFile, this);
        separator = executionContext.evalParameters(separator, this);

        //Close case tabs
        executionContext.closeAllTabs();

        //Initialize variables
        stageCount = 1;
        // The operation has a single progress stage (stageCount 1), and stageId moves to 1 only
        // after every item has been handled.
        stageId = 0;
        stageItems = 0;

        //Start main worker thread
        startTriggerThread = new Thread(()->{
            try {
                if(appendToPreviousMetadata){
                    //Report Options
                    addExecutionLog(iu.getString("AssignCustomMetadataOperation.Log.MethodAppendToPreviousMetadata"));
                    addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.Separator", separator));
                    addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.MaxFieldLength", maxFieldsLength));
                }else{
                    addExecutionLog(iu.getString("AssignCustomMetadataOperation.Log.MethodOverwritePreviousMetadata"));
                }

                //Read metadata file
                stageName = iu.getString("AssignCustomMetadataOperation.Stage.ReadingMetadataFile");
                LOGGER.info("Read metadata file");
                // Files ending in ".csv" (any case) are read as CSV, and every other name is read
                // as tab-separated.
                List<Object[]> lines;
                if(metadataFile.toLowerCase().endsWith(".csv")){
                    addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.CsvMetadataFileLocation",metadataFile));
                    lines = FileUtils.loadVariableColumnCsv(new File(metadataFile));
                }else{
                    addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.TsvMetadataFileLocation",metadataFile));
                    lines = FileUtils.loadVariableColumnTsv(new File(metadataFile));
                }

                // The first row is the header. Column 0 names the match type and each later column
                // names a custom metadata field.
                header = (String[]) lines.get(0);

                if(header.length < 2){
                    throw new Exception(iu.getString("AssignCustomMetadataOperation.Exception.MetadataFileMustContainTwoColumn"));
                }

                // Matching against the first header cell ignores case, so "GUID", "DocId",
                // "itemname" or "Key" are all accepted, and anything else aborts the run.
                matchType = null;
                if (header[0].equalsIgnoreCase("guid")){
                    matchType = MatchType.GUID;
                }else if(header[0].equalsIgnoreCase("docid")){
                    matchType = MatchType.DOC_ID;
                }else if(header[0].equalsIgnoreCase("itemname")){
                    matchType = MatchType.ITEM_NAME;
                }else if(header[0].equalsIgnoreCase("key")){
                    matchType = MatchType.KEY;
                }if (matchType == null){
                    throw new Exception(iu.getString("AssignCustomMetadataOperation.Exception.FirstColumnMustBeGUID"));
                }

                // Document-number lookup is skipped for engine versions below 7.4.0, so every data
                // row is reported as skipped up front. Every item will then be counted as
                // unreferenced.
                if(header[0].equalsIgnoreCase("docid") && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0){
                    addWarning(iu.getNumeralString("AssignCustomMetadataOperation.Warning.ItemsSkipped", lines.size()-1));
                }

                indexedLines = new HashMap<String, String[]>();
                long lineId = 0;
                // With the header removed, lines holds only data rows and an optional type row,
                // and lineId counts from the first of these.
                lines.remove(0); //Chop the header off
                //Optional row after the header declares the field types
                if(lines.size() > 1){
                    // A type row is recognised only when at least one more row follows it, and
                    // only when its first cell is "type" in any case.
                    String[] typesHeader = (String[]) lines.get(0);
                    if (typesHeader[0].toLowerCase().equals("type")){
                        lines.remove(0);
                        addExecutionLog(iu.getString("AssignDataSetMetadataOperation.Log.AssigningFieldTypes"));
                        fieldTypes = new FieldType[header.length];
                        fieldTypes[0] = FieldType.TYPE;
                        for(int i = 1; i < typesHeader.length; i++){
                            if (typesHeader[i].equalsIgnoreCase("Float")){
                                fieldTypes[i] = FieldType.FLOAT;
                            }else if (typesHeader[i].equalsIgnoreCase("Boolean")){
                                fieldTypes[i] = FieldType.BOOLEAN;
                            }else if (typesHeader[i].equalsIgnoreCase("Date")){
                                fieldTypes[i] = FieldType.DATE;
                            }else if (typesHeader[i].equalsIgnoreCase("Integer")){
                                fieldTypes[i] = FieldType.INTEGER;
                            }else if (typesHeader[i].equalsIgnoreCase("Text")){
                                fieldTypes[i] = FieldType.TEXT;
                            }else{
                                // Unrecognised type names fall back to TEXT, so a misspelt type is
                                // written as a plain string and is not reported as an error.
                                fieldTypes[i] = FieldType.TEXT;
                            }
                        }

                        for(int i = 1; i < header.length; i++){
                            addExecutionLog(iu.getFormattedString("AssignDataSetMetadataOperation.Log.AssigningFieldType", new Object[]{header[i],LocalizableEnumUtils.getLocalizedString(fieldTypes[i])}));
                        }

                        // Typed columns are written directly with the typed put calls, which
                        // bypass the append path, so appending cannot apply when types are given.
                        if (appendToPreviousMetadata){
                            addWarning(iu.getString("AssignCustomMetadataOperation.Warning.CannotAppendWithExplicitFormats"));
                        }
                    }
                }

                //Index each line by its first column
                for(Object[] line : lines)
                {
                    lineId++;
                    // Empty rows, or rows with no first cell, are skipped but still advance
                    // lineId, so the line number in a duplicate error matches the position in the
                    // file.
                    if(line == null || line.length == 0 || line[0] == null)
                    {
                        continue;
                    }

                    String index = ((String)line[0]).trim();
                    // A repeated non-blank key aborts the whole run. For example, two rows keyed
                    // "A1" throw NotUnique naming "A1" and the second row's lineId.
                    if(index.length() > 0 && indexedLines.containsKey(index))
                    {
                        throw new Exception(iu.getFormattedString("AssignCustomMetadataOperation.Exception.NotUnique", new Object[]{line[0], lineId}));
                    }

                    indexedLines.put((String)line[0], (String[]) line);
                }
                LOGGER.info("Read "+lines.size()+" lines");

                //Report metadata file size
                addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.MetadataFileSize", indexedLines.size()));

                //Report fields that will be assigned
                StringBuilder fields = new StringBuilder();
                for(int i = 1; i < header.length; i++){
                    if(fields.length() > 0) fields.append(", ");
                    fields.append(header[i]);
                }
                addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.Fields", fields.toString()));

                //Search for items to update
                addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.ScopeQuery", scope));
                stageName = iu.getString("AssignCustomMetadataOperation.Stage.SearchingForItemsToUpdate");
                LOGGER.info("Searching for items to update: "+scope);
                // The search is unsorted because items are matched by key lookup, so order does
                // not matter.
                Set<Item> itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
                long itemsToUpdateSize = itemsToUpdate.size();
                LOGGER.info("Got "+itemsToUpdateSize+" items");

                //Report number of items found to be updated
                addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.ScopeCount", itemsToUpdateSize));

                //Assign values to found items
                stageName = iu.getString("AssignCustomMetadataOperation.Stage.AssigningFieldValues");
                // The denominator for the progress fraction is set before processedItems is
                // created, so getPercentageComplete never divides a counter by a stale total.
                stageTotalItems = itemsToUpdateSize;
                LOGGER.info("Assigning field values to "+itemsToUpdateSize+" items");
                unreferencedItems = new AtomicLong();
                invalidTypeItems = new AtomicLong();
                processedItems = new AtomicLong();
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(itemsToUpdate,ItemsUtils.getPartitionerChunkSize(1000,this));

                try {
                	// Each partition checks stopRequested before it starts and again before each
                	// item, so a stop takes effect within one item per worker.
                	Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
                		if(stopRequested){throw new WorkflowExecutionStopRequested();}
	                	while (iterator.hasNext()) {
		                    Item itemToUpdate = iterator.next();
		
		                    //If stop requested, start wrapping things up
		                    if(stopRequested) throw new WorkflowExecutionStopRequested();
		
		                    processedItems.incrementAndGet();
		                    updateItemsCustomMetadataFields(itemToUpdate);
	                    }
                    }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                } catch (WorkflowExecutionStopRequested e) {
                    // A stop returns without the summary logs or trackFinished.
                    trackStopped();
                    return;
                } catch (Exception e) {
                    // Any other failure during the parallel loop is only logged, and the run goes
                    // on to report its summary and finish normally.
                    LOGGER.warn("Exception thrown while processing items", e);
                }
                
                long unreferencedItemsCount = unreferencedItems.get();
                if(unreferencedItemsCount > 0)
                {
                    addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.SkippedDueToMissingReferenceInMetadataFile", unreferencedItemsCount));
                }

                long invalidFormatCount = invalidTypeItems.get();
                if(invalidFormatCount > 0)
                {
                    addWarning(iu.getNumeralString("AssignCustomMetadataOperation.Log.SkippedDueToInvalidDataFormat", invalidFormatCount));
                }

                // Effective count example: 100 items found, 10 unreferenced and 5 with bad formats
                // gives 85.
                addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.EffectiveCount", itemsToUpdateSize - unreferencedItemsCount - invalidFormatCount));

                stageId++;

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        //Launch worker thread
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Merges one value into an existing separator-joined field. The old text is split on the
     * separator, blank pieces are dropped, and the new value is added to a TreeSet, which sorts
     * and removes duplicates. The set is then joined back with FormattingUtils.join, capped by
     * maxFieldsLength. For example, with separator ";", an old value "b;a;" plus "a" becomes
     * "a;b".
     */
    private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap, String fieldName, String additionalValue){
        //Break out keys into a set
        Set<String> previousValues = new TreeSet<String>();
        if(itemCustomMetadataMap.containsKey(fieldName)){
            String previousValuesString = (String) itemCustomMetadataMap.get(fieldName);
            // The separator is quoted so it splits on its literal text.
            String[] splits = previousValuesString.split(Pattern.quote(separator));
            for(String split : splits){
                if(split.length() <= 0){ continue; }
                previousValues.add(split);
            }
        }

        previousValues.add(additionalValue);
        String result = FormattingUtils.join(previousValues, separator, maxFieldsLength);

        itemCustomMetadataMap.put(fieldName, result);
    }

    /**
     * Finds the file row for one item and writes every field column to its custom metadata; any
     * exception is logged and the item is otherwise left as it is.
     */
    private void updateItemsCustomMetadataFields(Item itemToUpdate){
        stageItems++;
        try{
            //Determine if this item has metadata to assign for it
            String key = null;
            String[] metadata = null;
            // KEY tries GUID first, then item name, then production document numbers, and stops at
            // the first one found in indexedLines.
            if(matchType.equals(MatchType.GUID) || matchType.equals(MatchType.KEY)) {
                key = itemToUpdate.getGuid();
                if (indexedLines.containsKey(key)) {
                    metadata = indexedLines.get(key);
                }
            }
            if (metadata==null && (matchType.equals(MatchType.ITEM_NAME)||matchType.equals(MatchType.KEY))){
                key = itemToUpdate.getName();
                if (indexedLines.containsKey(key)) {
                    metadata = indexedLines.get(key);
                }
            }
            if (metadata==null && (matchType.equals(MatchType.DOC_ID)||matchType.equals(MatchType.KEY))){
                if (executionContext.nuixVersion.compareTo(new Version("7.4.0")) >= 0) { //Added in 7.4
                    // The first production-set document number present in the file wins; the
                    // remaining production sets are not checked.
                    Set<ProductionSetItem> productionSetItems = itemToUpdate.getProductionSetItems();
                    for (ProductionSetItem productionSetItem : productionSetItems) {
                        key = productionSetItem.getDocumentNumber().toString();
                        if (indexedLines.containsKey(key)) {
                            metadata = indexedLines.get(key);
                            break;
                        }
                    }
                }
            }

            //If we found no metadata to assign to this item, count it
            if(metadata == null)
            {
                unreferencedItems.incrementAndGet();
            }
            else
            {
                //Apply each field
                boolean invalidFieldFormat = false;
                for(int i = 1; i < header.length; i++)
                {
                    String metadataFieldName = header[i];
                    String metadataValue = "";
                    // Rows shorter than the header get an empty string for the missing cells.
                    if(metadata.length > i)
                    {
                        metadataValue = metadata[i];
                    }

                    ItemCustomMetadataMap itemCustomMetadataMap = itemToUpdate.getCustomMetadata();
                    // With types given, an empty or malformed value fails to parse for FLOAT,
                    // INTEGER and DATE. Boolean.parseBoolean never fails and gives false for
                    // anything except "true" in any case.
                    if(fieldTypes != null) {
                        try {
                            switch (fieldTypes[i]){
                                case FLOAT:
                                    itemCustomMetadataMap.putFloat(metadataFieldName, Double.parseDouble(metadataValue));
                                    break;
                                case DATE:
                                    itemCustomMetadataMap.putDate(metadataFieldName, DateTime.parse(metadataValue));
                                    break;
                                case BOOLEAN:
                                    itemCustomMetadataMap.putBoolean(metadataFieldName, Boolean.parseBoolean(metadataValue));
                                    break;
                                case INTEGER:
                                    itemCustomMetadataMap.putInteger(metadataFieldName, Integer.parseInt(metadataValue));
                                    break;
                                default:
                                    itemCustomMetadataMap.put(metadataFieldName, metadataValue);
                                    break;
                            }
                        } catch (Exception e) {
                            // A parse failure skips only this field; the item's other fields are
                            // still written.
                            LOGGER.error("Cannot parse value "+metadataValue+" as "+fieldTypes[i], e);
                            invalidFieldFormat = true;
                        }
                    }
                    else if (appendToPreviousMetadata) {
                        updateItemCustomMetadataMap(itemCustomMetadataMap, metadataFieldName, metadataValue);
                    }
                    else {
                      itemCustomMetadataMap.put(metadataFieldName, metadataValue);
                    }
                }

                if(invalidFieldFormat){
                    invalidTypeItems.incrementAndGet();
                }
            }

        }
        catch(Exception exc)
        {
            LOGGER.error("Cannot update metadata.", exc);
        }
    }

    /**
     * Only raises the flag; the worker loop sees it before its next item and ends through
     * trackStopped.
     */
    @Override
    public void stopTriggered()
    {
        stopRequested = true;
    }

    @Override
    protected double getPercentageComplete() {
        // Progress is (items processed / total + stageId) / stageCount. For example, 250 of 1000
        // items in stage 0 of 1 gives 0.25. A total of 0 gives NaN, which the min and max below
        // pass through unchanged.
        double stageProgress = 0;
        if(processedItems != null){
            stageProgress = ((double)processedItems.get()) / ((double)stageTotalItems);
        }
        double percentageComplete = (stageProgress + (double)stageId)/(double)stageCount;

        // The value stays below 100% until the state is FINISHED and above 0% once started, so a
        // running operation never shows either end.
        if(executionState != ExecutionState.FINISHED){ percentageComplete = Math.min(percentageComplete, 0.9999); }
        if(executionState != ExecutionState.NOT_STARTED){ percentageComplete = Math.max(percentageComplete, 0.0001); }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN fraction is left out of the text, and only the stage name and item count are
        // shown.
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }
        if(stageName != null && stageName.length() > 0){
            if(result.length() > 0){ result += " / "; }
            result += stageName;
        }
        if(stageItems > 0){
            if(result.length() > 0){ result += " / "; }
            result += iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", stageItems);
        }

        return result;
    }

    /**
     * Which item property the file's first column is matched against; KEY tries all three in turn.
     */
    enum MatchType{
        DOC_ID,
        GUID,
        ITEM_NAME,
        KEY
    }

    /**
     * TYPE marks column 0 of the type row; the other values select the typed put call used for
     * each field column.
     */
    enum FieldType{
        TYPE,
        FLOAT,
        BOOLEAN,
        DATE,
        INTEGER,
        TEXT
    }
}

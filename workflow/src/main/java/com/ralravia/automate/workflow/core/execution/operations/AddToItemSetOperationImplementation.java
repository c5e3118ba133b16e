/*
 * Adds the items matched by a scope query to a named Nuix item set as one new, uniquely named
 * batch. If the set is missing it can be created with the chosen deduplication settings.
 * startTriggered evaluates the parameters, runs the search, then finds or creates the set and
 * compares its stored settings with the step options. It then picks one of three routes: Nuix's
 * own deduplication, a custom-field expression grouped per item, or a custom-field expression
 * grouped per family. Each route applies the inclusion strategy and adds the items on a background
 * thread. That thread writes the shared stage and callback fields, which getPercentageComplete and
 * getPrintablePercentageComplete read to report progress. Failures inside the thread are not
 * thrown; they are stored in exception and the execution state is set to ERROR.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicateBy;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.ralravia.automate.workflow.core.nuix.CustomDeduplicationField;
import com.ralravia.automate.workflow.core.nuix.CustomItemExpression;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemEventCallback;
import nuix.ItemSet;
import nuix.ItemSetBatch;

/**
 * Reads the inherited option fields (scope, itemSetName, batchName, inclusionStrategy,
 * deduplication options) and overwrites several of them with evaluated or detected values. All of
 * its own fields are transient state for a single run.
 */
public class AddToItemSetOperationImplementation extends AddToItemSetOperation {
    /**
     * The logger is looked up with the parent class, so messages appear under
     * AddToItemSetOperation's logger name rather than this subclass's.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToItemSetOperation.class);

    // Operation execution variables
    private transient ItemSet itemSet;
    /**
     * Holds the scope search result at first; the worker thread then replaces it with the set
     * produced by the inclusion strategy.
     */
    private transient Set<Item> items;

    /**
     * The deduplication method the item set really uses: read from its settings and refined by the
     * description marker. It decides which add route runs.
     */
    private transient DeduplicationMethod itemSetDeduplicationMethod;

    /**
     * For a newly created set this is the map passed to createItemSet; from Nuix 7.0 on it is
     * replaced by the set's own settings. The custom-field route reads its deduplicateBy entry.
     */
    private transient Map itemSetSettings;

    // Needed for legacy deduplication in pre 7.4 environments
    private transient Set<Item> topLevelItems;
    // Needed for legacy deduplication in pre 7.4 environments
    private transient Set<Item> nonTopLevelItems;

    // Used to track progression through operation
    private transient int stageId;
    /**
     * Overall progress is (stageId + stageProgress) / stageCount, where stageId counts the
     * finished stages of the current route.
     */
    private transient int stageCount;

    // callback listener vars
    private transient long addToItemSetItemsProcessed;
    /**
     * Denominator for the callback fraction; addToItemSetItemsProcessed is the numerator, written
     * by the item set callback.
     */
    private transient long addToItemSetItemsTotal;
    /**
     * Last stage name reported by the add-items callback. Null means no event has arrived yet for
     * the current add, so the in-stage fraction counts as 0.
     */
    private transient String addToItemSetItemsStageName;

    private transient String stageName;
    /**
     * Tells the progress getters whether to add a callback-derived fraction (DEDUPLICATE) or rely
     * on stageId alone (QUERY).
     */
    private transient StageType stageType;
    private transient double stageProgress;

    /**
     * QUERY stages move progress only through stageId; during DEDUPLICATE the callback's stage and
     * count add a fraction of one stage.
     */
    enum StageType {
        QUERY,
        DEDUPLICATE
    }

    // stage == dictionary only
    private transient AtomicLong itemsProcessed = new AtomicLong(0);
    /**
     * Set to the scope size when the dictionary stage starts in the by-family route, alongside
     * resetting itemsProcessed to 0.
     */
    private transient long stageTotalCount;

    /**
     * True for any Nuix version below 7.4.0. For example, 7.2 gives true, which makes the
     * by-family route split items into separate " TL" and " NonTL" batches.
     */
    public boolean usingLegacyWorkaround(){
        return executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0;
    }

    /**
     * Linear scan over the set's batches using an exact, case-sensitive name match;
     * getUniqueBatchName calls it for each candidate name and suffix.
     */
    private Boolean batchExists(String batchName, ItemSet nuixItemSet){
        Collection<ItemSetBatch> batches = nuixItemSet.getBatches();
        for(ItemSetBatch batch : batches){
            if(batch.getName().equals(batchName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the caller's thread only up to choosing an add route; the items are added on a
     * worker thread, so this returns before adding finishes. It throws when the set is missing and
     * createIfNotExists is false, or when no set is available after creation.
     */
    @Override
    public void startTriggered() throws Exception {
        executionContext.closeAllTabs();

        // Do Scope search, its results are held in
        // below variable for future use
        scope = executionContext.evalParameters(scope, this);
        // The scope query is combined with has-exclusion:0 through addAndQuery, so the search
        // leaves out items that carry an exclusion. The result is unsorted.
        items = executionContext.nuixCase.searchUnsorted(
                NuixUtils.addAndQuery(scope,"has-exclusion:0"));

        // The evaluated name replaces the option, so later log lines and warnings show the
        // resolved name.
        itemSetName = executionContext.evalParameters(itemSetName, this);
        itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
        // Captured before any creation, so the "existed before" log line reflects the state on
        // entry.
        boolean itemSetExisted = itemSet != null;

        // Scope size before the inclusion strategy runs; later counts are logged separately once
        // the strategy has been applied.
        long itemsInOriginalScope = items.size();

        addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.ItemSetName",itemSetName));
        addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.ItemSetExistedBefore",itemSetExisted ? iu.getString("General.Yes") : iu.getString("General.No")));
        addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.ScopeQuery",scope));
        addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.ScopeCount", itemsInOriginalScope));

        LOGGER.info("Scope count: " + itemsInOriginalScope);

        // A missing set is an error unless createIfNotExists is set; in that case it is created
        // with the option values.
        if(itemSetExisted == false) {
            LOGGER.info("Itemset '" + itemSetName + "' does not exist");

            if (createIfNotExists == false) {
                throw new Exception(iu.getFormattedString("AddToItemSetOperation.Exception.ItemSetDoesNotExist", itemSetName));
            } else {
                LOGGER.info("Building itemset properties");
                // make properties map
                itemSetSettings = new HashMap<String, String>();

                // set deduplication property
                LOGGER.info("Setting property 'deduplication' to '" + deduplicationMethod.toNuixString() + "'");
                itemSetSettings.put("deduplication", deduplicationMethod.toNuixString());

                // set deduplicateBy property
                LOGGER.info("Setting property 'deduplicateBy' to '" + deduplicateBy.toNuixString() + "'");
                itemSetSettings.put("deduplicateBy", deduplicateBy.toNuixString());

                // create itemset
                LOGGER.info("Creating itemset '" + itemSetName + "'");
                itemSet = executionContext.nuixCase.createItemSet(itemSetName, itemSetSettings);

                // Figure out suffix for custom deduplication methods here
                String scriptedDeduplicationSuffix = "";
                if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID) {
                    scriptedDeduplicationSuffix = "Enter description here...\n[DO NOT MODIFY - Automate Custom Deduplication Method: Message ID]\n";
                } else if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID_MD5) {
                    scriptedDeduplicationSuffix = "Enter description here...\n[DO NOT MODIFY - Automate Custom Deduplication Method: Message ID MD5]\n";
                } else if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID_MD5_CUSTODIAN) {
                    scriptedDeduplicationSuffix = "Enter description here...\n[DO NOT MODIFY - Automate Custom Deduplication Method: Message ID MD5 per Custodian]\n";
                } else if (deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) {
                    scriptedDeduplicationSuffix = "Enter description here...\n[DO NOT MODIFY - Automate Custom Deduplication Method: Mapi Search Key]\n";
                }

                // set description
                try {
                    // If evaluation fails, the error becomes a warning and the unevaluated
                    // description text is used instead.
                    itemSetDescription = executionContext.evalParameters(itemSetDescription, this);
                } catch (ParameterException e) {
                    addWarning(e.getLocalizedMessage());
                }
                // The suffix follows the description directly with no separator; its own leading
                // text and line breaks start the marker section.
                itemSet.setDescription(itemSetDescription + scriptedDeduplicationSuffix);
            }
        } else {
            //----------
            // Conflicting settings of a pre-existing item set
            // (settings can only be read from Nuix 7.0 on)
            //----------
            Version requiredNuixVersion = new Version("7.0.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if(requiredVersionSatisfied >= 0) {
                // This local map shadows the field, so the field stays untouched in this branch
                // until the settings are read again below.
                Map itemSetSettings = itemSet.getSettings();

                //Condition 1
                //  - warn if the existing item set's "Deduplicate By" setting differs from the options
                if(itemSetSettings.get("deduplicateBy").equals(deduplicateBy.toNuixString()) == false){

                    // An unrecognised stored value gives null here, and the warning then shows the
                    // raw stored value instead of the enum.
                    DeduplicateBy conflictingDeduplicateBy = DeduplicateBy.getDeduplicateBy(itemSetSettings.get("deduplicateBy").toString());
                    String warning = "Existing item set conflicting setting took precedence - Deduplicate items: ";

                    if(conflictingDeduplicateBy == null){
                        warning += itemSetSettings.get("deduplicateBy");
                    } else {
                        warning += conflictingDeduplicateBy;
                    }

                    addWarning(warning);
                }

                //Condition 2
                //  - warn if the existing item set's deduplication method differs from the options
                String nuixDeduplicationMethod = itemSetSettings.get("deduplication").toString().toLowerCase();

                // Compare against both the Nuix name and the enum name
                if (!nuixDeduplicationMethod.equals(deduplicationMethod.toNuixString().toLowerCase())
                        && !nuixDeduplicationMethod.equals(deduplicationMethod.name().toLowerCase())) {
                    // Reached only when the stored value, lowercased, matches neither the option's
                    // Nuix string nor its enum name, so both spellings count as agreement.
                    DeduplicationMethod conflictingDeduplicationMethod = DeduplicationMethod.getDeduplicationMethod(itemSetSettings.get("deduplication").toString());

                    String userPrintableConflictingMethod;
                    // If the stored method maps to no enum value, the warning shows the raw stored
                    // text.
                    if (conflictingDeduplicationMethod == null) {
                        userPrintableConflictingMethod = String.valueOf(itemSetSettings.get("deduplication"));
                    } else {
                        userPrintableConflictingMethod = String.valueOf(conflictingDeduplicationMethod);
                    }
                    addWarning(iu.getFormattedString("AddToItemSetOperation.Warning.ConflictingSetting",userPrintableConflictingMethod));
                }
            }
        }

        // Double check that the item set is available
        if(itemSet != null){
            LOGGER.info("Itemset '" + itemSetName + "' found");

            //Nuix 7.0 added the ability to view the item set's current settings
            Version requiredNuixVersion = new Version("7.0.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if(requiredVersionSatisfied >= 0) {
                // From 7.0 on the field is replaced by the set's real settings, for new sets too,
                // so the values the set holds win over the options.
                itemSetSettings = itemSet.getSettings();

                // Each property is logged; if reading or formatting a value throws, that property
                // is logged as having an unknown value.
                for(Object itemSetSettingKey : itemSetSettings.keySet()) {
                    try{
                        LOGGER.info("ItemSet property '" + itemSetSettingKey + "' has value '" + itemSetSettings.get(itemSetSettingKey) + "'");
                    } catch (Exception e){
                        LOGGER.info("ItemSet property '" + itemSetSettingKey + "' has unknown value");
                    }
                }
            }

            // get itemset deduplication settings
            if(itemSetSettings != null){
                // Maps the stored deduplication string back to an enum value, which may be refined
                // next from the description.
                itemSetDeduplicationMethod = DeduplicationMethod.getDeduplicationMethod(itemSetSettings.get("deduplication").toString());

                // Detect custom scripted deduplication method from the description
                if(itemSetDeduplicationMethod == DeduplicationMethod.MESSAGE_ID_MD5){
                    if(itemSet.getDescription().contains("Custom Deduplication Method: Mapi Search Key")) {
                        itemSetDeduplicationMethod = DeduplicationMethod.MAPI_SEARCH_KEY;
                        LOGGER.info("Detected custom scripted deduplication method: "+itemSetDeduplicationMethod);
                    }
                    else if(itemSet.getDescription().contains("Custom Deduplication Method: Message ID MD5 per Custodian")) {
                        itemSetDeduplicationMethod = DeduplicationMethod.MESSAGE_ID_MD5_CUSTODIAN;
                        LOGGER.info("Detected custom scripted deduplication method: "+itemSetDeduplicationMethod);
                    }
                    else if(itemSet.getDescription().contains("Custom Deduplication Method: Message ID MD5")) {
                        itemSetDeduplicationMethod = DeduplicationMethod.MESSAGE_ID_MD5;
                        LOGGER.info("Detected custom scripted deduplication method: "+itemSetDeduplicationMethod);
                    }
                    else if(itemSet.getDescription().contains("Custom Deduplication Method: Message ID")) {
                        itemSetDeduplicationMethod = DeduplicationMethod.MESSAGE_ID;
                        LOGGER.info("Detected custom scripted deduplication method: "+itemSetDeduplicationMethod);
                    }
                    else{
                        LOGGER.warn("Cannot detect custom scripted deduplication method, defaulting to: "+itemSetDeduplicationMethod);
                    }
                }

                // add warning if options contain conflict
                if(itemSetDeduplicationMethod != deduplicationMethod){
                    addWarning(iu.getFormattedString("AddToItemSetOperation.Warning.ConflictingSetting",itemSetDeduplicationMethod));
                    // overwrite step options for custom deduplication
                    deduplicationMethod = itemSetDeduplicationMethod;
                }
            }

            addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.InclusionStrategy",inclusionStrategy));

            // A non-null custom field selects the expression-based route; null falls back to
            // Nuix's built-in deduplication of the set.
            CustomDeduplicationField customDeduplicationField = CustomDeduplicationField.getFromDeduplicationMethod(itemSetDeduplicationMethod);
            if(customDeduplicationField != null) {
                LOGGER.info("Custom "+customDeduplicationField+" Deduplication");
                addToItemSetWithCustomFieldDeduplication(customDeduplicationField);
            } else {
                addToItemSetWithNuixDeduplication();
            }
        } else {
            throw new Exception(iu.getFormattedString("AddToItemSetOperation.Exception.ItemSetCreationFailed", itemSetName));
        }
    }

    /**
     * Two stages: the inclusion strategy, then deduplication. For TOP_LEVEL_ITEMS with the
     * callback in "item_set_assigning" at 300 of 1000, progress is (1 + 0.5 + 0.15) / 2 = 0.825.
     */
    private void addToItemSetWithNuixDeduplication() throws IOException {
        stageCount = 2;
        stageId = 0;

        // standard stage
        stageType = StageType.QUERY;
        stageProgress = 0;

        // The work runs on its own thread so progress can be polled meanwhile. Every exception is
        // caught and stored, and ERROR is set instead of the exception propagating.
        new Thread(() -> {
            try {
                LOGGER.info("Applying inclusion strategy " + inclusionStrategy.toString());
                // SELECTED_ITEMS keeps the scope and drops the strategy stage, leaving stageCount
                // 1 with stageId 0. The other listed strategies replace items and count one
                // finished stage. Any value not listed leaves items and the counters unchanged.
                switch (inclusionStrategy) {
                    case SELECTED_ITEMS:
                        stageCount--;
                        break;
                    case SELECTED_ITEMS_AND_DESCENDANTS:
                        stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
                        items = ItemsUtils.findItemsAndMaterialDescendants(items);
                        LOGGER.info("Scope items and descendants :" + items.size());
                        stageId++;
                        break;
                    case TOP_LEVEL_ITEMS:
                        stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
                        items = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
                        LOGGER.info("Scope top-level items: " + items.size());
                        stageId++;
                        break;
                    case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
                        stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
                        items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
                        LOGGER.info("Scope top-level items and descendants: " + items.size());
                        stageId++;
                        break;
                }
                // Logs the item count after the strategy, which can differ from the scope count
                // logged earlier.
                addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount",items.size()));

                // set up for deduplicate stage
                // note: this stage is based off callback, not on operation
                addToItemSetItemsTotal = items.size();
                addToItemSetItemsProcessed = 0;

                stageType = StageType.DEDUPLICATE;
                stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");

                addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems",deduplicateBy));
                addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod",deduplicationMethod));

                // prep items for adding to item set
                Map itemSetBatchSettings = new Hashtable<>();

                // Ensure supplied batch name is usable
                try {
                    // If no usable name can be produced, the state becomes ERROR and the thread
                    // returns without adding anything or calling trackFinished.
                    getUniqueBatchName();
                }catch (ParameterException e) {
                    //Unable to get valid batch name
                    LOGGER.error("Cannot get valid batch name", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                // By now batchName holds the resolved, unique name chosen against the set's
                // existing batches.
                itemSetBatchSettings.put("batch", batchName);
                // Runs on the thread that performs the add and only records the latest stage name
                // and count; the progress getters read these values from another thread.
                ItemEventCallback callback = (itemEventInfo) -> {
                    addToItemSetItemsStageName = itemEventInfo.getStage();
                    addToItemSetItemsProcessed = itemEventInfo.getStageCount();
                };

                //add callback handler to settings
                itemSetBatchSettings.put("progress", callback);

                // add items to set
                LOGGER.info("Adding " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
                // Goes through addItemsToItemSet so an empty scope still produces a batch.
                addItemsToItemSet(items, itemSetBatchSettings);

                // log deduplication action outputs
                if (deduplicationMethod != DeduplicationMethod.NONE){
                    // Counts use the item-set-batch query "set;originals;batch". For a set
                    // "Review" and batch "B 2" the query is item-set-batch:"Review;originals;B 2".
                    long countOriginals = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";originals;"+batchName+"\"");
                    addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount",countOriginals));
                    long countDuplicates = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";duplicates;"+batchName+"\"");
                    addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount",countDuplicates));
                }

                //finish off last stage
                trackFinished();
            } catch (Exception e) {
                // Some unknown exception occurred
                LOGGER.error("Operation unchecked exception");
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        }).start();
    }

    /**
     * The split follows the set's stored deduplicateBy, not the option. INDIVIDUAL goes per item;
     * any other value, including one that does not map to an enum, goes per family.
     */
    private void addToItemSetWithCustomFieldDeduplication(CustomDeduplicationField customDeduplicationField) throws IOException {
        DeduplicateBy itemSetDeduplicateBy = DeduplicateBy.getDeduplicateBy(itemSetSettings.get("deduplicateBy").toString());
        if(itemSetDeduplicateBy == DeduplicateBy.INDIVIDUAL){
            LOGGER.info("Custom Deduplication by Individual");
            addToItemSetWithCustomDeduplicationByIndividual(customDeduplicationField);
        } else {
            LOGGER.info("Custom Deduplication by Family");
            addToItemSetWithCustomDeduplicationByFamily(customDeduplicationField);
        }
    }

    /**
     * Three stages with SELECTED_ITEMS dropping one, but stageId advances only once, after the
     * strategy. For TOP_LEVEL_ITEMS halfway through "item_set_deduplicating", progress is (1 +
     * 0.25) / 3 ≈ 0.417.
     */
    private void addToItemSetWithCustomDeduplicationByIndividual(CustomDeduplicationField customDeduplicationField) throws IOException {
        // THREAD : setup scoped items and settings
        stageCount = 3;
        stageId = 0;

        // standard stage
        stageType = StageType.QUERY;
        stageProgress = 0;

        // run the following stages in a separate thread so progress can be reported
        new Thread(() -> {
            try {
                // close tabs
                executionContext.closeAllTabs();

                LOGGER.info("Applying inclusion strategy " + inclusionStrategy.toString());
                // Same strategy handling as the built-in route; SELECTED_ITEMS removes the
                // strategy stage from stageCount.
                switch (inclusionStrategy) {
                    case SELECTED_ITEMS:
                        stageCount--;
                        break;
                    case SELECTED_ITEMS_AND_DESCENDANTS:
                        stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
                        items = ItemsUtils.findItemsAndMaterialDescendants(items);
                        LOGGER.info("Scope items and descendants :" + items.size());
                        stageId++;
                        break;
                    case TOP_LEVEL_ITEMS:
                        stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
                        items = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
                        LOGGER.info("Scope top-level items: " + items.size());
                        stageId++;
                        break;
                    case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
                        stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
                        items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
                        LOGGER.info("Scope top-level items and descendants: " + items.size());
                        stageId++;
                        break;
                }
                addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount",items.size()));

                // prep items for adding to item set
                Map itemSetBatchSettings = new Hashtable<>();

                // Ensure supplied batch name is usable
                try {
                    // A failure to get a unique name ends the thread with ERROR before any item is
                    // added.
                    getUniqueBatchName();
                }catch (ParameterException e) {
                    //Unable to get valid batch name
                    LOGGER.error("Cannot get valid batch name", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }
                itemSetBatchSettings.put("batch", batchName);

                ItemEventCallback callback = (itemEventInfo) -> {
                    addToItemSetItemsStageName = itemEventInfo.getStage();
                    addToItemSetItemsProcessed = itemEventInfo.getStageCount();
                };

                //add callback handler to settings
                itemSetBatchSettings.put("progress", callback);

                // The custom expression supplies the deduplication key from the chosen field,
                // grouped per item, matching the route chosen from the item set's setting.
                CustomItemExpression customItemExpression = new CustomItemExpression(DeduplicateBy.INDIVIDUAL, customDeduplicationField);
                // The expression sits in the same batch settings map as the batch name and the
                // progress callback, under the "expression" key.
                itemSetBatchSettings.put("expression", customItemExpression);

                // allow progress listener to handle this stage
                addToItemSetItemsTotal = items.size();
                addToItemSetItemsProcessed = 0;
                stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
                stageType = StageType.DEDUPLICATE;

                addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems",deduplicateBy));
                addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod",deduplicationMethod));

                // add items to set
                LOGGER.info("Adding " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");

                // Added directly, so unlike the built-in route an empty scope is not padded with
                // the root item.
                itemSet.addItems(items, itemSetBatchSettings);

                // log deduplication action outputs
                if (deduplicationMethod != DeduplicationMethod.NONE){
                    // Same originals and duplicates counting as the built-in route, against the
                    // single batch name.
                    long countOriginals = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";originals;"+batchName+"\"");
                    addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount",countOriginals));
                    long countDuplicates = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";duplicates;"+batchName+"\"");
                    addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount",countDuplicates));
                }

                //finish off last stage
                trackFinished();
            } catch (Exception e) {
                // Some unknown exception occurred
                LOGGER.error("Operation unchecked exception");
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        }).start();
    }

    /**
     * Per-family route. Its switch has no SELECTED_ITEMS case, so the scope is kept unchanged for
     * that strategy. The stage counters are set only after the search block.
     */
    private void addToItemSetWithCustomDeduplicationByFamily(CustomDeduplicationField customDeduplicationField) throws IOException {
        // THREAD : setup scoped items and settings
        new Thread(() -> {
            try {
                // close tabs
                executionContext.closeAllTabs();

                switch (inclusionStrategy) {
                    case SELECTED_ITEMS_AND_DESCENDANTS:
                        items = ItemsUtils.findItemsAndMaterialDescendants(items);
                        break;
                    case TOP_LEVEL_ITEMS:
                        items = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
                        break;
                    case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
                        items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
                        break;
                }

                // legacy workaround: split the items into top-level and non top-level items
                if(usingLegacyWorkaround()) {
                    nonTopLevelItems = new HashSet<>();

                    topLevelItems = executionContext.nuixUtilities.getItemUtility().intersection(items,
                            executionContext.nuixCase.searchUnsorted("flag:top_level"));

                    // purely info
                    LOGGER.info("Scope TL items: "+topLevelItems.size());

                    nonTopLevelItems = executionContext.nuixUtilities.getItemUtility().difference(items, topLevelItems);

                    // purely info
                    LOGGER.info("Scope nonTL items: "+nonTopLevelItems.size());
                } else {
                    LOGGER.info("Scope items: "+items.size());
                }
            } catch (IOException e) {
                LOGGER.error("Error while searching for items", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }

            try {
                // Four stages; stageId advances once after the first add and once after the
                // optional NonTL add.
                stageCount = 4;
                stageId = 0;

                // standard stage
                stageType = StageType.QUERY;
                stageProgress = 0;

                addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount",items.size()));

                // The stage name is shown as "building dictionary" while the batch name and
                // settings are prepared.
                LOGGER.info("Building dictionary");
                stageName = iu.getString("AddToItemSetOperation.Stage.BuildingDictionary");
                itemsProcessed.set(0);
                stageTotalCount = items.size();

                // prep items for adding to item set
                Map itemSetBatchSettings = new Hashtable<>();

                // Ensure supplied batch name is usable
                try {
                    // In legacy mode both suffixed names must be free; the plain name itself is
                    // not checked. If "B TL" exists, the result is "B 2", used as "B 2 TL" and "B
                    // 2 NonTL".
                    if(usingLegacyWorkaround()) {
                        getUniqueBatchName(new String[]{" TL", " NonTL"});
                    } else {
                        getUniqueBatchName();
                    }
                }catch (ParameterException e) {
                    //Unable to get valid batch name
                    LOGGER.error("Cannot get valid batch name", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                ItemEventCallback callback = (itemEventInfo) -> {
                    addToItemSetItemsStageName = itemEventInfo.getStage();
                    addToItemSetItemsProcessed = itemEventInfo.getStageCount();
                };

                //add callback handler to settings
                itemSetBatchSettings.put("progress", callback);

                // FAMILY grouping is passed to the expression regardless of the route's inputs,
                // matching the stored setting that chose this route.
                CustomItemExpression customItemExpression = new CustomItemExpression(DeduplicateBy.FAMILY, customDeduplicationField);
                itemSetBatchSettings.put("expression", customItemExpression);

                // The first add uses the " TL" batch with the top-level items in legacy mode, or
                // the plain batch with all items otherwise.
                if(usingLegacyWorkaround()) {
                    itemSetBatchSettings.put("batch", batchName+" TL");

                    LOGGER.info("Adding topLevelItems "+ FormattingUtils.itemsCountToDisplay(topLevelItems.size())+" to itemSet");

                    // first non empty stage requires total set
                    addToItemSetItemsTotal = topLevelItems.size();
                } else {
                    itemSetBatchSettings.put("batch", batchName);

                    LOGGER.info("Adding items "+ FormattingUtils.itemsCountToDisplay(items.size())+" to itemSet");

                    // first non empty stage requires total set
                    addToItemSetItemsTotal = items.size();
                }
                addToItemSetItemsProcessed = 0;

                stageType = StageType.DEDUPLICATE;
                stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");

                addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems",deduplicateBy));
                addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod",deduplicationMethod));

                if(usingLegacyWorkaround()) {
                    itemSet.addItems(topLevelItems, itemSetBatchSettings);
                    LOGGER.info("Finished adding topLevelItems "+ FormattingUtils.itemsCountToDisplay(topLevelItems.size())+" to itemSet");
                } else {
                    itemSet.addItems(items, itemSetBatchSettings);
                    LOGGER.info("Finished adding items "+ FormattingUtils.itemsCountToDisplay(items.size())+" to itemSet");

                }
                // After the first add, the stage is counted as finished and the callback stage
                // name is cleared. Progress for the next stage then reads 0 until a new event
                // arrives.
                stageId++;

                addToItemSetItemsStageName = null;

                // legacy workaround: add non top-level items in a separate batch
                if(usingLegacyWorkaround() && nonTopLevelItems != null) {
                    // first non empty stage requires total set
                    addToItemSetItemsTotal = nonTopLevelItems.size();
                    addToItemSetItemsProcessed = 0;

                    stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
                    stageType = StageType.DEDUPLICATE;

                    itemSetBatchSettings.put("batch", batchName+" NonTL");

                    LOGGER.info("Adding nonTopLevelItems "+ FormattingUtils.itemsCountToDisplay(nonTopLevelItems.size())+" to itemSet");
                    itemSet.addItems(nonTopLevelItems, itemSetBatchSettings);
                    LOGGER.info("Finished nonTopLevelItems "+ FormattingUtils.itemsCountToDisplay(nonTopLevelItems.size())+" to itemSet");
                }
                // Advanced whether or not the NonTL add ran, so both routes end with stageId 2 of
                // 4 before trackFinished.
                stageId++;

                // log deduplication action outputs
                if (deduplicationMethod != DeduplicationMethod.NONE){
                    String lastItemSetOriginalsBatch = itemSet.getName()+";originals;"+batchName;
                    String lastItemSetDuplicatesBatch = itemSet.getName()+";duplicates;"+batchName;

                    // In legacy mode the counts OR together the plain, " TL" and " NonTL" batch
                    // names. Items split across both suffixed batches are therefore counted once
                    // each.
                    if(usingLegacyWorkaround()) {
                        long countOriginals = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetOriginalsBatch+"\" OR \""+lastItemSetOriginalsBatch+" TL\" OR \""+lastItemSetOriginalsBatch+" NonTL\")");
                        addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount",countOriginals));
                        long countDuplicates = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetDuplicatesBatch+"\" OR \""+lastItemSetDuplicatesBatch+" TL\" OR \""+lastItemSetDuplicatesBatch+" NonTL\")");
                        addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount",countDuplicates));
                    } else {
                        long countOriginals = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetOriginalsBatch+"\")");
                        addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount",countOriginals));
                        long countDuplicates = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetDuplicatesBatch+"\")");
                        addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount",countDuplicates));
                    }
                }

                //finish off last stage
                trackFinished();
            } catch (Exception e) {
                // Some unknown exception occurred
                LOGGER.error("Operation unchecked exception");
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        }).start();
    }

    private void addItemsToItemSet(Set<Item> items, Map itemSetBatchSettings) throws IOException {
        if(items.size() == 0){
            // Empty scope: add the root item as a dummy so the batch is created
            Set<Item> dummyItems = new HashSet<>();
            addExecutionLog(iu.getString("AddToItemSetOperation.Log.RootItemAddedAsDummy"));

            // get the first root item of the case
            Item rootItem = executionContext.nuixCase.getRootItems().get(0);
            dummyItems.add(rootItem);

            // check every batch for the root item
            boolean itemSetContainsRootItem = itemSet.getBatches().stream().anyMatch(batch -> {
                Collection<Item> batchItems = itemSet.getItems(batch.getName());
                return batchItems.contains(rootItem);
            });

            itemSet.addItems(dummyItems, itemSetBatchSettings);

            // remove the dummy item again if it was not in the item set before
            if(!itemSetContainsRootItem) {
                Map<String, Object> options = new HashMap<>();
                // removeDuplicates is set to false so the removal affects only the dummy item
                // itself.
                options.put("removeDuplicates", false);
                itemSet.removeItems(dummyItems, options);
            }
        } else {
            itemSet.addItems(items, itemSetBatchSettings);
        }
    }

    /**
     * Finds a batch name for which every suffixed variant is free in the set. The result is
     * written to batchName, so callers read the field afterwards.
     */
    private void getUniqueBatchName(String[] suffixes) throws ParameterException {
        //Figure out unique evidence batch name
        if(batchName.length() == 0){
            batchName = "{date_time_local}";
        }
        batchName = executionContext.evalParameters(batchName,this);
        // The evaluated base is kept so retries replace the counter rather than stacking it: "B
        // 2", "B 3", never "B 2 3".
        String batchNamePrefix = batchName;

        boolean batchNameUnique = true;
        for(String suffix : suffixes){
            batchNameUnique = batchNameUnique && !batchExists(batchName+suffix, itemSet);
        }

        // The counter starts at 1 and is incremented before use, so the first retry is the base
        // plus " 2".
        int evidenceNameCounter = 1;
        while(!batchNameUnique){
            LOGGER.warn("Batch name '"+batchName+"' is not unique in item set '"+itemSetName+"'");
            evidenceNameCounter += 1;
            batchName = batchNamePrefix+" "+evidenceNameCounter;
            batchNameUnique = true;
            for(String suffix : suffixes){
                batchNameUnique = batchNameUnique && !batchExists(batchName+suffix, itemSet);
            }
        }
    }

    /**
     * A single empty suffix means only the plain name is checked against the set's batches.
     */
    private void getUniqueBatchName() throws ParameterException {
        getUniqueBatchName(new String[]{""});
    }

    /**
     * Builds text such as "82.50% / stage / N items processed", leaving out any empty part and the
     * separator before it.
     */
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        long stageItems = 0;
        if (stageType == StageType.DEDUPLICATE){
            // During deduplication the callback's stage name, once present, replaces stageName in
            // formatted form.
            if (addToItemSetItemsStageName != null){
                stageName = FormattingUtils.stageToString(addToItemSetItemsStageName);
            }
            stageItems = addToItemSetItemsProcessed;
        }

        // A NaN result is dropped, and only the stage name and item count are shown.
        double percentageComplete = this.getNormalizedPercentageComplete();
        //Make double check that percent complete is actually a number before displaying it
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if(stageName != null && stageName.length() > 0){
            if(result.length() > 0){
                result += " / ";
            }
            result += stageName;
        }

        // The processed count appears only in the DEDUPLICATE stage and only once it is above 0.
        if (stageItems > 0){
            if(result.length() > 0){
                result += " / ";
            }
            result += iu.getNumeralString("AddToItemSetOperation.Progress.ItemsProcessed",stageItems);
        }

        return result;
    }

    /**
     * Maps the callback into one stage fraction: deduplicating covers 0–0.5 and assigning covers
     * 0.5–1. For example, 400 of 1000 while assigning gives 0.5 + 0.4 / 2 = 0.7.
     */
    private double getAddToItemSetProgress(){
        if(addToItemSetItemsStageName == null){
            return 0;
        }
        double percentage = 0;
        double stagePercentage = ((double)addToItemSetItemsProcessed) / ((double)addToItemSetItemsTotal);
        // the add-items callback reports two stages, each counted as half
        switch (addToItemSetItemsStageName) {
            case "item_set_deduplicating":
                percentage = (stagePercentage / 2.0);
                break;
            case "item_set_assigning":
                percentage = 0.5 + (stagePercentage / 2.0);
                break;
        }

        return percentage;
    }

    /**
     * Combines the finished stages with the current stage's fraction. For example, stageId 2,
     * fraction 0.5 and stageCount 4 give 2.5 / 4 = 0.625.
     */
    @Override
    protected double getPercentageComplete() {
        // progress within the current stage
        stageProgress = 0;
        // handle DEDUPLICATE stage
        if(stageType == StageType.DEDUPLICATE){
            stageProgress = getAddToItemSetProgress();
        }

        double percentageComplete = (stageProgress + stageId) / (double) stageCount;

        // limit practical percent complete to 99.99%
        // until the state has transitioned to finished
        if(executionState != ExecutionState.FINISHED){
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        // make initial start noticeable
        if(executionState != ExecutionState.NOT_STARTED){
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }
}

/*
 * Adds the items found by a scope query to a Nuix production set and sets up document numbering
 * for that set. startTriggered evaluates the scope and name, then starts a worker thread that
 * applies prompted numbering overrides and finds, replaces or creates the target set. The worker
 * then searches and optionally sorts the items, picks one numbering scheme and calls addItems. For
 * family and filename numbering it builds the IDs itself, writes them to the "Item Number" custom
 * field in parallel and tells the set to import them; continued numbering reads the next number of
 * an earlier matching set through findHighestNumberProductionSet and the getCorrectNext helpers.
 * The worker shares progress state (stageId, stageCount, stage name, countItemsProcessed) with the
 * two percentage methods, and stopTriggered sets the stopRequested flag that its loops poll.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortDirection;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortOrder;
import com.ralravia.automate.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.ralravia.automate.workflow.core.utils.general.StringCleaner;
import com.ralravia.automate.workflow.core.utils.nuix.ComparableMetadataFieldItem;
import com.ralravia.automate.workflow.core.utils.nuix.CustomFieldsItemExpression;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.DocumentNumber;
import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ItemEventCallback;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;

import org.apache.commons.lang3.NotImplementedException;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Collects selected case items to Production Set
 *
 * <p> Enhances the Add to Production Set function of the NUIX engine by providing the ability to
 * specify a starting Document ID number, and pad it to a predefined length.
 */
public class AddToProductionSetOperationImplementation extends AddToProductionSetOperation {

    //Fully resolved Prefix for the Document ID, with parameter values and issues corrected
    public transient String effectiveDocumentIdPrefix;

    /**
     * First document ID written to the execution log. The folder/page schemes set it to a
     * formatted sample and family numbering sets it to the first ID it generates; if it is still
     * null at the end, the set's own first document number is logged instead.
     */
    private transient String effectiveFistDocumentId;
    /**
     * Last ID generated by family numbering, logged only when non-null, so the other schemes
     * report no last ID.
     */
    private transient String effectiveLastDocumentId;
    /**
     * Target set: found by the requested name, swapped by getNextProductionSet when that set is
     * frozen, or created by this run when none exists under the effective name.
     */
    private transient ProductionSet productionSet;
    /**
     * True when a set with the requested name existed before this run. Together with
     * productionSetFrozen it decides whether a set may have to be created.
     */
    private transient boolean productionSetExisted;
    /**
     * Set only when the requested set exists and is frozen; this sends the run to
     * getNextProductionSet and into the create-or-fail branch.
     */
    private transient boolean productionSetFrozen;
    /**
     * Name actually used for the target set. It equals productionSetName unless
     * getNextProductionSet stepped to another numbered name.
     */
    private transient String effectiveProductionSetName;
    /**
     * Stage label shown in the progress text. The worker writes it and so does the addItems
     * progress callback with the engine's own stage names, which getPercentageComplete matches in
     * its switch.
     */
    private transient String addToProductionSetItemsStageName;
    /**
     * Items processed in the current stage. Each stage start replaces it with a new counter
     * instead of resetting it; it is atomic because the parallel metadata pass increments it from
     * several threads.
     */
    private transient AtomicLong countItemsProcessed = new AtomicLong(0);
    /**
     * Size of the scope search result and the denominator of the per-stage fraction; while it is
     * zero the stage fraction stays zero.
     */
    private transient long countTotalItems;
    /**
     * Starts at 3, gains one for POSITION or CUSTOM sorting and loses two for the plain
     * document-ID scheme; getPercentageComplete adds one or two more depending on familyNumbering.
     */
    private transient int stageCount; //number of progress stages
    /**
     * Index of the current progress stage. Sorting, the add stage, and the metadata and numbering
     * stages of family/filename mode each increment it, and it offsets the overall percentage.
     */
    private transient int stageId;

    private transient boolean promptedForNumberingAtExecution;
    private transient String lastStageName;
    private transient long lastAddToProductionSetItemsProcessed;
    /**
     * Names of scripted Ruby fields in the sorting metadata profile. The TreeSet keeps them sorted
     * for the warning, and they are passed to each ComparableMetadataFieldItem during a
     * METADATA_PROFILE sort.
     */
    private transient Set<String> rubyFieldNames;
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToProductionSetOperation.class);


    @Override
    public void startTriggered() throws Exception {
        // Scope and name are evaluated on the calling thread, so a ParameterException here
        // propagates out of startTriggered before any worker thread exists.
        scope = executionContext.evalParameters(scope, this);
        productionSetName = executionContext.evalParameters(productionSetName, this);

        // Protect against unpredictable problems in parameter evaluation
        try {
            // A failure here only adds a warning, and the description keeps its unevaluated text
            // for use when a new set is created.
            productionSetDescription = executionContext.evalParameters(productionSetDescription, this);
        } catch (ParameterException e) {
            addWarning(e.getLocalizedMessage());
        }

        //Create new thread and do all the work there, so we avoid blocking the UI
        startTriggerThread = new Thread(() -> {
            try {
                //If the user specified a custom production set start number, use it to update next document id
                try {
                    // Each prompted override follows the same pattern: evaluate a placeholder and
                    // parse it as an int. If evaluation throws or the text is not an integer, for
                    // example an unresolved placeholder, the empty catch keeps the value
                    // configured on the operation.
                    String startAtParameterValue = executionContext.evalParameters("{docid_start_numbering_at}", this);
                    startNumberingAt = Integer.parseInt(startAtParameterValue);
                } catch (Exception e) {

                }
                // Publishes the start number actually used, whether prompted or configured, as a
                // built-in parameter for later operations.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_docid_start_numbering_at}", String.valueOf(startNumberingAt))));

                //If we got a prompted value for the DocID digits, we use it, otherwise we use what was configured in the op
                try {
                    // Zero-pad width of the numeric part in the document-ID, prefix+page and
                    // family schemes; for example, 6 gives numbers such as 000042.
                    String digitsParameterValue = executionContext.evalParameters("{docid_digits}", this);
                    documentIdDigits = Integer.parseInt(digitsParameterValue);
                } catch (Exception e) {

                }

                try {
                    // Zero-pad width of the child counter after familySeparator in family
                    // numbering; for example, 3 gives .001.
                    String familyDigitsParameterValue = executionContext.evalParameters("{docid_family_digits}", this);
                    familyDigits = Integer.parseInt(familyDigitsParameterValue);
                } catch (Exception e) {
                }

                //If the user specified custom production set box
                try {
                    // Box number used when no earlier set supplies one; the value in effect is
                    // published just below.
                    String boxStartingAtParameterValue = executionContext.evalParameters("{box_start_at}", this);
                    documentIdBoxStart = Integer.parseInt(boxStartingAtParameterValue);
                } catch (Exception e) {
                }

                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_box_start_at}", String.valueOf(documentIdBoxStart))));

                try {
                    // Box cycle bounds become the box "from"/"to" options, and cycle-to also sets
                    // the box pad width and the overflow limit in
                    // getCorrectNextDocumentNumberBoxFolderPage.
                    String boxCycleFromParameterValue = executionContext.evalParameters("{box_cycle_from}", this);
                    documentIdBoxCycleFrom = Integer.parseInt(boxCycleFromParameterValue);
                } catch (Exception e) {

                }

                try {
                    // Upper box bound; a next box above it is only logged as overflow, never
                    // wrapped.
                    String boxCycleToParameterValue = executionContext.evalParameters("{box_cycle_to}", this);
                    documentIdBoxCycleTo = Integer.parseInt(boxCycleToParameterValue);
                } catch (Exception e) {

                }

                //If the user specified custom production set folder
                try {
                    // Folder number used when no earlier set supplies one, and the value a folder
                    // resets to after it passes folder cycle-to.
                    String folderStartingAtParameterValue = executionContext.evalParameters("{folder_start_at}", this);
                    documentIdFolderStart = Integer.parseInt(folderStartingAtParameterValue);
                } catch (Exception e) {

                }
                // Publishes the folder start in effect after any prompted override.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_folder_start_at}", String.valueOf(documentIdFolderStart))));

                try {
                    // Lower bound of the folder range passed as the folder "from" option.
                    String folderCycleFromParameterValue = executionContext.evalParameters("{folder_cycle_from}", this);
                    documentIdFolderCycleFrom = Integer.parseInt(folderCycleFromParameterValue);
                } catch (Exception e) {

                }

                try {
                    // Upper folder bound: it sets the folder pad width (digits of the bound) and
                    // the point at which the folder rolls over to folderStart and the box
                    // advances.
                    String folderCycleToParameterValue = executionContext.evalParameters("{folder_cycle_to}", this);
                    documentIdFolderCycleTo = Integer.parseInt(folderCycleToParameterValue);
                } catch (Exception e) {

                }

                try {
                    // Page number used when no earlier set supplies one, and the value a page
                    // resets to after it passes page cycle-to.
                    String pageStartingAtParameterValue = executionContext.evalParameters("{page_start_at}", this);
                    documentIdPageStart = Integer.parseInt(pageStartingAtParameterValue);
                } catch (Exception e) {

                }

                // Publishes the page start in effect after any prompted override.
                executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_page_start_at}", String.valueOf(documentIdPageStart))));

                try {
                    // Lower bound of the page range passed as the page "from" option.
                    String pageCycleFromParameterValue = executionContext.evalParameters("{page_cycle_from}", this);
                    documentIdPageCycleFrom = Integer.parseInt(pageCycleFromParameterValue);
                } catch (Exception e) {

                }

                try {
                    // Upper page bound: it sets the page pad width and the point at which the page
                    // rolls over and the folder advances.
                    String pageCycleToParameterValue = executionContext.evalParameters("{page_cycle_to}", this);
                    documentIdPageCycleTo = Integer.parseInt(pageCycleToParameterValue);
                } catch (Exception e) {

                }

                //If we got custom page delimiter
                String pageDelimiterParameterValue = executionContext.evalParameters("{numbering_delimiter}", this);
                // An unresolved placeholder comes back as its own text, and this comparison treats
                // that as "no override", so the configured delimiter stays.
                if (!pageDelimiterParameterValue.equals("{numbering_delimiter}")) {
                    pageDelimiter = pageDelimiterParameterValue;
                }

                executionContext.closeAllTabs();

                try {
                    // A null result means no set has the requested name; an IOException ends the
                    // run in the error state.
                    productionSet = executionContext.nuixCase.findProductionSetByName(productionSetName);
                } catch (IOException e) {
                    LOGGER.error("Error finding Production Set by name", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }
                // Recorded before the frozen check because the create-or-fail logic below needs
                // both flags.
                productionSetExisted = productionSet != null;
                LOGGER.info("Production Set existed: " + productionSetExisted);

                //If we got a frozen production set, let's create another production set
                if (productionSetExisted && productionSet.isFrozen()) {
                    // A frozen set is not added to; instead getNextProductionSet chooses a
                    // numbered variant of the name, and the warning reports the requested and the
                    // effective name.
                    LOGGER.info("ProductionSet '" + productionSetName + "' exists but it's frozen");
                    productionSetFrozen = true;
                    try {
                        // The result is an existing unfrozen set under the new name or null when
                        // that name is unused; null leads to creation below.
                        productionSet = getNextProductionSet();
                        addWarning(iu.getFormattedString("AddToProductionSetOperation.Warning.RequestedProductionSet", productionSetName, effectiveProductionSetName));
                    } catch (IOException e) {
                        LOGGER.error("Error getting next production set name", e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    } catch (ParameterException e) {
                        LOGGER.error("Cannot get valid production set name", e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }
                } else {
                    // With an unfrozen or absent set the requested name is used unchanged.
                    effectiveProductionSetName = productionSetName;
                }
                LOGGER.info("Effective Production Set name: " + effectiveProductionSetName);

                addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ProductionSetName", effectiveProductionSetName));
                addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ProductionSetExistedBefore", productionSetExisted));

                // Numbering options are written only when this flag is true, so sets that already
                // existed keep whatever numbering they had.
                boolean createdProductionSet = false;
                //Create production set if it doesn't exist
                if (!productionSetExisted || productionSetFrozen) {
                    // if our action should not create a new Production Set (apparently), then we throw an exception and exit
                    if (!createIfNotExistsOrFrozen) {

                        // do we have the name of the requested production set in our case?
                        if (!productionSetExisted) {
                            // The requested set is absent and creation is disabled, so the run
                            // stops with an error instead of creating one.
                            LOGGER.error("Production Set " + productionSetName + " does not exist");
                            exception = new Exception(iu.getFormattedString("AddToProductionSetOperation.Exception.ProductionSetNameDoesNotExist", productionSetName));
                            executionState = ExecutionState.ERROR;
                            return;

                            // apparently, the requested production set was there, but frozen...
                        } else {
                            // The requested set is frozen and creation is disabled, so the run
                            // stops rather than switching to another name.
                            LOGGER.error("Production Set " + productionSetName + " was frozen");
                            exception = new Exception(iu.getFormattedString("AddToProductionSetOperation.Exception.ProductionSetNameWasFrozen", productionSetName));
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                    }

                    // A second lookup under the effective name: in the frozen case
                    // getNextProductionSet may already have returned an editable set with that
                    // name, which is then used without creating one or resolving the prefix here.
                    ProductionSet effectiveProductionSet = executionContext.nuixCase.findProductionSetByName(effectiveProductionSetName);
                    if (effectiveProductionSet == null) {
                        LOGGER.info("Creating Production Set");
                        Map<String, String> productionSetOptions = new HashMap<>();
                        // The new set's description comes from the evaluated description
                        // parameter.
                        productionSetOptions.put("description", productionSetDescription);

                        try {
                            // The creation flag is set only after newProductionSet returns, so a
                            // failed creation never leads to numbering options being set.
                            productionSet = executionContext.nuixCase.newProductionSet(effectiveProductionSetName, productionSetOptions);
                            createdProductionSet = true;
                        } catch (IOException e) {
                            LOGGER.error("Error creating new Production Set", e);
                            exception = e;
                            executionState = ExecutionState.ERROR;
                            return;
                        }

                        //If a Document ID prefix was specified, use it and clean if necessary
                        LOGGER.info("Unpacking DocumentID prefix: " + documentIdPrefix);
                        try {
                            // The prefix is resolved and cleaned only for a set created here. It
                            // goes into the numbering options and is also the key that
                            // findHighestNumberProductionSet compares against earlier sets' PREFIX
                            // components.
                            effectiveDocumentIdPrefix = executionContext.evalParameters(documentIdPrefix, this);
                        } catch (ParameterException e) {
                            LOGGER.error("Cannot get valid document ID prefix", e);
                            exception = e;
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                        LOGGER.info("Cleaning DocumentID prefix: " + effectiveDocumentIdPrefix);
                        effectiveDocumentIdPrefix = StringCleaner.cleanDocumentIdPrefix(effectiveDocumentIdPrefix);
                        LOGGER.info("Cleaned DocumentID prefix: " + effectiveDocumentIdPrefix);
                    }
                } else {
                    //Existing editable production set: follow its numbering scheme
                    Map<?, ?> productionSetNumberingOptions = productionSet.getNumberingOptions();
                    // The presence of an "imported" key marks a set that takes its numbers from
                    // item metadata, so the run switches to family numbering, which writes the
                    // "Item Number" field such a set reads.
                    Object importedNumberingOption = productionSetNumberingOptions.get("imported");
                    if (importedNumberingOption != null) {
                        LOGGER.info("Existing production set has imported numbering scheme");
                        familyNumbering = true;
                        // Evaluation and cleaning match the new-set path, so family IDs get the
                        // same prefix form.
                        effectiveDocumentIdPrefix = StringCleaner.cleanDocumentIdPrefix(executionContext.evalParameters(documentIdPrefix, this));
                    } else {
                        LOGGER.info("Existing production does not have imported numbering scheme");
                        // Clearing the flag lets filenameNumbering or one of the engine-numbered
                        // schemes be chosen below, but because createdProductionSet is false no
                        // numbering options are changed.
                        familyNumbering = false;
                    }
                }

                // Base stage count; getPercentageComplete adds one or two stages on top, depending
                // on familyNumbering.
                stageCount = 3;

                if ((sortOrder == SortOrder.POSITION) || (sortOrder == SortOrder.CUSTOM)) {
                    // Only these two sorts add a stage, although METADATA_PROFILE sorting also
                    // advances stageId.
                    stageCount++;
                }
                stageId = 0;
                // This label stays in place until a sort or the add stage replaces it.
                addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.SearchingForItemsInScope");
                List<Item> items;

                //Search for items in scope
                try {
                    Map<String, String> searchOptions = new HashMap<>();
                    // Date orders are handed to the search itself through the "order" option, with
                    // the top-level GUID as tie-breaker so items with equal dates come back in a
                    // fixed order.
                    if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
                        searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
                    } else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
                        searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
                    }
                    addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ScopeQuery", scope));

                    // AND-ing the scope with has-exclusion:0 drops excluded items from every run.
                    String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
                    LOGGER.info("Searching for " + scopeQuery);
                    items = executionContext.nuixCase.search(scopeQuery, searchOptions);
                    addExecutionLog(iu.getNumeralString("AddToProductionSetOperation.Log.ScopeCount", items.size()));
                    MetadataProfile sortingProfile = null;
                    if (sortOrder == SortOrder.CUSTOM) {
                        String sortOrderRepresentation = "";
                        // Each sortFields entry is read as [field, direction] and rendered as
                        // "field (direction)", joined with ", ", for the log only.
                        for (Object[] sortFieldDetails : sortFields) {
                            if (sortOrderRepresentation.length() > 0) {
                                sortOrderRepresentation += ", ";
                            }
                            sortOrderRepresentation += sortFieldDetails[0] + " (" + sortFieldDetails[1].toString().toLowerCase() + ")";
                        }
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.SortOrder", sortOrderRepresentation));
                    } else if (sortOrder == SortOrder.METADATA_PROFILE) {
                        String evaluatedMetadataProfileName = executionContext.evalParameters(sortingMetadataProfileName, this);
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.CustomSortingMetadataProfile", evaluatedMetadataProfileName));
                        // A profile name that cannot be found ends the run in the error state
                        // before any sorting.
                        sortingProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, evaluatedMetadataProfileName);
                        if (sortingProfile == null) {
                            exception = new Exception(iu.getFormattedString("AddToProductionSetOperation.Warning.CannotFindMetadataProfile", evaluatedMetadataProfileName));
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                        rubyFieldNames = new TreeSet<>();
                        for (MetadataItem metadataItem : sortingProfile.getMetadata()) {
                            // Scripted Ruby fields are collected so the user is warned and so the
                            // comparable wrapper receives their names.
                            if (MetadataItemUtils.isRubyScript(metadataItem)) {
                                rubyFieldNames.add(metadataItem.getName());
                                LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
                            }
                        }

                        if (rubyFieldNames.size() > 0) {
                            addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
                        }

                        // The profile sort is logged as ascending for every field in profile
                        // order, matching how ComparableMetadataFieldItem is handed the whole
                        // field list.
                        StringBuilder sb = new StringBuilder();
                        for (MetadataItem metadataField : sortingProfile.getMetadata()) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }
                            sb.append(metadataField.getName()).append("(").append(SortDirection.ASCENDING.toString().toLowerCase()).append(")");
                        }
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.SortOrder", sb.toString()));
                    } else {
                        addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.SortOrder", sortOrder));
                    }
                    if (sortOrder == SortOrder.POSITION) {

                        // A sort counts as its own progress stage.
                        stageId++;

                        LOGGER.info("Sorting items");
                        addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.SortingItems");
                        // From version 8.0.0 the item utility sorts; older versions use the item
                        // sorter. Both take the same expression, here the sortable path name.
                        if (executionContext.versionGreaterOrEqualTo("8.0.0")) {
                            items = executionContext.nuixUtilities.getItemUtility().sortItems(items, new ItemSortablePathNameExpression());
                        } else {
                            items = executionContext.nuixUtilities.getItemSorter().sortItems(items, new ItemSortablePathNameExpression());
                        }
                    }
                    if (sortOrder == SortOrder.CUSTOM) {

                        stageId++;

                        LOGGER.info("Sorting items");

                        addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.SortingItems");

                        // For <8.0 we use the ItemSorter, for 8.0+ we use the ItemUtility
                        if (executionContext.versionGreaterOrEqualTo("8.0.0")) {
                            // Custom sorting wraps the configured sortFields in a
                            // CustomFieldsItemExpression, and the version check again chooses
                            // which sorter runs it.
                            items = executionContext.nuixUtilities.getItemUtility()
                                    .sortItems(items, new CustomFieldsItemExpression(sortFields));
                        } else {
                            items = executionContext.nuixUtilities.getItemSorter()
                                    .sortItems(items, new CustomFieldsItemExpression(sortFields));
                        }
                    }
                    if (sortOrder == SortOrder.METADATA_PROFILE) {

                        stageId++;

                        LOGGER.info("Sorting items");

                        addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.SortingItems");


                        // Held in a final local so the lambdas below can capture it; each item is
                        // wrapped with the profile fields and the Ruby field names for comparison.
                        final List<MetadataItem> profileMetadataItems = sortingProfile.getMetadata();
                        // For <8.0 we use the ItemSorter, for 8.0+ we use the ItemUtility
                        if (executionContext.versionGreaterOrEqualTo("8.0.0")) {
                            items = executionContext.nuixUtilities.getItemUtility()
                                    .sortItems(items, item -> new ComparableMetadataFieldItem(item, profileMetadataItems, rubyFieldNames));
                        } else {
                            items = executionContext.nuixUtilities.getItemSorter()
                                    .sortItems(items, item -> new ComparableMetadataFieldItem(item, profileMetadataItems, rubyFieldNames));
                        }
                    }
                } catch (IOException e1) {
                    // Search or sort I/O failures end the run in the error state before anything
                    // is added.
                    LOGGER.error("Error searching scope items: " + scope, e1);
                    exception = e1;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                LOGGER.info("Scope items: " + items.size());

                // Options for the final addItems call. Family and filename modes later add
                // "importFromItemNumber" when this run created the set.
                Map<String, Object> addOptions = new HashMap<>();
                // Create progress callback to make % complete display work correctly
                ItemEventCallback callback = (itemEventInfo -> {
                    addToProductionSetItemsStageName = itemEventInfo.getStage();
                    countItemsProcessed.set(itemEventInfo.getStageCount());
                });
                addOptions.put("progress", callback);

                addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.InclusionStrategy", inclusionStrategy));

                // Only the default inclusion strategy proceeds; the three named strategies throw,
                // and the outer handler turns that into an error state.
                switch (inclusionStrategy) {
                    case SELECTED_ITEMS_AND_DESCENDANTS:
                        // not yet implemented
                        throw new NotImplementedException(iu.getString("AddToProductionSetOperation.Exception.InclusionStrategyNotSupported"));
                    case TOP_LEVEL_ITEMS:
                        // not yet implemented
                        throw new NotImplementedException(iu.getString("AddToProductionSetOperation.Exception.InclusionStrategyNotSupported"));
                    case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
                        // not yet implemented
                        throw new NotImplementedException(iu.getString("AddToProductionSetOperation.Exception.InclusionStrategyNotSupported"));
                    default:

                        // used for progress bar calc
                        stageId++;

                        // Fresh counter and total for the numbering and add stages; the total
                        // stays the scope size for every later stage.
                        countItemsProcessed = new AtomicLong();
                        countTotalItems = items.size();
                        addToProductionSetItemsStageName = "";

                        boolean detectedProductionSetsWithIncompatibleNames = false;

                        //Figure out what numbering scheme to apply
                        //Number style family and file name are already grouped
                        if ((!familyNumbering) && (!filenameNumbering)) {
                            //Number style is prefix+documentid, prefix+folder.page or prefix.from.to
                            if (prefixFolderPageNumbering) {
                                // mas.from.to
                                addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixFolder"));

                                // Folder/page numbering ("prefix.folder.page") is configured only
                                // on a set created in this run.
                                if (createdProductionSet) {

                                    effectiveFistDocumentId = "";

                                    //Figure out next Document ID in case we're continuing with previous
                                    int nextFolderStart = documentIdFolderStart;
                                    int nextPageStart = documentIdPageStart;

                                    // Earlier sets qualify only if their next number has PREFIX,
                                    // FOLDER and PAGE components and no BOX; without a match the
                                    // configured starts remain.
                                    if (continuedNumbering) {
                                        nextFolderStart = documentIdFolderStart;
                                        nextPageStart = documentIdPageStart;

                                        ProductionSet previousProductionSet = findHighestNumberProductionSet(new HashSet<>(Arrays.asList("PREFIX", "FOLDER", "PAGE")), new HashSet<>(Arrays.asList("BOX")));
                                        //At this point we should have highest matching production set,
                                        if (previousProductionSet != null) {
                                            addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ContinuingNumberingFrom", previousProductionSet.getName()));

                                            // The helper turns the earlier set's next number into
                                            // folder and page values that fit the cycle ranges,
                                            // rolling an overflowed page into the next folder.
                                            InternalDocumentNumber correctNextDocumentNumber = getCorrectNextDocumentNumberFolderPage(previousProductionSet);
                                            nextFolderStart = correctNextDocumentNumber.folder;
                                            nextPageStart = correctNextDocumentNumber.page;
                                        }
                                    }

                                    // Define our starting and ending doc id
                                    String sampleOutcomeTopLevel = effectiveDocumentIdPrefix;
                                    // Builds a sample first ID with each part padded to the digit
                                    // count of its cycle-to, computed as 1 +
                                    // floor(log10(cycleTo)). For example, prefix "ABC", delimiter
                                    // ".", folder 1 with cycle-to 999 (width 3) and page 1 with
                                    // cycle-to 9999 (width 4) give "ABC.001.0001".
                                    sampleOutcomeTopLevel += pageDelimiter;
                                    sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo))) + "d", nextFolderStart);
                                    sampleOutcomeTopLevel += pageDelimiter;
                                    sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(documentIdPageCycleTo))) + "d", nextPageStart);
                                    effectiveFistDocumentId = sampleOutcomeTopLevel;

                                    Map<String, Object> numberingOptions = new HashMap<>();
                                    numberingOptions.put("prefix", effectiveDocumentIdPrefix);
                                    numberingOptions.put("delimiter", pageDelimiter);
                                    // Both grouping flags default to true, and
                                    // handleGroupFamilyItemsParameter may override them from
                                    // prompted parameters.
                                    numberingOptions.put("groupDocumentPages", true);
                                    numberingOptions.put("groupFamilyItems", true);

                                    Map<String, Object> folderOptions = new HashMap<>();
                                    // The pad width uses the same digit-count formula as the
                                    // sample ID, so the engine's numbers have the same width as
                                    // the logged first ID.
                                    folderOptions.put("minWidth", (1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo))));
                                    folderOptions.put("from", documentIdFolderCycleFrom);
                                    folderOptions.put("to", documentIdFolderCycleTo);
                                    // The start may come from the earlier set rather than the
                                    // configured folder start.
                                    folderOptions.put("startAt", nextFolderStart);

                                    numberingOptions.put("folder", folderOptions);

                                    Map<String, Object> pageOptions = new HashMap<>();
                                    pageOptions.put("minWidth", (1 + (int) Math.floor(Math.log10(documentIdPageCycleTo))));
                                    pageOptions.put("from", documentIdPageCycleFrom);
                                    pageOptions.put("to", documentIdPageCycleTo);
                                    pageOptions.put("startAt", nextPageStart);

                                    numberingOptions.put("page", pageOptions);

                                    // Overrides are applied before the map is handed to the set,
                                    // since setNumberingOptions receives the final flags.
                                    handleGroupFamilyItemsParameter(numberingOptions);
                                    productionSet.setNumberingOptions(numberingOptions);
                                }
                            } else if (prefixBoxFolderPageNumbering) {
                                // mas.box.from.to

                                addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixMultiple"));

                                // Box/folder/page numbering ("prefix.box.folder.page") is likewise
                                // set only on a newly created set.
                                if (createdProductionSet) {

                                    effectiveFistDocumentId = "";

                                    //Figure out next Document ID in case we're continuing with previous
                                    int nextBoxStart = documentIdBoxStart;
                                    int nextFolderStart = documentIdFolderStart;
                                    int nextPageStart = documentIdPageStart;

                                    if (continuedNumbering) {
                                        nextBoxStart = documentIdBoxStart;
                                        nextFolderStart = documentIdFolderStart;
                                        nextPageStart = documentIdPageStart;

                                        // All four components are required and none is forbidden,
                                        // so only sets numbered with box, folder and page can be
                                        // continued from.
                                        ProductionSet previousProductionSet = findHighestNumberProductionSet(new HashSet<>(Arrays.asList("PREFIX", "BOX", "FOLDER", "PAGE")), new HashSet<>(Arrays.asList()));
                                        //At this point we should have highest matching production set,
                                        if (previousProductionSet != null) {
                                            addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ContinuingNumberingFrom", previousProductionSet.getName()));

                                            // This helper also carries folder overflow into the
                                            // box.
                                            InternalDocumentNumber correctNextDocumentNumber = getCorrectNextDocumentNumberBoxFolderPage(previousProductionSet);
                                            nextBoxStart = correctNextDocumentNumber.box;
                                            nextFolderStart = correctNextDocumentNumber.folder;
                                            nextPageStart = correctNextDocumentNumber.page;
                                        }
                                    }

                                    // Define our starting and ending doc id
                                    String sampleOutcomeTopLevel = effectiveDocumentIdPrefix;
                                    sampleOutcomeTopLevel += pageDelimiter;
                                    // Same padding rule per part. For example, box 3 with cycle-to
                                    // 99, folder 1 with cycle-to 999 and page 1 with cycle-to 9999
                                    // give prefix + ".03.001.0001" when the delimiter is ".".
                                    sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(documentIdBoxCycleTo))) + "d", nextBoxStart);
                                    sampleOutcomeTopLevel += pageDelimiter;
                                    sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo))) + "d", nextFolderStart);
                                    sampleOutcomeTopLevel += pageDelimiter;
                                    sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(documentIdPageCycleTo))) + "d", nextPageStart);
                                    effectiveFistDocumentId = sampleOutcomeTopLevel;

                                    Map<String, Object> numberingOptions = new HashMap<>();
                                    numberingOptions.put("prefix", effectiveDocumentIdPrefix);
                                    numberingOptions.put("delimiter", pageDelimiter);
                                    numberingOptions.put("groupDocumentPages", true);
                                    numberingOptions.put("groupFamilyItems", true);

                                    // The box range and width follow the same pattern as folder
                                    // and page, from the box cycle settings.
                                    Map<String, Object> boxOptions = new HashMap<>();
                                    boxOptions.put("minWidth", (1 + (int) Math.floor(Math.log10(documentIdBoxCycleTo))));
                                    boxOptions.put("from", documentIdBoxCycleFrom);
                                    boxOptions.put("to", documentIdBoxCycleTo);
                                    boxOptions.put("startAt", nextBoxStart);

                                    numberingOptions.put("box", boxOptions);

                                    Map<String, Object> folderOptions = new HashMap<>();
                                    folderOptions.put("minWidth", (1 + (int) Math.floor(Math.log10(documentIdFolderCycleTo))));
                                    folderOptions.put("from", documentIdFolderCycleFrom);
                                    folderOptions.put("to", documentIdFolderCycleTo);
                                    folderOptions.put("startAt", nextFolderStart);

                                    numberingOptions.put("folder", folderOptions);

                                    Map<String, Object> pageOptions = new HashMap<>();
                                    pageOptions.put("minWidth", (1 + (int) Math.floor(Math.log10(documentIdPageCycleTo))));
                                    pageOptions.put("from", documentIdPageCycleFrom);
                                    pageOptions.put("to", documentIdPageCycleTo);
                                    pageOptions.put("startAt", nextPageStart);

                                    numberingOptions.put("page", pageOptions);

                                    // Group flag overrides again run before the options are set.
                                    handleGroupFamilyItemsParameter(numberingOptions);

                                    productionSet.setNumberingOptions(numberingOptions);
                                }
                            } else if (prefixPageNumbering) {
                                // mas123456
                                addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PrefixBase"));

                                // Prefix+page numbering, with no delimiter, is set only on a new
                                // set.
                                if (createdProductionSet) {

                                    int nextStartNumberingAt = startNumberingAt;

                                    if (continuedNumbering) {
                                        // Eligible earlier sets have PREFIX and PAGE but no BOX or
                                        // FOLDER, and their next PAGE value becomes the new start.
                                        ProductionSet previousProductionSet = findHighestNumberProductionSet(new HashSet<>(Arrays.asList("PREFIX", "PAGE")), new HashSet<>(Arrays.asList("BOX", "FOLDER")));
                                        //At this point we should have highest matching production set,
                                        if (previousProductionSet != null) {
                                            addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ContinuingNumberingFrom", previousProductionSet.getName()));

                                            DocumentNumber nextDocumentNumber = previousProductionSet.getNextDocumentNumber();
                                            nextStartNumberingAt = (Integer) nextDocumentNumber.getComponent("PAGE");
                                        }
                                    }

                                    Map<String, Object> numberingOptions = new HashMap<>();
                                    // The empty delimiter joins the prefix and the number
                                    // directly; for example, prefix "ABC", 6 digits and start 123
                                    // number as ABC000123.
                                    numberingOptions.put("delimiter", "");
                                    numberingOptions.put("prefix", effectiveDocumentIdPrefix);

                                    // The upper bound is the largest number that fits the digit
                                    // width, 10^digits − 1; for example, 6 digits give 999999.
                                    long maxDocId = (long) (Math.pow(10.0, documentIdDigits) - 1);
                                    Map<String, Object> pageOptions = new HashMap<>();
                                    pageOptions.put("minWidth", documentIdDigits);
                                    // "from" equals the start, so the page range begins at the
                                    // continued or configured number.
                                    pageOptions.put("from", nextStartNumberingAt);
                                    pageOptions.put("to", maxDocId);
                                    pageOptions.put("startAt", nextStartNumberingAt);

                                    numberingOptions.put("page", pageOptions);

                                    handleGroupFamilyItemsParameter(numberingOptions);

                                    productionSet.setNumberingOptions(numberingOptions);
                                }
                            } else {
                                // prefix + number and 'group attachments with parents' grouping
                                addExecutionLog(iu.getString("AddToProductionSetOperation.Log.DocumentIDNumberingScheme"));

                                // Plain prefix+document-ID numbering is set only on a new set.
                                // This scheme skips the separate stages, so stageCount drops by
                                // two for it, whether or not the set was created here.
                                if (createdProductionSet) {

                                    int documentIdNumberPadding = documentIdDigits;
                                    int nextStartNumberingAt = startNumberingAt;

                                    if (continuedNumbering) {
                                        // Eligible earlier sets have PREFIX and DOCUMENT_ID and
                                        // none of PAGE, BOX or FOLDER.
                                        ProductionSet previousProductionSet = findHighestNumberProductionSet(new HashSet<>(Arrays.asList("PREFIX", "DOCUMENT_ID")), new HashSet<>(Arrays.asList("PAGE", "BOX", "FOLDER")));
                                        //At this point we should have highest matching production set,
                                        if (previousProductionSet != null) {
                                            addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.ContinuingNumberingFrom", previousProductionSet.getName()));

                                            DocumentNumber nextDocumentNumber = previousProductionSet.getNextDocumentNumber();
                                            // The DOCUMENT_ID component is read as a Long and
                                            // narrowed to int for the new start.
                                            nextStartNumberingAt = ((Long) nextDocumentNumber.getComponent("DOCUMENT_ID")).intValue();
                                        }
                                    }

                                    LOGGER.info("promptForNumberingAtExecution: " + promptForNumberingAtExecution);
                                    Map<String, Object> numberingOptions = new HashMap<>();
                                    Map<String, Object> documentId = new HashMap<>();
                                    numberingOptions.put("prefix", effectiveDocumentIdPrefix);
                                    // The start is also passed pre-formatted; for example, padding
                                    // 6 and start 42 give "000042".
                                    documentId.put("documentId", String.format("%0" + documentIdNumberPadding + "d", nextStartNumberingAt));
                                    documentId.put("minWidth", documentIdNumberPadding);
                                    documentId.put("startAt", nextStartNumberingAt);
                                    numberingOptions.put("documentId", documentId);
                                    //groupFamilyItems & groupDocumentPages flags are ignored in this numbering scheme
                                    LOGGER.info("Setting numbering options " + numberingOptions);
                                    productionSet.setNumberingOptions(numberingOptions);
                                }
                                // when we use this numbering scheme, then we didn't need 2 processing stages
                                stageCount -= 2;
                            }
                        } else {
                            // Mode: Family or Filename
                            // Assign Document ID based on either file name or family, with grouping set
                            addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.BuildingNumberingScheme");

                            // Maps item GUID to the computed document ID. One of the two passes
                            // below fills it, and the parallel pass reads it to write "Item
                            // Number".
                            Map<String, String> itemGuidToDocID = new HashMap<>();
                            // One below the start, because each new family increments before use,
                            // so the first family gets exactly startNumberingAt.
                            long docIdNumber = startNumberingAt - 1;
                            String previousTopLevelGuid = "";

                            // With familyNumbering false this branch runs only because
                            // filenameNumbering is true.
                            if (!familyNumbering) {
                                // filenameNumbering is true
                                if (filenameNumbering) {
                                    addExecutionLog(iu.getString("AddToProductionSetOperation.Log.FilenameNumberingScheme"));

                                    // Flags recorded during the pass and reported once as warnings
                                    // afterwards.
                                    boolean duplicateDocIdsDetected = false;
                                    boolean docIdsWithoutNumberDetected = false;

                                    //DocID to GUID lookup
                                    Map<String, String> docIdToGuid = new HashMap<>();

                                    // Do an initial pass through the items and pre-calculate their DocIDs
                                    for (Item item : items) {
                                        // Stopping checks once per item in this pass.
                                        if (stopRequested) {
                                            trackStopped();
                                            return;
                                        }
                                        // An item whose parent is an Outlook MSG takes the
                                        // message's name, so it is numbered from the message's
                                        // filename; if the parent lookup fails, the item's own
                                        // name is kept.
                                        String fileName = item.getName();
                                        try {
                                            Item parent = item.getParent();
                                            if (parent.getType().getName().equals("application/vnd.ms-outlook-msg")) {
                                                fileName = parent.getName();
                                            }
                                        } catch (Exception e) {
                                            LOGGER.warn("Cannot get MSG name from parent");
                                        }

                                        // Strips the extension only when the dot is not the first
                                        // character; for example, "Report12.pdf" becomes
                                        // "Report12", while ".profile" stays whole.
                                        int i = fileName.lastIndexOf('.');
                                        String docId;
                                        if (i > 0) {
                                            docId = fileName.substring(0, i);
                                        } else {
                                            docId = fileName;
                                        }

                                        // An empty name falls back to "DOC".
                                        if (docId.length() == 0) {
                                            docId = "DOC";
                                        }

                                        int number = 1;
                                        String prefix = "DOC";
                                        String originalDocId = docId;

                                        // A full match needs trailing digits with at most 32
                                        // characters before them. The greedy prefix leaves one
                                        // digit when it can, so "Report12" yields "2", and 40
                                        // letters followed by "5" do not match.
                                        Pattern pattern = Pattern.compile(".{0,32}(\\d+)");
                                        Matcher matcher = pattern.matcher(docId);
                                        if (!matcher.matches()) {
                                            // A name with no trailing number is flagged and given
                                            // a ".001" suffix.
                                            docIdsWithoutNumberDetected = true;
                                            // no trailing number, append a numeric suffix
                                            docId = originalDocId + ".001";
                                            prefix = docId;
                                        } else {
                                            // split the trailing number from the name
                                            String sNumber = matcher.group(1);
                                            // In a match, the digits and the text before them are
                                            // split, though only docId feeds the final ID.
                                            number = Integer.parseInt(sNumber);
                                            prefix = docId.substring(0, docId.length() - sNumber.length());
                                        }

                                        // The outer check skips all debug string building when
                                        // debug logging is off.
                                        if (LOGGER.isDebugEnabled()) {
                                            if (LOGGER.isDebugEnabled()) LOGGER.debug("GUID:: " + item.getGuid());
                                            if (LOGGER.isDebugEnabled()) LOGGER.debug("fileName: " + fileName);
                                            if (LOGGER.isDebugEnabled()) LOGGER.debug("DocID: " + docId);
                                            if (LOGGER.isDebugEnabled())
                                                LOGGER.debug("DocID with number: " + originalDocId);
                                        }

                                        boolean duplicateDocId = false;

                                        // was the document id unique?
                                        if (docIdToGuid.containsKey(originalDocId)) {
                                            if (LOGGER.isDebugEnabled()) LOGGER.debug("Unique: No");

                                            // since we come here only once, we mark the original one as not-unique as well
                                            duplicateDocId = true;
                                            String previousDocId = originalDocId;
                                            String previousGuid = docIdToGuid.get(previousDocId);

                                            if (LOGGER.isDebugEnabled())
                                                LOGGER.debug("Previous GUID: " + previousGuid);
                                            // The earlier holder's new ".001" ID is registered so
                                            // the loop below skips it.
                                            docIdToGuid.put(previousDocId + ".001", previousGuid);

                                            // replace the previous document id with updated version
                                            itemGuidToDocID.remove(previousGuid);
                                            itemGuidToDocID.put(previousGuid, previousDocId + ".001");
                                        } else {
                                            if (LOGGER.isDebugEnabled()) LOGGER.debug("Unique: Yes");
                                        }

                                        // generate new document ids until we proved uniqueness
                                        int counter = 2;
                                        // The forced first iteration guarantees that a repeated
                                        // name gets a suffix; counting then continues from .002
                                        // until an unused DocID is found.
                                        while (duplicateDocId || docIdToGuid.containsKey(docId)) {
                                            duplicateDocId = false;
                                            duplicateDocIdsDetected = true;
                                            docId = originalDocId + "." + String.format("%03d", counter);
                                            counter += 1;
                                        }

                                        // This DocID is safe to use
                                        docIdToGuid.put(docId, item.getGuid());
                                        if (LOGGER.isDebugEnabled()) LOGGER.debug("Final DocID: " + docId);
                                        itemGuidToDocID.put(item.getGuid(), docId);

                                        //Let's show progress
                                        countItemsProcessed.incrementAndGet();
                                        if (LOGGER.isDebugEnabled()) LOGGER.debug("---");
                                    }

                                    // Warnings are raised once after the pass, not per item.
                                    if (duplicateDocIdsDetected) {
                                        addWarning(iu.getString("AddToProductionSetOperation.Warning.DuplicateDocIDsDetected"));
                                    }

                                    if (docIdsWithoutNumberDetected) {
                                        addWarning(iu.getString("AddToProductionSetOperation.Warning.DocIDsWithNoNumbersDetected"));
                                    }
                                } else {
                                    // we should never get any other numbering scheme
                                    throw new NotImplementedException(iu.getString("AddToProductionSetOperation.Exception.UnexpectedNumberingScheme"));
                                }
                            } else {
                                // Generate case item document IDs
                                addExecutionLog(iu.getString("AddToProductionSetOperation.Log.FamilyDocumentIDNumberingScheme"));

                                // Position of the next child within the current family, starting
                                // at 1 for each new family.
                                int familyCount = 1;

                                // This flag means that family numbering should be used
                                for (Item item : items) {
                                    // should we manually stop the operation?
                                    if (stopRequested) {
                                        trackStopped();
                                        return;
                                    }

                                    // are we dealing with a different family now? if so, let's reset the family counter
                                    if (!item.getTopLevelItem().getGuid().equals(previousTopLevelGuid)) {
                                        previousTopLevelGuid = item.getTopLevelItem().getGuid();
                                        docIdNumber += 1;
                                        familyCount = 1;
                                    }

                                    // the same document can be one or the other
                                    String docId = "";

                                    // With prefix "ABC", 6 digits, family digits 3 and separator
                                    // ".", a top-level item gets "ABC000010" and its descendants
                                    // get "ABC000010.001", "ABC000010.002" in list order.
                                    if (item.isTopLevel()) {
                                        // DocNo
                                        docId = effectiveDocumentIdPrefix + String.format("%0" + documentIdDigits + "d", docIdNumber);
                                    } else {
                                        // DocNo.family
                                        docId = effectiveDocumentIdPrefix + String.format("%0" + documentIdDigits + "d", docIdNumber)
                                                + familySeparator + String.format("%0" + familyDigits + "d", familyCount);
                                        // Only descendants advance the child counter, so a
                                        // top-level item does not use up a suffix.
                                        familyCount += 1;
                                    }


                                    // Recorded once, so the first generated ID is the one logged.
                                    if (effectiveFistDocumentId == null)
                                        effectiveFistDocumentId = docId;

                                    // Overwritten on each item, so it ends as the last ID in list
                                    // order.
                                    effectiveLastDocumentId = docId;

                                    itemGuidToDocID.put(item.getGuid(), docId);

                                    //Let's show progress
                                    countItemsProcessed.incrementAndGet();
                                }
                            }

                            // Writing metadata counts as its own stage, with a fresh counter.
                            stageId++;

                            countItemsProcessed = new AtomicLong();
                            addToProductionSetItemsStageName = iu.getString("AddToProductionSetOperation.Stage.AssigningNumbers");

                            //Add Item Number metadata item to all case items
                            Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, ItemsUtils.getPartitionerChunkSize(1000, this));
                            Parallel.forEachPartitioned(partitioner, iterator -> {
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }
                                while (iterator.hasNext()) {
                                    Item item = iterator.next();
                                    ItemCustomMetadataMap itemCustomMetadataMap = item.getCustomMetadata();
                                    // set field
                                    itemCustomMetadataMap.put("Item Number", itemGuidToDocID.get(item.getGuid()));
                                    //Let's show progress
                                    countItemsProcessed.incrementAndGet();
                                }
                            }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                            //Halt if stop flag was set
                            if (stopRequested) {
                                // A stop during the parallel pass ends the run before anything is
                                // added to the set.
                                trackStopped();
                                return;
                            }

                            stageId++;

                            addToProductionSetItemsStageName = "";
                            countItemsProcessed = new AtomicLong();

                            // Only a set created here is switched to the imported scheme. The
                            // empty "imported" map makes it take numbers from items, and the add
                            // option makes addItems read the "Item Number" field just written.
                            if (createdProductionSet) {
                                //Set production set number scheme 'imported' to use 'Item Number' field
                                Map<String, Object> numberingOptions = new HashMap<>();
                                numberingOptions.put("imported", new HashMap<String, Object>());
                                productionSet.setNumberingOptions(numberingOptions);
                                //Add option to tell set addition to apply imported numbering scheme
                                addOptions.put("importFromItemNumber", true);
                            }

                        }

                        // Logged only when the prompt flag is set.
                        if (promptedForNumberingAtExecution) {
                            addExecutionLog(iu.getString("AddToProductionSetOperation.Log.PromptedUserForNumbering"));
                        }

                        if (detectedProductionSetsWithIncompatibleNames) {
                            addWarning(iu.getString("AddToProductionSetOperation.Warning.DetectedAtLeastOneProductionSet"));
                        }

                        // An empty scope only warns: addItems is skipped, so the set is not frozen
                        // either.
                        if (items.size() == 0) {
                            addWarning(iu.getString("AddToProductionSetOperation.Warning.NoItemsMatchedSearchQuery"));
                        } else {
                            // addItems runs with the progress callback, plus the import option in
                            // family/filename mode.
                            productionSet.addItems(items, addOptions);
                            //Check if user want's to freeze the Production Set
                            if (freezeProductionSet) {
                                LOGGER.info("Freezing production set");
                                productionSet.freeze();
                            }
                        }

                        // Falls back to the set's own first number when no ID was computed here; a
                        // failure leaves it null and nothing is logged.
                        String firstDocument = effectiveFistDocumentId;
                        if (firstDocument == null) {
                            try {
                                firstDocument = productionSet.getFirstDocumentNumber().toString();
                            } catch (Exception ignored) {
                            }
                        }

                        if (firstDocument != null) {
                            addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.FirstDocumentID", firstDocument));
                        }

                        // "N/A" is the default, but the log line is written only when
                        // getNextDocumentNumber succeeds.
                        String nextDocument = "N/A";

                        try {
                            nextDocument = productionSet.getNextDocumentNumber().toString();
                            addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.NextDocumentID", nextDocument));
                        } catch (Exception ignored) {
                        }

                        // Only family numbering sets this, so other schemes log no last ID.
                        if (effectiveLastDocumentId != null) {
                            addExecutionLog(iu.getFormattedString("AddToProductionSetOperation.Log.LastDocumentID", effectiveLastDocumentId));
                        }

                        //Track last used production set name so it can be accessed later as {automate_add_to_production_set}
                        if (productionSet != null) {
                            // Publishes the set name actually used, which may differ from the
                            // requested one, as {automate_add_to_production_set} for later
                            // operations.
                            executionContext.getExecutionCustomParameters().put(trackParameter(new StaticParameter("{automate_add_to_production_set}", productionSet.getName())));
                        }

                        // Reached only along the default strategy path; earlier exits have already
                        // set an error or stopped state.
                        trackFinished();
                }
            } catch (Throwable e1) {
                // Catches anything not handled inside the worker, so the operation always ends in
                // a state the caller can see.
                LOGGER.error("Operation unchecked exception", e1);
                exception = e1;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread name includes the operation name.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Chooses a set name for use when the requested set is frozen. An empty name falls back to
     * "Production {date} 1"; the name is evaluated, its trailing numeric token becomes a counter,
     * and the counter rises until a name is unused or held by an unfrozen set. For example, frozen
     * "Review 3" tries "Review 4", "Review 5" and so on; "Review" without a number tries "Review
     * 2" first. The result is the existing unfrozen set or null, and effectiveProductionSetName
     * holds the chosen name.
     */
    private ProductionSet getNextProductionSet() throws IOException, ParameterException {
        //Figure out what the effective Production Set name is if it was unspecified
        if (productionSetName.length() == 0) {
            effectiveProductionSetName = "Production {date} 1";
        } else {
            effectiveProductionSetName = productionSetName;
        }
        effectiveProductionSetName = executionContext.evalParameters(effectiveProductionSetName, this);

        String productionSetNamePrefix = effectiveProductionSetName;

        ProductionSet existingProductionSet = executionContext.nuixCase.findProductionSetByName(effectiveProductionSetName);

        //A name is usable if no production set has it or the one that has it is not frozen
        boolean productionSetNameValid = ((existingProductionSet == null) || (!existingProductionSet.isFrozen()));
        int productionSetNameCounter = 1;

        //See if last segment of name is a number - if so increment it
        String[] splits = effectiveProductionSetName.split(" ");
        // A single-token name has no separate trailing number, so it keeps counter 1 and its whole
        // text as the prefix.
        if (splits.length > 1) {
            String lastSplit = splits[splits.length - 1];
            try {
                // Removes the last token and its preceding space, and is applied only when that
                // token parses as an int.
                String tempProductionSetNamePrefix = effectiveProductionSetName.substring(0, effectiveProductionSetName.length() - lastSplit.length() - 1);
                productionSetNameCounter = Integer.parseInt(lastSplit);
                productionSetNamePrefix = tempProductionSetNamePrefix;
            } catch (Exception ignored) {

            }
        }

        //Keep looping until we find a unique (or existing but editable) Production Set name
        while (!productionSetNameValid) {
            LOGGER.warn("Production Set name '" + effectiveProductionSetName + "' is not unique");
            productionSetNameCounter++;
            // Each attempt rebuilds the name as prefix, space, counter.
            effectiveProductionSetName = productionSetNamePrefix + " " + productionSetNameCounter;
            existingProductionSet = executionContext.nuixCase.findProductionSetByName(effectiveProductionSetName);

            // An unfrozen set under the candidate name is acceptable and is returned for reuse.
            if ((existingProductionSet != null) && (existingProductionSet.isFrozen())) {
                productionSetNameValid = false;
            } else {
                productionSetNameValid = true;
            }
        }

        return existingProductionSet;
    }

    /**
     * Returns the earlier set to continue numbering from, or null. Every other set's next document
     * number must have the same PREFIX as effectiveDocumentIdPrefix, none of forbiddenComponents
     * and all of requiredComponents. Among the sets that qualify, the one whose next number's
     * string is greatest wins. A set that throws while being examined is logged and skipped, and a
     * failure to list sets yields null.
     */
    private ProductionSet findHighestNumberProductionSet(Set<String> requiredComponents, Set<String> forbiddenComponents) {
        ProductionSet candidate = null;

        // Without continued numbering no set is examined and the result is null.
        if (continuedNumbering) {
            LOGGER.info("Attempting to extract previous DocumentID");

            List<ProductionSet> existingProductionSets = null;
            try {
                existingProductionSets = executionContext.nuixCase.getProductionSets();
                for (ProductionSet existingProductionSet : existingProductionSets) {
                    try {
                        // ignore currently processed production set
                        if (existingProductionSet.getName().equals(productionSet.getName()))
                            continue;

                        DocumentNumber documentNumber = null;
                        documentNumber = existingProductionSet.getNextDocumentNumber();
                        LOGGER.info("Testing " + existingProductionSet.getName() + " next number " + documentNumber);

                        boolean eligible = true;

                        // The prefix must match exactly, so sets numbered with another prefix
                        // never qualify.
                        String existingPrefix = (String) documentNumber.getComponent("PREFIX");
                        //Does it have the right prefix?

                        if (!existingPrefix.equals(effectiveDocumentIdPrefix)) {
                            LOGGER.info("\tPrefix mismatch, got " + existingPrefix + " vs. expected " + effectiveDocumentIdPrefix);
                            eligible = false;
                        }

                        //Does it have disallowed components?
                        Set<String> componentNames = new HashSet<String>(documentNumber.getComponentNames());
                        if (eligible) {
                            for (String componentName : componentNames) {
                                // Any forbidden component rules a set out, which keeps, for
                                // example, box-numbered sets out of folder/page continuation.
                                if (forbiddenComponents.contains(componentName)) {
                                    eligible = false;
                                    LOGGER.info("\tUnexpected component " + componentName);
                                    break;
                                }
                            }
                        }

                        //Does it have required components?
                        if (eligible) {
                            for (String componentName : requiredComponents) {
                                // Missing any required component also rules a set out.
                                if (componentNames.contains(componentName) == false) {
                                    LOGGER.info("\tMissing required component " + componentName);
                                    eligible = false;
                                    break;
                                }
                            }
                        }

                        //At this point we still think its eligible
                        if (eligible) {
                            LOGGER.info("\tMatch");
                            //If candidate is still null, then we have our first candidate
                            if (candidate == null) {
                                LOGGER.info("\tTracking number");
                                // The first set that qualifies becomes the candidate without
                                // comparison.
                                candidate = existingProductionSet;
                                continue;
                            }

                            //Costly way to perform comparison, we compare the string representations of the document ID returned.
                            // If the current candidate number is '0.0.1' and the production set we are currently inspecting
                            // has a string representation that is 'higher' or 'larger' we set the current item as candidate.
                            if (existingProductionSet.getNextDocumentNumber().toString().compareTo(candidate.getNextDocumentNumber().toString()) > 0) {
                                LOGGER.info("\tTracking number");
                                candidate = existingProductionSet;
                                continue;
                            }

                            LOGGER.info("\tNumber lower than previous highest");
                        }
                    } catch (Exception e) {
                        // One bad set is logged and skipped without ending the search.
                        LOGGER.warn("Could not extract next Document ID number from Production Set " + existingProductionSet.getName(), e);
                    }
                }
            } catch (IOException e1) {
                // If listing the sets fails, the result is null and the configured starts are
                // used.
                LOGGER.warn("Could not get Production Sets", e1);
            }
        }

        return candidate;
    }

    /**
     * Derives the next box, folder and page to start from after an earlier set. It takes that
     * set's next-number components, falling back to the configured starts for missing ones. If any
     * part exceeds its cycle-to, it scans the earlier items for the highest box, then the highest
     * folder in that box, then the highest page in that folder, and adds one to the page.
     * Rollovers then carry page into folder and folder into box; box overflow is only logged.
     */
    private InternalDocumentNumber getCorrectNextDocumentNumberBoxFolderPage(ProductionSet previousProductionSet) {

        int nextBoxStart = documentIdBoxStart;
        int nextFolderStart = documentIdFolderStart;
        int nextPageStart = documentIdPageStart;

        //Check if new document numbers start anew, they tend to do that when new box/folder is hit and numbers get reset, but if possible
        //we want to always increase the number
        DocumentNumber nextDocumentNumber = previousProductionSet.getNextDocumentNumber();

        // Each component is read as an Integer, and a null keeps the configured start for that
        // part.
        Integer nextBoxNumber = (Integer) nextDocumentNumber.getComponent("BOX");
        if (nextBoxNumber != null) {
            nextBoxStart = nextBoxNumber;
        }

        Integer nextFolderNumber = (Integer) nextDocumentNumber.getComponent("FOLDER");
        if (nextFolderNumber != null) {
            nextFolderStart = nextFolderNumber;
        }

        Integer nextPageNumber = (Integer) nextDocumentNumber.getComponent("PAGE");
        if (nextPageNumber != null) {
            nextPageStart = nextPageNumber;
        }

        //Check if number needs correction
        boolean nextDocumentNumberOverflowed = ((nextPageStart > documentIdPageCycleTo) || (nextFolderStart > documentIdFolderCycleTo) || (nextBoxStart > documentIdBoxCycleTo));
        if (nextDocumentNumberOverflowed) {
            LOGGER.info("Detected next document ID numbering overflow: " + previousProductionSet.getNextDocumentNumber() + ", determining correct next document ID numbering");
            // Scans every item in the earlier set; the cost grows with its size.
            for (ProductionSetItem productionSetItem : previousProductionSet.getProductionSetItems()) {
                DocumentNumber documentNumber = productionSetItem.getDocumentNumber();
                Integer boxNumber = (Integer) documentNumber.getComponent("BOX");
                Integer folderNumber = (Integer) documentNumber.getComponent("FOLDER");
                Integer pageNumber = (Integer) documentNumber.getComponent("PAGE");
                // A higher box resets the folder to −1 so that any folder in the new box replaces
                // it.
                if ((boxNumber != null) && (boxNumber > nextBoxStart)) {
                    nextBoxStart = boxNumber;
                    nextFolderStart = -1;
                }

                // Folders and pages are compared only within the current highest box; a higher
                // folder resets the page to −1 the same way.
                if ((boxNumber != null) && (boxNumber == nextBoxStart)) {
                    if ((folderNumber != null) && (folderNumber > nextFolderStart)) {
                        nextFolderStart = folderNumber;
                        nextPageStart = -1;
                    }

                    if ((folderNumber != null) && (folderNumber == nextFolderStart) && (pageNumber != null) && (pageNumber > nextPageStart)) {
                        nextPageStart = pageNumber;
                    }
                }
            }

            //This should now be the highest number, we increment it by 1
            nextPageStart += 1;
        }


        // With page cycle-to 9999, page 10000 resets to the page start and the folder advances,
        // for example from 5 to 6.
        if (nextPageStart > documentIdPageCycleTo) {
            nextPageStart = documentIdPageStart;
            nextFolderStart += 1;
        }

        // A folder past its cycle-to resets to the folder start and the box advances.
        if (nextFolderStart > documentIdFolderCycleTo) {
            nextFolderStart = documentIdFolderStart;
            nextBoxStart += 1;
        }

        // No wrap exists above the box, so the overflowed value is still returned and only a
        // warning is logged.
        if (nextBoxStart > documentIdBoxCycleTo) {
            LOGGER.warn("Overflowed production set document box number");
        }

        LOGGER.info("Correct next document ID numbering: " + effectiveDocumentIdPrefix + pageDelimiter + nextBoxStart + pageDelimiter + nextFolderStart + pageDelimiter + nextPageStart);
        return new InternalDocumentNumber(nextBoxStart, nextFolderStart, nextPageStart);
    }

    /**
     * Folder/page version of the correction above: it reads FOLDER and PAGE from the earlier set's
     * next number, rescans items for the highest folder and page on overflow, adds one to the
     * page, and rolls the page into the folder. Folder overflow is only logged, and the returned
     * box is 0 because this scheme has no box.
     */
    private InternalDocumentNumber getCorrectNextDocumentNumberFolderPage(ProductionSet previousProductionSet) {

        int nextFolderStart = documentIdFolderStart;
        int nextPageStart = documentIdPageStart;

        //Check if new document numbers start anew, they tend to do that when new box/folder is hit and numbers get reset, but if possible
        //we want to always increase the number
        DocumentNumber nextDocumentNumber = previousProductionSet.getNextDocumentNumber();

        // A missing FOLDER keeps the configured folder start.
        Integer nextFolderNumber = (Integer) nextDocumentNumber.getComponent("FOLDER");
        if (nextFolderNumber != null) {
            nextFolderStart = nextFolderNumber;
        }

        Integer nextPageNumber = (Integer) nextDocumentNumber.getComponent("PAGE");
        if (nextPageNumber != null) {
            nextPageStart = nextPageNumber;
        }

        //Check if number needs correction
        boolean nextDocumentNumberOverflowed = ((nextPageStart > documentIdPageCycleTo) || (nextFolderStart > documentIdFolderCycleTo));
        // The same overflow test as the box version, limited to page and folder.
        if (nextDocumentNumberOverflowed) {
            LOGGER.info("Detected next document ID numbering overflow: " + previousProductionSet.getNextDocumentNumber() + ", determining correct next document ID numbering");
            for (ProductionSetItem productionSetItem : previousProductionSet.getProductionSetItems()) {
                DocumentNumber documentNumber = productionSetItem.getDocumentNumber();
                Integer folderNumber = (Integer) documentNumber.getComponent("FOLDER");
                Integer pageNumber = (Integer) documentNumber.getComponent("PAGE");
                // A higher folder resets the page to −1, so the first page seen in it replaces the
                // value.
                if ((folderNumber != null) && (folderNumber > nextFolderStart)) {
                    nextFolderStart = folderNumber;
                    nextPageStart = -1;
                }

                if ((folderNumber != null) && (folderNumber == nextFolderStart) && (pageNumber != null) && (pageNumber > nextPageStart)) {
                    nextPageStart = pageNumber;
                }
            }

            //This should now be the highest number, we increment it by 1
            nextPageStart += 1;
        }


        // A page past cycle-to resets to the page start and moves to the next folder.
        if (nextPageStart > documentIdPageCycleTo) {
            nextPageStart = documentIdPageStart;
            nextFolderStart += 1;
        }

        // There is no box to carry into, so folder overflow is only logged.
        if (nextFolderStart > documentIdFolderCycleTo) {
            LOGGER.warn("Overflowed production set document folder number");
        }

        LOGGER.info("Correct next document ID numbering: " + effectiveDocumentIdPrefix + pageDelimiter + nextFolderStart + pageDelimiter + nextPageStart);
        // Box is 0 because callers of this method read only folder and page.
        return new InternalDocumentNumber(0, nextFolderStart, nextPageStart);
    }

    /**
     * Applies prompted grouping overrides to an options map. Each placeholder that resolves to
     * something other than its own text is parsed as a boolean and replaces the default;
     * unresolved placeholders leave the defaults alone.
     */
    private void handleGroupFamilyItemsParameter(Map<String, Object> numberingOptions) throws ParameterException {
        //Check if there is custom group family items parameter
        String groupFamilyItemsParameter = "{group_family_items}";
        String evaluatedGroupFamilyItemsParameter = executionContext.evalParameters(groupFamilyItemsParameter, this);
        if (!groupFamilyItemsParameter.equals(evaluatedGroupFamilyItemsParameter)) {
            try {
                // parseBoolean gives true only for "true", ignoring case, so a value such as "yes"
                // sets the flag to false.
                boolean groupFamilyItems = Boolean.parseBoolean(evaluatedGroupFamilyItemsParameter);
                numberingOptions.put("groupFamilyItems", groupFamilyItems);
                addExecutionLog(iu.getFormattedString("ProductionSetOperation.Log.CustomGroupFamilyItems",
                        groupFamilyItemsParameter,
                        groupFamilyItems));
            } catch (Exception e) {
                LOGGER.warn("Parameter " + groupFamilyItemsParameter + " value " + evaluatedGroupFamilyItemsParameter + " cannot be parsed as boolean");
            }
        }

        //Check if there is custom group document pages parameter
        String groupDocumentPagesParameter = "{group_document_pages}";
        // The document-pages override is handled independently of the family override.
        String evaluatedGroupDocumentPagesParameter = executionContext.evalParameters(groupDocumentPagesParameter, this);
        if (!groupDocumentPagesParameter.equals(evaluatedGroupDocumentPagesParameter)) {
            try {
                boolean groupDocumentPages = Boolean.parseBoolean(evaluatedGroupDocumentPagesParameter);
                numberingOptions.put("groupDocumentPages", groupDocumentPages);
                addExecutionLog(iu.getFormattedString("ProductionSetOperation.Log.CustomGroupDocumentPages",
                        groupDocumentPagesParameter,
                        groupDocumentPages));
            } catch (Exception e) {
                LOGGER.warn("Parameter " + groupDocumentPagesParameter + " value " + evaluatedGroupDocumentPagesParameter + " cannot be parsed as boolean");
            }
        }
    }

    @Override
    public void stopTriggered() {
        // Only sets the flag. The worker's item loops, the parallel chunks and the check after the
        // metadata pass poll it, so a running addItems call is not interrupted.
        stopRequested = true;
    }

    /** {@inheritDoc}
     * Display as % completion followed by name of current stage
     * @return % completion, followed by the current stage and processed item count when known
     */
    @Override
    public String getPrintablePercentageComplete() {
        // Builds text such as "42.50% / <stage> / <n items>". Stage and count are added only when
        // present, each after a " / " separator.
        String result = "";

        // Calculated percent complete
        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();
        result = String.format("%.2f%%", percentageComplete * 100.0);

        // Display current stage name if available
        if (addToProductionSetItemsStageName != null && addToProductionSetItemsStageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += FormattingUtils.stageToString(addToProductionSetItemsStageName);
        }

        // A zero count is omitted, so no count appears right after a stage change.
        if (countItemsProcessed != null && countItemsProcessed.get() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("AddToProductionSetOperation.Progress.ItemsProcessed", countItemsProcessed.get());
        }

        return result;
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected double getPercentageComplete() {
        // Overall progress is (stage offset + stageId + stage fraction) / total stages, and the
        // stage fraction is processed/total. For example, stageCount 3 without family numbering
        // gives 5 stages; with stageId 1, stage "item_set_assigning" and half the items done, the
        // result is (1+1)/5 + 0.5/5 = 0.5.
        double percentage = 0;
        double stagePercentage = 0;
        if ((countTotalItems > 0) && (countItemsProcessed != null)) {
            stagePercentage = ((double) countItemsProcessed.get()) / ((double) countTotalItems);
            // Keep the stage progress just below 100% so completion is only reached when the operation finishes
            stagePercentage = Math.min(stagePercentage, 0.9999);
        }

        double addToProductionSetStageCount;
        // Family numbering reserves one extra stage and the other modes two, on top of stageCount.
        if (familyNumbering) {
            addToProductionSetStageCount = stageCount + 1;
        } else {
            addToProductionSetStageCount = stageCount + 2;
        }
        // With no stage name the result stays 0.
        if (addToProductionSetItemsStageName != null) {
            switch (addToProductionSetItemsStageName) {
                case "export_item_discovering": // 0.0
                    percentage = (0.0 + stageId) / addToProductionSetStageCount + stagePercentage / addToProductionSetStageCount;
                    break;
                // The engine's assigning stage is shifted one stage ahead of stageId; other names,
                // including the discovering stage, use stageId as the offset.
                case "item_set_assigning": // 1.0
                    percentage = (1.0 + stageId) / addToProductionSetStageCount + stagePercentage / addToProductionSetStageCount;
                    break;
                default:
                    percentage = (0.0 + stageId) / addToProductionSetStageCount + stagePercentage / addToProductionSetStageCount;
            }
        }

        return percentage;
    }

    /**
     * Holds the box, folder and page computed for continued numbering; the folder/page helper
     * leaves box at 0.
     */
    private static class InternalDocumentNumber {
        private int box;
        private int folder;
        private int page;

        private InternalDocumentNumber(int box, int folder, int page) {
            this.box = box;
            this.folder = folder;
            this.page = page;
        }
    }
}

/*
 * Runs a background thread that pages document metadata out of a Discover case through a REST
 * client, matches each document to a Nuix item from a case search, and applies the results. For
 * each match it can copy field values into the item's custom metadata, tag the item, and tag it by
 * the saved searches, productions and binders that contain the document; it can also append every
 * document to a CSV. Before paging it resolves parameters, builds the field list and CSV header,
 * and collects the internal document IDs of each saved search, production and binder through
 * queryDocumentIds. Each metadata page is processed in parallel chunks, and the per-page tag
 * batches are applied after those chunks. Warnings and totals are logged once the received count
 * reaches the count the server reports. The stage and progress fields are written by the worker
 * thread and read by the two progress methods.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.discover.DiscoverItemSourceType;
import com.ralravia.automate.workflow.core.execution.options.discover.DiscoverMatchSource;
import com.ralravia.automate.workflow.core.utils.discover.DiscoverRestException;
import com.ralravia.automate.workflow.core.utils.discover.responses.DiscoverDocument;
import com.ralravia.automate.workflow.core.utils.discover.responses.DiscoverDocumentField;
import com.ralravia.automate.workflow.core.utils.discover.responses.DiscoverDocumentFieldValue;
import com.ralravia.automate.workflow.core.utils.discover.responses.DiscoverObject;
import com.ralravia.automate.workflow.core.utils.discover.responses.DocumentSearchResultsResponse;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * The flags, prefixes, identifiers, localisation helper, execution context, REST client and stop
 * flag used here are not declared in this class, so they come from the parent operation; the
 * transient fields below hold state for one run only.
 */
public class DiscoverRetrieveMetadataOperationImplementation extends DiscoverRetrieveMetadataOperation {
    /**
     * The logger is keyed to the parent operation class, so log lines from this implementation
     * appear under that name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DiscoverRetrieveMetadataOperation.class);

    // Status fields
    private transient long countItemsToProcess;
    /**
     * Atomic because parallel chunk workers increment it; it stays null until startTriggered
     * creates it, which is why getPrintablePercentageComplete checks for null.
     */
    private transient AtomicLong countItemsProcessed;

    /**
     * Running total of documents received across metadata pages; paging stops once it reaches the
     * total the server reports.
     */
    private transient AtomicLong countItemsReceived;

    private transient Set<String> numericFieldNames;
    /**
     * Field names after parameter evaluation; this set is sent with every metadata query and
     * supplies the CSV columns. Being a HashSet, its iteration order, and so the CSV column order,
     * need not follow the configured order.
     */
    private transient Set<String> evaluatedDiscoverFields;
    /**
     * Set only when exportCsv is true; writeCsvRow appends to this path.
     */
    private transient Path discoverExportCsvLocation;
    /**
     * Maps a field name to its CSV column index; index 0 is always the match identifier column,
     * and the map's size fixes the row width.
     */
    private transient Map<String,Integer> exportCsvColumnMapping;

    /**
     * stageCount is the divisor and stageId the numerator used by getPercentageComplete; stageId
     * is advanced as each stage starts.
     */
    private transient int stageCount;
    private transient int stageId;
    private transient int discoverCaseId;

    /**
     * Starts the whole run on a new thread and returns at once. Failures never propagate out of
     * that thread: a stop request ends in trackStopped, and any other Throwable is stored in
     * exception with the state set to ERROR.
     */
    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(()->{
            try {
                // These counters are shared by the parallel workers and summed across all pages;
                // they feed the warnings logged after the last page.
                AtomicLong discoverItemsWithoutFieldCount = new AtomicLong(0L);
                AtomicLong discoverItemsWithNoMatchingFieldCount = new AtomicLong(0L);
                AtomicLong discoverItemsWithMatchingFieldCount = new AtomicLong(0L);
                AtomicLong failedNuixItems = new AtomicLong(0L);
                AtomicLong matchedItemsCount = new AtomicLong(0L);
                // Concurrent set of every field name written into custom metadata, listed in the
                // final log.
                Set<String> matchedFields = ConcurrentHashMap.newKeySet();
                // Total items tagged per tag name across all pages; a page's counts are added
                // after that page's tags are applied.
                Map<String, AtomicLong> taggedItemsCounts = new ConcurrentHashMap<>();
                numericFieldNames = ConcurrentHashMap.newKeySet();
                evaluatedDiscoverFields = new HashSet<>();

                // Three fixed stages plus one for each enabled tag source. For example, tagging
                // saved searches and binders gives stageCount = 5.
                stageCount = 3;
                if(tagSavedSearchesInNuix) stageCount++;
                if(tagProductionsInNuix) stageCount++;
                if(tagBindersInNuix) stageCount++;

                stageId++;
                stageName = iu.getString("DiscoverRetrieveMetadataOperation.Stage.QueryingDiscoverFields");

                // Each configurable string is replaced in place by its parameter-evaluated form
                // before anything below reads it.
                scope = executionContext.evalParameters(scope, this);
                discoverItemSourceIdentifier = executionContext.evalParameters(discoverItemSourceIdentifier, this);
                discoverNamedFieldMatchSourceIdentifier = executionContext.evalParameters(discoverNamedFieldMatchSourceIdentifier, this);
                nuixTagMatchingItems =  executionContext.evalParameters(nuixTagMatchingItems, this);
                exportCsvLocation = executionContext.evalParameters(exportCsvLocation, this);

                // parseInt throws if the parameter does not evaluate to an integer; the Throwable
                // handler then puts the operation into the ERROR state.
                discoverCaseId = Integer.parseInt(executionContext.evalParameters("{discover_case_id}", this));
                // The REST client has to be ready before the source lookups and the saved search,
                // production and binder queries below.
                initializeDiscoverClient();

                addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.DiscoverScope", discoverItemSourceType.toString()));

                // For ALL_ITEMS no lookup is made, so the initial value is what later reaches
                // getDocumentQuerySearchRunId.
                String itemSourceIdentifier = "";
                if (discoverItemSourceType != DiscoverItemSourceType.ALL_ITEMS){
                    // There is no default branch, so any other source type leaves the identifier
                    // unchanged.
                    switch (discoverItemSourceType) {
                        case SAVED_SEARCH:
                            itemSourceIdentifier = discoverRestClient.getSavedSearch(discoverCaseId, discoverItemSourceIdentifierType, discoverItemSourceIdentifier);
                            break;
                        case PRODUCTION:
                            itemSourceIdentifier = discoverRestClient.getProduction(discoverCaseId, discoverItemSourceIdentifierType, discoverItemSourceIdentifier);
                            break;
                        case BINDER:
                            itemSourceIdentifier = discoverRestClient.getBinder(discoverCaseId, discoverItemSourceIdentifierType, discoverItemSourceIdentifier);
                            break;
                    }
                    addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.DiscoverScopeIdentifierName",
                            discoverItemSourceType.toString(), itemSourceIdentifier));
                }

                // Only the first column of each TSV row is read, and it is appended to
                // discoverFields as a field name; any other columns are ignored. A null path
                // becomes an empty string before evaluation.
                if(useDiscoverFieldsFile){
                    if(discoverFieldsFile == null){ discoverFieldsFile = ""; }
                    discoverFieldsFile = executionContext.evalParameters(discoverFieldsFile, this);
                    List<Object[]> rows =  FileUtils.loadVariableColumnTsv(new File(discoverFieldsFile));
                    for(Object[] row : rows) {
                        discoverFields.add(row[0].toString());
                    }
                    addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.DiscoverFieldsFile", discoverFieldsFile));
                }

                // Evaluating into a set removes duplicate field names, including ones that differ
                // only before evaluation.
                for(String field : discoverFields) {
                    String fieldName = executionContext.evalParameters(field, this);
                    evaluatedDiscoverFields.add(fieldName);
                }

                // If discover field identifier is used, we need to add it
                if(discoverMatchSource == DiscoverMatchSource.NAMED_FIELD && !evaluatedDiscoverFields.contains(discoverNamedFieldMatchSourceIdentifier)){
                    LOGGER.info("Adding discover named field identifier to list of fields");
                    evaluatedDiscoverFields.add(discoverNamedFieldMatchSourceIdentifier);
                    addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.AddedDiscoverMatchSourceField", discoverNamedFieldMatchSourceIdentifier));
                }

                // The header is written once here, and writeCsvRow later appends one line per
                // document using the same column mapping.
                if(exportCsv){
                    // Add header
                    if(exportCsvLocation == null){ exportCsvLocation = ""; }
                    discoverExportCsvLocation = Paths.get(exportCsvLocation);

                    addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.ExportCsvLocation",
                            discoverExportCsvLocation.toFile().getAbsolutePath()));

                    // Example with DOCUMENT_ID matching and fields {Author, Title}: the header is
                    // "Document ID, Author, Title" and the mapping is Document ID→0, Author→1,
                    // Title→2, though Author and Title may swap places with set order.
                    int columnId = 0;
                    StringBuilder header = new StringBuilder();
                    exportCsvColumnMapping = new HashMap<>();

                    // The first column is the field used to match to Discover this is the document ID or discoverNamedFieldMatchSourceIdentifier
                    String firstColumnIdentifier = "";
                    if(discoverMatchSource == DiscoverMatchSource.DOCUMENT_ID)
                        firstColumnIdentifier = "Document ID";
                    else
                        firstColumnIdentifier = discoverNamedFieldMatchSourceIdentifier;

                    // Column 0 is reserved for the match identifier. With NAMED_FIELD matching,
                    // the named field therefore maps to 0, and writeCsvRow fills it from the
                    // document's own field list.
                    exportCsvColumnMapping.put(firstColumnIdentifier, columnId);
                    header.append(FormattingUtils.encodeForCsv(firstColumnIdentifier));
                    columnId++;

                    // We load the rest of the fields
                    for(String field : evaluatedDiscoverFields) {
                        //We skip the Match source because it is the first column
                        if(field.equals(firstColumnIdentifier)) { continue; }
                        header.append(", ");
                        header.append(FormattingUtils.encodeForCsv(field));
                        // columnId advances only for fields that are written to the header, so
                        // header positions and mapped indexes stay aligned.
                        exportCsvColumnMapping.putIfAbsent(field, columnId);
                        columnId++;
                    }

                    // Missing parent directories and the file itself are created before the header
                    // is written.
                    if(!Files.exists(discoverExportCsvLocation.getParent())) {
                        Files.createDirectories(discoverExportCsvLocation.getParent());
                    }
                    if(!Files.exists(discoverExportCsvLocation)) {
                        Files.createFile(discoverExportCsvLocation);
                    }

                    // Handles writing header to csv.
                    FileUtils.writeToFile(header, discoverExportCsvLocation);
                }

                // Name → set of Discover internal document IDs. The sets are filled one at a time
                // before paging and are only read by the parallel workers afterwards.
                Map<String, Set<Integer>> savedSearches = new ConcurrentHashMap<>();
                Map<String, Set<Integer>> productions = new ConcurrentHashMap<>();
                Map<String, Set<Integer>> binders = new ConcurrentHashMap<>();

                // One progress counter serves every stage; each stage resets it after finishing so
                // the next starts from zero.
                countItemsProcessed = new AtomicLong(0L);

                // Stage for saved-search membership. A DiscoverRestException for one search only
                // adds a warning and leaves that search out of the map, so no item is tagged with
                // it; the loop then moves on.
                if(tagSavedSearchesInNuix) {
                    stageId++;
                    stageName = iu.getString("DiscoverRetrieveMetadataOperation.Stage.RetrievingSavedSearches");
                    List<DiscoverObject> discoverSavedSearches = discoverRestClient.getSavedSearches(discoverCaseId);
                    countItemsToProcess = discoverSavedSearches.size();

                    for (DiscoverObject savedSearch : discoverSavedSearches) {
                        // A stop request is checked between searches and jumps straight to the
                        // outer handler, which calls trackStopped.
                        if (stopRequested) { throw new WorkflowExecutionStopRequested(); }

                        Set<Integer> discoverInternalDocumentIds = ConcurrentHashMap.newKeySet();
                        addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.SavedSearch", savedSearch.getName()));
                        try {
                            queryDocumentIds(DiscoverItemSourceType.SAVED_SEARCH, savedSearch, discoverInternalDocumentIds);
                            savedSearches.put(savedSearch.getName(), discoverInternalDocumentIds);
                        } catch (DiscoverRestException e) {
                            LOGGER.error("Failed to retrieve document ids for saved search " + savedSearch.getName(), e);
                            addWarning(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.ExistsButNoPermissionSavedSearch", savedSearch.getName()));
                        }
                        countItemsProcessed.incrementAndGet();
                    }
                    // Both counters return to zero so the next stage's progress starts from 0%.
                    countItemsToProcess = 0L;
                    countItemsProcessed.set(countItemsToProcess);
                }

                // Same pattern as the saved-search stage, for productions: failures become
                // warnings and leave the production out of the map.
                if(tagProductionsInNuix) {
                    stageId++;
                    stageName = iu.getString("DiscoverRetrieveMetadataOperation.Stage.RetrievingProductions");
                    List<DiscoverObject> discoverProductions = discoverRestClient.getProductions(discoverCaseId);
                    countItemsToProcess = discoverProductions.size();

                    for (DiscoverObject production : discoverProductions) {
                        if (stopRequested) { throw new WorkflowExecutionStopRequested(); }

                        Set<Integer> discoverInternalDocumentIds = ConcurrentHashMap.newKeySet();
                        addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.Production", production.getName()));
                        try {
                            queryDocumentIds(DiscoverItemSourceType.PRODUCTION, production, discoverInternalDocumentIds);
                            productions.put(production.getName(), discoverInternalDocumentIds);
                        } catch (DiscoverRestException e) {
                            LOGGER.error("Failed to retrieve document ids for production " + production.getName(), e);
                            addWarning(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.ExistsButNoPermissionProduction", production.getName()));
                        }
                        countItemsProcessed.incrementAndGet();
                    }

                    countItemsToProcess = 0L;
                    countItemsProcessed.set(countItemsToProcess);
                }

                // Same pattern again, for binders.
                if(tagBindersInNuix) {
                    stageId++;
                    stageName = iu.getString("DiscoverRetrieveMetadataOperation.Stage.RetrievingBinders");
                    List<DiscoverObject> discoverBinders = discoverRestClient.getBinders(discoverCaseId);
                    countItemsToProcess = discoverBinders.size();

                    for (DiscoverObject binder : discoverBinders) {
                        if (stopRequested) { throw new WorkflowExecutionStopRequested(); }

                        Set<Integer> discoverInternalDocumentIds = ConcurrentHashMap.newKeySet();
                        addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.Binder", binder.getName()));
                        try {
                            queryDocumentIds(DiscoverItemSourceType.BINDER, binder, discoverInternalDocumentIds);
                            binders.put(binder.getName(), discoverInternalDocumentIds);
                        } catch (DiscoverRestException e) {
                            LOGGER.error("Failed to retrieve document ids for binder " + binder.getName(), e);
                            addWarning(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.ExistsButNoPermissionBinder", binder.getName()));
                        }
                        countItemsProcessed.incrementAndGet();
                    }

                    countItemsToProcess = 0L;
                    countItemsProcessed.set(countItemsToProcess);
                }

                // No stageId increment here, so this search step shares the stage number reached
                // by the stage before it.
                stageName = iu.getString("DiscoverRetrieveMetadataOperation.Stage.SearchingForItems");
                addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Log.Scope", scope));
                LOGGER.info("Searching for items to update: " + scope);
                Set<Item> itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
                // Progress in this step counts the scope items that the loop below walks through.
                countItemsToProcess = itemsToUpdate.size();
                LOGGER.info("Got " + countItemsToProcess + " items");
                addExecutionLog(iu.getNumeralString("DiscoverRetrieveMetadataOperation.Log.ScopeCount", countItemsToProcess));

                // Builds map between the two match sources, in case it is using document ID
                // we need map between document ID and item
                Map<String, Item> nuixItems = new HashMap<>();
                // Builds the lookup from match key to item. With GUID the key is the item's GUID.
                // With DOCUMENT_ID it is the document number of the first production set entry
                // whose item is this same item, and items with no such entry are left out. A later
                // item with the same key replaces an earlier one.
                for (Item item : itemsToUpdate) {
                    if(nuixMatchSource == DiscoverMatchSource.GUID)
                        nuixItems.put(item.getGuid(), item);
                    else if (nuixMatchSource == DiscoverMatchSource.DOCUMENT_ID){
                        String key;
                        Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();
                        for(ProductionSetItem productionSetItem : productionSetItems){
                            key = productionSetItem.getDocumentNumber().toString();
                            // The entry is only used when it refers back to this item, so a
                            // document number that belongs to another item is never taken as this
                            // item's key.
                            if(!productionSetItem.getItem().getGuid().equals(item.getGuid()))
                                continue;
                            nuixItems.put(key, item);
                            break;
                        }
                    }

                    countItemsProcessed.incrementAndGet();
                }

                // Resets the progress state for the metadata stage. A countItemsToProcess of zero
                // also marks the first page, so the total is logged only once.
                countItemsReceived = new AtomicLong(0L);
                countItemsProcessed.set(0L);
                countItemsToProcess = 0L;
                stageId++;
                int page = 0;
                stageName = iu.getString("DiscoverRetrieveMetadataOperation.Stage.RetrievingMetadata");
                // A search run id to be able to retrieve a segment at a time
                int searchRunId = discoverRestClient.getDocumentQuerySearchRunId(discoverCaseId, discoverItemSourceType, itemSourceIdentifier);
                while (true) {
                    if (stopRequested) {
                        throw new WorkflowExecutionStopRequested();
                    }

                    // Pages hold 1000 documents and carry only the evaluated fields; only the
                    // first case and its first search result are read.
                    DocumentSearchResultsResponse response = discoverRestClient.queryDocumentsResponse(discoverCaseId, searchRunId, 1000, page, evaluatedDiscoverFields);

                    List<DiscoverDocument> responseDocuments = response.getData().getCases().get(0).getSearchResults().get(0).getDocuments();

                    int documentsCount = response.getData().getCases().get(0).getSearchResults().get(0).getCount();
                    // The total is logged on the first page only, since countItemsToProcess is
                    // non-zero after the assignment below.
                    if(countItemsToProcess == 0L)
                        addExecutionLog(iu.getNumeralString("DiscoverRetrieveMetadataOperation.Log.DiscoverScopeCount", documentsCount));

                    countItemsToProcess = documentsCount;

                    // The page is split into chunks whose size comes from ItemsUtils with 100
                    // passed in, and each chunk is handed to a worker as an iterator.
                    Partitioner<DiscoverDocument> partitioner = new FixedSizeChunkPartitioner<>(responseDocuments, ItemsUtils.getPartitionerChunkSize(100, this));

                    // Parallel process all items returned in this query
                    Set<Item> matchedItems = ConcurrentHashMap.newKeySet();
                    Map<String, ConcurrentLinkedQueue<Item>> matchedItemsTags = new ConcurrentHashMap<>();
                    try {
                        // Workers write shared state only through atomics and concurrent
                        // collections; nuixItems and the membership maps are only read here.
                        Parallel.forEachPartitioned(partitioner, (Iterator<DiscoverDocument> iterator) -> {
                            // The stop flag is checked once per chunk, before its first document.
                            if (stopRequested) {
                                throw new WorkflowExecutionStopRequested();
                            }

                            while (iterator.hasNext()) {

                                boolean itemFailed = false;
                                // Counted before the document is read, so documents that are
                                // skipped or fail still advance progress.
                                countItemsProcessed.incrementAndGet();

                                String discoverIdentifier = null;
                                // Stays empty until a match is made, so failures before matching
                                // are logged with an empty GUID.
                                String nuixGuid = "";
                                try {
                                    DiscoverDocument discoverDocument = iterator.next();
                                    int discoverInternalId = discoverDocument.getId();

                                    List<DiscoverDocumentField> fields = discoverDocument.getFields();
                                    // The identifier is either the document ID or the first value
                                    // of the named field; it stays null when the named field is
                                    // absent from the document.
                                    if (discoverMatchSource == DiscoverMatchSource.DOCUMENT_ID) {
                                        discoverIdentifier = discoverDocument.getDocumentId();
                                    }
                                    else if (discoverMatchSource == DiscoverMatchSource.NAMED_FIELD) {
                                        for (DiscoverDocumentField field : fields) {
                                            if (field.getName().equals(discoverNamedFieldMatchSourceIdentifier)){
                                                discoverIdentifier = field.getValues().get(0).getValue();
                                                break;
                                            }
                                        }
                                    }

                                    // Write fields to csv
                                    if(exportCsv){
                                        // A CSV row is written for every returned document,
                                        // matched or not, before matching happens.
                                        writeCsvRow(discoverDocument);
                                    }

                                    // The continue is inside the try, so it moves to the next
                                    // document in this chunk without counting a failure.
                                    if(discoverIdentifier == null){
                                        discoverItemsWithoutFieldCount.incrementAndGet();
                                        continue;
                                    }

                                    // A document whose identifier is not among the scope items'
                                    // keys is counted and skipped; nothing is written to Nuix for
                                    // it.
                                    Item nuixItem = nuixItems.get(discoverIdentifier);
                                    if(nuixItem == null){
                                        discoverItemsWithNoMatchingFieldCount.incrementAndGet();
                                        LOGGER.warn("Cannot match Discover identifier " + discoverIdentifier + " to a Nuix item in scope");
                                        continue;
                                    }
                                    // Else, we match the Nuix item
                                    matchedItemsCount.incrementAndGet();
                                    nuixGuid = nuixItem.getGuid();

                                    discoverItemsWithMatchingFieldCount.incrementAndGet();

                                    // Update Nuix item
                                    if(exportFieldsToCustomMetadata) {
                                        try {
                                            // Every returned field is stored under its own name
                                            // with its first value, and a null value is stored as
                                            // an empty string. An error here marks the item failed
                                            // but does not stop the tagging below.
                                            ItemCustomMetadataMap itemCustomMetadata = nuixItem.getCustomMetadata();

                                            // For each field in document
                                            for (DiscoverDocumentField field : fields) {
                                                String fieldName = field.getName();
                                                String value = "";
                                                matchedFields.add(field.getName());
                                                if (field.getValues().get(0).getValue() != null) {
                                                    value = field.getValues().get(0).getValue();
                                                }
                                                itemCustomMetadata.put(fieldName, value);
                                            }

                                        } catch (Exception e) {
                                            LOGGER.error("Cannot handle Discover fields", e);
                                            itemFailed = true;
                                        }
                                    }

                                    if(tagMatchingItemsInNuix) {
                                        // Track item to tag later, we do this in a batch to use Nuix API of tag many at the same time
                                        matchedItems.add(nuixItem);
                                    }

                                    // Tag which saved searches the item belongs to
                                    if(tagSavedSearchesInNuix) {
                                        // If tag prefix ends with "|" we keep it as it is, if not, we add it
                                        String tagPrefix = savedSearchTagPrefix;
                                        // A prefix "Discover" becomes "Discover|", so a saved
                                        // search named "Q1" gives the tag "Discover|Q1"; a prefix
                                        // that already ends in "|" is used as it is.
                                        if(!tagPrefix.endsWith("|"))
                                            tagPrefix += "|";
                                        // Membership is tested against the internal ID, not the
                                        // match identifier; the item is queued under every saved
                                        // search that contains the document.
                                        for(Map.Entry<String, Set<Integer>> entry: savedSearches.entrySet()){
                                            if(!entry.getValue().contains(discoverInternalId))
                                                continue;
                                            String tagNameValue = tagPrefix + entry.getKey();
                                            ConcurrentLinkedQueue<Item> itemsList = new ConcurrentLinkedQueue<>();
                                            // putIfAbsent makes concurrent workers that race on a
                                            // new tag name share one queue, so no item is lost
                                            // when two workers create the same tag at once.
                                            ConcurrentLinkedQueue<Item> existingItemsList = matchedItemsTags.putIfAbsent(tagNameValue, itemsList);
                                            if (existingItemsList == null)
                                                existingItemsList = itemsList;
                                            existingItemsList.add(nuixItem);
                                        }
                                    }

                                    // Tag which productions the item belongs to
                                    if(tagProductionsInNuix) {
                                        // If tag prefix ends with "|" we keep it as it is, if not, we add it
                                        String tagPrefix = productionsTagPrefix;
                                        // Same prefix rule as for saved searches, applied to the
                                        // production tag prefix.
                                        if(!tagPrefix.endsWith("|"))
                                            tagPrefix += "|";
                                        for(Map.Entry<String, Set<Integer>> entry: productions.entrySet()){
                                            if(!entry.getValue().contains(discoverInternalId))
                                                continue;
                                            String tagNameValue = tagPrefix + entry.getKey();
                                            ConcurrentLinkedQueue<Item> itemsList = new ConcurrentLinkedQueue<>();
                                            ConcurrentLinkedQueue<Item> existingItemsList = matchedItemsTags.putIfAbsent(tagNameValue, itemsList);
                                            if (existingItemsList == null)
                                                existingItemsList = itemsList;
                                            existingItemsList.add(nuixItem);
                                        }
                                    }

                                    // Tag which binders the item belongs to
                                    if(tagBindersInNuix) {
                                        // If tag prefix ends with "|" we keep it as it is, if not, we add it
                                        String tagPrefix = binderTagPrefix;
                                        // Same prefix rule, applied to the binder tag prefix.
                                        if(!tagPrefix.endsWith("|"))
                                            tagPrefix += "|";
                                        for(Map.Entry<String, Set<Integer>> entry: binders.entrySet()){
                                            if(!entry.getValue().contains(discoverInternalId))
                                                continue;
                                            String tagNameValue = tagPrefix + entry.getKey();
                                            ConcurrentLinkedQueue<Item> itemsList = new ConcurrentLinkedQueue<>();
                                            ConcurrentLinkedQueue<Item> existingItemsList = matchedItemsTags.putIfAbsent(tagNameValue, itemsList);
                                            if (existingItemsList == null)
                                                existingItemsList = itemsList;
                                            existingItemsList.add(nuixItem);
                                        }
                                    }

                                    // Thrown only after tagging, so an item whose metadata failed
                                    // is still tagged but is counted as failed.
                                    if (itemFailed){
                                        throw new Exception("Item encountered errors");
                                    }
                                } catch (Exception e){
                                    // Any per-document exception is counted and logged, and the
                                    // loop continues with the next document of the chunk.
                                    failedNuixItems.incrementAndGet();
                                    LOGGER.error("Cannot handle item " + nuixGuid, e);
                                }
                            }
                        }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                        // After processing all items, add tags to matched items if we have a tag
                        if(tagMatchingItemsInNuix) {
                            LOGGER.info("Tagging " + matchedItems.size() + " matching items");
                            // One bulk tag call applies the matching-items tag to this page's
                            // matched items.
                            executionContext.nuixUtilities.getBulkAnnotater().addTag(nuixTagMatchingItems, matchedItems);
                        }

                        // After processing the page, let's tag collected items by tag name
                        for (String tagName : matchedItemsTags.keySet()) {
                            ConcurrentLinkedQueue<Item> items = matchedItemsTags.get(tagName);
                            LOGGER.info("Tagging " + items.size() + " item(s) as " + tagName);
                            executionContext.nuixUtilities.getBulkAnnotater().addTag(tagName, items);
                            AtomicLong taggedItemsCount = taggedItemsCounts.get(tagName);
                            if (taggedItemsCount == null){
                                taggedItemsCount = new AtomicLong(0);
                                taggedItemsCounts.put(tagName, taggedItemsCount);
                            }
                            taggedItemsCount.addAndGet(items.size());
                        }
                    } catch (WorkflowExecutionStopRequested e){
                        trackStopped();
                        return;
                    }

                    // Example: a reported count of 2500 gives pages 0, 1 and 2 of 1000, 1000 and
                    // 500 documents, and the received total reaches 2500 after page 2, which ends
                    // the loop.
                    countItemsReceived.addAndGet(response.getData().getCases().get(0).getSearchResults().get(0).getDocuments().size());
                    if(countItemsReceived.get() >= response.getData().getCases().get(0).getSearchResults().get(0).getCount()){
                        // We have received all items

                        // Add errors about unmatched items to execution log if there are any
                        if(failedNuixItems.get() > 0){
                            addWarning(iu.getNumeralString("DiscoverRetrieveMetadataOperation.Error.FailedItems", failedNuixItems.get()));
                        }
                        // Label used in the warnings for the Discover-side match source.
                        String discoverMatchingSourceIdentifier = (discoverMatchSource == DiscoverMatchSource.DOCUMENT_ID) ? "Document ID" : discoverNamedFieldMatchSourceIdentifier;
                        if(discoverItemsWithoutFieldCount.get() > 0){
                            addWarning(iu.getNumeralFormattedString("DiscoverRetrieveMetadataOperation.Error.DiscoverItemsWithNoField", discoverItemsWithoutFieldCount.get(), discoverMatchingSourceIdentifier));
                        }
                        if(discoverItemsWithNoMatchingFieldCount.get() > 0){
                            addWarning(iu.getNumeralFormattedString("DiscoverRetrieveMetadataOperation.Error.DiscoverItemsWithNoMatchingField", discoverItemsWithNoMatchingFieldCount.get(), discoverMatchingSourceIdentifier));
                        }
                        // Example: 120 lookup entries and 100 matches give a warning for 20
                        // unmatched Nuix items.
                        long nuixItemsWithoutMatchCount = nuixItems.size()-matchedItemsCount.get();
                        if(nuixItemsWithoutMatchCount > 0){
                            addWarning(iu.getNumeralString("DiscoverRetrieveMetadataOperation.Error.NuixItemsNotMatched", nuixItemsWithoutMatchCount));
                        }
                        addExecutionLog(iu.getNumeralString("DiscoverRetrieveMetadataOperation.Log.MatchedItems", matchedItemsCount.get()));
                        if(tagMatchingItemsInNuix) {
                            addExecutionLog(iu.getNumeralFormattedString("DiscoverRetrieveMetadataOperation.Log.TaggedMatchedItems", matchedItemsCount.get(), nuixTagMatchingItems));
                        }
                        // Per-tag totals across all pages, logged in case-insensitive alphabetical
                        // order.
                        if(tagSavedSearchesInNuix || tagProductionsInNuix || tagBindersInNuix) {
                            List<String> tags = new ArrayList<>();
                            tags.addAll(taggedItemsCounts.keySet());
                            tags.sort(String::compareToIgnoreCase);
                            for (String tag : tags) {
                                addExecutionLog(iu.getNumeralFormattedString("DiscoverRetrieveMetadataOperation.Log.TaggedMatchedItems", taggedItemsCounts.get(tag).get(), tag));
                            }
                        }
                        // Add fields retrieved to log
                        if(exportFieldsToCustomMetadata) {
                            List<String> matchedFieldsSorted = new ArrayList<>();
                            matchedFieldsSorted.addAll(matchedFields);
                            matchedFieldsSorted.sort(String::compareToIgnoreCase);
                            if(matchedFieldsSorted.size() > 0) {
                                addExecutionLog(iu.getFormattedString("DiscoverRetrieveMetadataOperation.Error.FieldsRetrieved", String.join(", ", matchedFieldsSorted)));
                            } else {
                                addExecutionLog(iu.getString("DiscoverRetrieveMetadataOperation.Error.NoFieldsRetrieved"));
                            }
                        }

                        // A stop requested while the summary was being written still ends the run
                        // as stopped rather than finished.
                        if(stopRequested){
                            throw new WorkflowExecutionStopRequested();
                        }

                        trackFinished();
                        break;
                    }
                    // Not the last page yet, so the next request asks for the following page index
                    // of the same search run.
                    page++;
                }
            } catch (WorkflowExecutionStopRequested e) {
                trackStopped();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread is named after the operation so it can be recognised in thread dumps and
        // logs.
        startTriggerThread.setName("Automate - Operation "+getOperationName());
        startTriggerThread.start();
    }

    /**
     * Synchronized because parallel workers call it, and each call opens, appends and closes the
     * file, so rows cannot interleave. The row width equals the number of mapped columns, and each
     * field is placed at its mapped index.
     */
    private synchronized void writeCsvRow(DiscoverDocument document) {
        String[] row = new String[exportCsvColumnMapping.size()];

        // With DOCUMENT_ID matching, column 0 holds the document ID, which does not come from the
        // field list; with NAMED_FIELD matching, the named field fills column 0 through the
        // mapping.
        if(discoverMatchSource == DiscoverMatchSource.DOCUMENT_ID)
            row[0] = document.getDocumentId();

        // For each row, load the values
        for(DiscoverDocumentField field: document.getFields()){
            String fieldName = field.getName();

            int columnId = exportCsvColumnMapping.get(fieldName);

            String fieldValue = "";
            // The first value item is the field value
            if(field.getValues().get(0).getValue() != null) {
                // Only the first value of a field is exported, CSV-encoded; a null value leaves an
                // empty string.
                fieldValue = FormattingUtils.encodeForCsv(field.getValues().get(0).getValue());
            }

            // If a field name occurs twice in a document, the first occurrence keeps the cell.
            if(row[columnId] == null){
                row[columnId] = fieldValue;
            }
        }

        // The file is reopened in append mode for each row, so rows go after the header and any
        // earlier rows, and CREATE recreates it if it is missing.
        try (final Writer writer = new OutputStreamWriter(
                Files.newOutputStream(
                        discoverExportCsvLocation,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND
                ), StandardCharsets.UTF_8
        )) {
            // Each row starts with a newline, so the file never ends with a trailing line break
            // after the last row.
            writer.write("\n" + String.join(", ", row));
        } catch (IOException e) {
            LOGGER.error("Failed to write to export CSV file", e);
        }
    }

    /**
     * Collects the internal IDs of every document in one saved search, production or binder into
     * the caller's set, fetching 1000 per page of a single search run until the received count
     * reaches the reported total. A stop request throws WorkflowExecutionStopRequested out to the
     * caller's outer handler.
     */
    private void queryDocumentIds(DiscoverItemSourceType itemSourceType, DiscoverObject itemSourceIdentifier, Set<Integer> discoverInternalDocumentIds) throws DiscoverRestException {
        DocumentSearchResultsResponse response;
        int page = 0;
        int itemsReceived = 0;
        int searchRunId = discoverRestClient.getDocumentInternalIdSearchRunId(discoverCaseId, itemSourceType, itemSourceIdentifier.getName());
        while(true){
            if(stopRequested) { throw new WorkflowExecutionStopRequested(); }

            response = discoverRestClient.queryDocumentInternalId(discoverCaseId, searchRunId, 1000, page);

            List<DiscoverDocument> responseDocuments = response.getData().getCases().get(0).getSearchResults().get(0).getDocuments();
            for (DiscoverDocument document : responseDocuments) {
                discoverInternalDocumentIds.add(document.getId());
            }
            // Pages are counted by documents received; a full result set of 2300 needs pages 0 to
            // 2.
            itemsReceived += responseDocuments.size();

            if(itemsReceived >= response.getData().getCases().get(0).getSearchResults().get(0).getCount()){
                break;
            }
            page++;
        }
    }

    /**
     * Overall progress is (stageId + fraction of the current stage) / stageCount. For example,
     * with stageCount 3, stageId 2 and 500 of 1000 documents processed, the result is 2.5 / 3 ≈
     * 0.833.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;
        double stagePercent = 0.0;

        // With no known total the stage fraction stays 0, which also avoids dividing by zero.
        if(countItemsToProcess > 0){
            stagePercent = (double)countItemsProcessed.get() / (double)countItemsToProcess;
        }

        if(stageCount > 0){
            percentageComplete = ((double)stageId + stagePercent) / (double)stageCount;
        }

        // Below 100% until FINISHED and above 0% once started, so an unfinished run never reads as
        // done and a started run never reads as idle.
        if(executionState != ExecutionState.FINISHED){
            percentageComplete = Math.min(percentageComplete,0.9999);
        }

        if(executionState != ExecutionState.NOT_STARTED){
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * Builds a display string such as "83.33% / stage name / processed count". The percentage
     * comes from getNormalizedPercentageComplete and is left out when it is NaN.
     */
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%",percentageComplete*100.0);
        }

        if (stageName != null && stageName.length()>0){
            if(result.length() > 0) {
                result += " / ";
            }
            result += stageName;

            // The processed count is shown only while a stage has a known total and the counter
            // exists, which it does not before startTriggered creates it.
            if(countItemsToProcess > 0 && countItemsProcessed != null){
                result += " / ";
                result += iu.getNumeralString("DiscoverRetrieveMetadataOperation.Progress.ItemsProcessed", countItemsProcessed.get());
            }
        }

        return result;
    }
}

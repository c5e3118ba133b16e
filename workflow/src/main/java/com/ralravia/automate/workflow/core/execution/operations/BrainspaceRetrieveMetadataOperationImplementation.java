/*
 * Copies field values, classifier scores and tag choices from a Brainspace dataset onto the
 * matching Nuix case items, as custom metadata and tags. startTriggered does all the work on a
 * background thread. It reads the dataset's facets to find numeric and score fields, builds a
 * query for the whole dataset or one notebook, and indexes the in-scope case items by GUID. It
 * then pages through the search results, handles each page in parallel chunks, and applies tags
 * once each page is done. The progress fields are written by that thread and read by the two
 * progress getters, which report two stages.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.usebrainspacedataset.BrainspaceScopeType;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceNotebookDoesNotExistException;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceObject;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceRestClient;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceSearchResponse;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceTagDefinition;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

@SuppressWarnings("CodeBlock2Expr")
public class BrainspaceRetrieveMetadataOperationImplementation extends BrainspaceRetrieveMetadataOperation {
    /**
     * The logger is obtained for the parent operation class, so messages from this implementation
     * appear under that logger's category.
     */
    static private final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceRetrieveMetadataOperation.class);

    /**
     * Progress state written by the worker thread and read by the progress getters; transient
     * keeps it out of Java serialization of the operation. stageName holds the localized label
     * shown in the printable progress.
     */
    transient private String stageName;
    /**
     * Item total for the current stage: the size of the case search in stage 0, then Brainspace's
     * total result count in stage 1. Zero is treated by both getters as no per-item progress yet.
     */
    transient private long countItemsToProcess;
    /**
     * Atomic because parallel workers increment it at the same time. It is created inside the
     * worker thread, so it is null until that point; getPrintablePercentageComplete checks for
     * that, and getPercentageComplete only reads it once countItemsToProcess is positive, which is
     * set after it exists.
     */
    transient private AtomicLong countItemsProcessed;
    /**
     * stageCount is set to 2 and stageId moves from 0 to 1. While stageCount is still 0,
     * getPercentageComplete skips the division and reports 0.
     */
    transient private int stageCount;
    transient private int stageId;

    /**
     * Both sets are rebuilt from the dataset facets at the start of each run and only read by the
     * workers afterwards, so plain HashSets are used. classifierFieldNames is always a subset of
     * numericFieldNames.
     */
    transient private Set<String> classifierFieldNames;
    transient private Set<String> numericFieldNames;

    @Override
    public void startTriggered() throws Exception {
        // Running everything on this thread lets startTriggered return at once; failures are
        // caught inside and reported through exception and executionState rather than thrown to
        // the caller.
        startTriggerThread = new Thread(() -> {
            try {
                // These counters add up across every page and every worker thread, and are turned
                // into warnings and log lines only after the last page.
                AtomicLong brainspaceItemsWithoutNuixGuidCount = new AtomicLong(0);
                AtomicLong brainspaceItemsWithNoMatchingNuixGuidCount = new AtomicLong(0);
                AtomicLong brainspaceItemsWithMatchingNuixGuidCount = new AtomicLong(0);
                AtomicLong failedNuixItems = new AtomicLong(0);
                AtomicLong matchedItemsCount = new AtomicLong(0);

                // Records every field key seen on any matched item, "Nuix GUID" included, so the
                // final report can list the requested fields that actually came back.
                Set<String> matchedFields = ConcurrentHashMap.newKeySet();

                // Totals per effective tag name across all pages, since the same tag and value can
                // recur on several pages.
                Map<String, AtomicLong> taggedItemsCounts = new ConcurrentHashMap<>();

                // Fresh sets each run, so a rerun against a different dataset does not keep the
                // previous run's field classification.
                classifierFieldNames = new HashSet<>();
                numericFieldNames = new HashSet<>();

                // Pull out our values and resolve any parameters
                scope = executionContext.evalParameters(scope, this);
                matchingItemsTagName = executionContext.evalParameters(matchingItemsTagName, this);
                retrieveBrainspaceTagsAddPrefixName = executionContext.evalParameters(retrieveBrainspaceTagsAddPrefixName, this);

                // Some Brainspace API information
                String apiUrl = executionContext.evalParameters("{wfn_brainspace_api_url}", this);
                // The API key is resolved through the protected-parameter path, unlike the URL and
                // fingerprint, which are ordinary parameters.
                String apiKey = executionContext.evalProtectedParameter("{wfn_brainspace_api_key_protected}");
                String certificateFingerprint = executionContext.evalParameters("{wfn_brainspace_api_certificate_fingerprint}", this);
                // The dataset id is reused for every REST call below: details, notebook lookup,
                // tag list, search and per-document tag retrieval.
                Integer datasetId = executionContext.evalIntParameter("{brainspace_dataset_id}", this);

                BrainspaceRestClient brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);

                // Start out by deciding the names of fields added to Brainspace that carry
                // numeric values and classifier scores
                Map<String,Object> datasetDetails = brainspaceRestClient.getDatasetDetails(datasetId);
                // Each facet is a map with at least "name" and "type". When the dataset has no
                // facets, both name sets stay empty, so every value is stored as text and no
                // classifier scores are requested.
                Object facetsObject = datasetDetails.get("facets");
                if(facetsObject != null) {
                    List<Map<String, Object>> facets = (List<Map<String, Object>>) facetsObject;
                    for (Map<String, Object> facet : facets) {
                        // A facet with no name would throw here; the outer Throwable handler then
                        // puts the operation in ERROR.
                        String fieldName = facet.get("name").toString();
                        if ("NumericField".equals(facet.get("type"))) {
                            numericFieldNames.add(fieldName);
                            // String.contains is case-sensitive, so a facet named "relevance
                            // score" is treated as a classifier score but one named "Score" is
                            // only a numeric field.
                            if(fieldName.contains("score")){
                                // If a Brainspace field name contains "score" to us it is a Brainspace Classifier Score
                                LOGGER.info("Detected Classifier field " + fieldName);
                                classifierFieldNames.add(fieldName);
                            }else{
                                // If the field isn't a classifier score to us, it is just numeric field
                                LOGGER.info("Detected NumericField " + fieldName);
                            }
                        }
                    }
                }

                // First we need to identify the Brainspace 'query' for the scoping of
                // this update operation
                addExecutionLog(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Log.BrainspaceScope", LocalizableEnumUtils.getLocalizedString(brainspaceScopeType)));
                // "*:*" matches every document, which is the ENTIRE_DATASET case. Only the
                // NOTEBOOK scope replaces it with a narrower query.
                String brainspaceQuery = "((*:*))"; // Initial setting, brainspaceScopeType.ENTIRE_DATASET
                // Any scope type other than NOTEBOOK keeps the whole-dataset query.
                if (brainspaceScopeType.equals(BrainspaceScopeType.NOTEBOOK)){
                    try{
                        // Get the notebook details from Brainspace
                        BrainspaceObject brainspaceNotebook = brainspaceRestClient.getNotebook(datasetId, notebookIdentifierType, notebookIdentifier);

                        // Store our information about the notebook found to custom parameters
                        executionContext.getExecutionCustomParameters().put( trackParameter( new StaticParameter("{brainspace_notebook_id}", String.valueOf(brainspaceNotebook.getId()) )));
                        // Both values are published as execution custom parameters, so later
                        // workflow text can refer to {brainspace_notebook_id} and
                        // {brainspace_notebook_name}.
                        executionContext.getExecutionCustomParameters().put( trackParameter( new StaticParameter("{brainspace_notebook_name}", brainspaceNotebook.getName() )));

                        // Log what we found
                        addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.NotebookId", brainspaceNotebook.getId()));
                        addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.NotebookName", brainspaceNotebook.getName()));

                        // We will be eventually use this query to search items to update
                        brainspaceQuery = "((notebook:\""+brainspaceNotebook.getId()+"\"))";
                    }catch (BrainspaceNotebookDoesNotExistException e){
                        // A missing notebook is rethrown as an IOException with a localized
                        // message. That reaches the outer Throwable handler and ends the run in
                        // ERROR before any case items are touched.
                        throw new IOException(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Error.CannotFindNotebook", LocalizableEnumUtils.getLocalizedString(notebookIdentifierType),notebookIdentifier));
                    }
                }

                // If we're adding Brainspace Fields as Nuix Metadata, we'll need the field names
                // from the configured columns
                Set<String> fields = new HashSet<String>();
                // Only the first column of each configured row is used. Null or blank names are
                // skipped, names are trimmed (" Custodian " becomes "Custodian"), and the set
                // drops duplicates.
                if(retrieveBrainspaceFields){
                    for(Object[] field : brainspaceFields){
                        if(field[0] != null){
                            String fieldString = field[0].toString().trim();
                            if(fieldString.length() > 0){ fields.add(fieldString); }
                        }
                    }
                }

                // Classifier score fields are requested even when retrieveBrainspaceFields is off,
                // so scores can be fetched on their own.
                if(retrieveBrainspaceClassifierScores){
                    // Also add the classifier fields from above if needed
                    fields.addAll(classifierFieldNames);
                }

                // Make sure we've got nuix guid
                fields.add("Nuix GUID");

                // Ids of every choice tag in the dataset, passed to the search so each result
                // carries tagChoiceSummaries. The list stays empty when tags are not retrieved.
                List<Long> tagIds = new ArrayList<Long>();
                if(retrieveBrainspaceTags){
                    List<BrainspaceTagDefinition> tags = brainspaceRestClient.getAllChoiceTags(datasetId);
                    for(BrainspaceObject tag : tags){
                        tagIds.add(tag.getId());
                    }
                }

                // Stage 0 searches the case and indexes items; stage 1 pages through Brainspace.
                // getPercentageComplete turns these into two halves of the bar.
                stageCount = 2;
                stageId = 0;
                countItemsProcessed = new AtomicLong(0);
                stageName = iu.getString("BrainspaceRetrieveMetadataOperation.Stage.SearchingForItems");
                addExecutionLog(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Log.Scope", scope));
                LOGGER.info("Searching for items to update: " + scope);
                // The case search uses the resolved scope text. Only items found here can receive
                // metadata, because Brainspace results are matched only against this set.
                Set<Item> itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
                countItemsToProcess = itemsToUpdate.size();
                LOGGER.info("Got " + countItemsToProcess + " items");
                addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.ScopeCount", countItemsToProcess));

                // Put all the Nuix items into a map which is keyed by their GUID
                Map<String,Item> nuixItems = new HashMap<String, Item>();
                // Keying by GUID lets each Brainspace result find its case item with a lookup
                // instead of a scan over the whole set.
                for(Item item : itemsToUpdate){
                    nuixItems.put(item.getGuid(),item);
                    countItemsProcessed.incrementAndGet();
                }

                // The counters are reset for stage 1. Setting countItemsToProcess to zero also
                // serves as the marker that the first page has not arrived yet.
                countItemsProcessed.set(0);
                countItemsToProcess = 0;
                stageId++;
                stageName=iu.getString("BrainspaceRetrieveMetadataOperation.Stage.RetrievingMetadata");

                // start is the result offset requested from Brainspace. It advances by each page's
                // count until it reaches the reported total.
                long start = 0;
                BrainspaceSearchResponse response;
                do {
                    // Stop is checked before each page request, so a stop does not wait for
                    // another round trip.
                    if(stopRequested){throw new WorkflowExecutionStopRequested();}

                    // Query Brainspace for a batch of items matching our scope
                    response = brainspaceRestClient.searchForDocuments(datasetId, brainspaceQuery, fields, tagIds, start);

                    // Just log the number of items from Brainspace once
                    if(countItemsToProcess == 0){
                        // Logged only on the first page, while countItemsToProcess is still zero;
                        // the next line makes it non-zero.
                        addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.BrainspaceScopeCount", response.getTotalResults()));
                    }

                    // Refreshed from every page, so the progress denominator follows Brainspace's
                    // reported total.
                    countItemsToProcess = response.getTotalResults();

                    // Splits this page's results into fixed-size chunks. Each worker walks one
                    // chunk through its iterator; the chunk size comes from ItemsUtils with 10
                    // passed in.
                    Partitioner<Map> partitioner = new FixedSizeChunkPartitioner<>(
                            response.getResults(),
                            ItemsUtils.getPartitionerChunkSize(10,this)
                    );

                    // Created anew for each page, so the bulk tagging after the parallel pass
                    // applies only to this page's items. Concurrent collections are needed because
                    // every worker adds to them at once.
                    Set<Item> matchedItems = ConcurrentHashMap.newKeySet();
                    Map<String,ConcurrentLinkedQueue<Item>> matchedItemsTags = new ConcurrentHashMap<>();
                    try {
                        // Each chunk runs the lambda on the adaptive thread pool. The tagging
                        // after this call reads the collections the workers filled.
                        Parallel.forEachPartitioned(
                                partitioner,
                                iterator -> {
                                    // Stop is checked once per chunk, not per item, so a chunk
                                    // that is already running finishes its items.
                                    if(stopRequested){throw new WorkflowExecutionStopRequested();}
                                    while (iterator.hasNext()) {
                                        boolean itemFailed = false;
                                        // Counted before parsing, so results that are skipped or
                                        // fail still move the progress bar.
                                        countItemsProcessed.incrementAndGet();
                                        // Remains empty until a match is found, so an error on an
                                        // unmatched result logs an empty GUID.
                                        String nuixGuid = "";
                                        try {
                                            Map<String, Object> itemResponse = (Map<String, Object>) iterator.next();

                                            Map<String, Object> itemFields = (Map<String, Object>) itemResponse.get("fields");

                                            // We need the Nuix GUID in order to be able to match the brainspace
                                            // item to the nuix item we pulled into memory.  If we cannot find
                                            // the Nuix GUID field and value, move onto the next item
                                            Object guid = itemFields.get("Nuix GUID");
                                            // Results without a GUID value are counted and
                                            // skipped. They are not treated as failures and do not
                                            // touch failedNuixItems.
                                            if (guid == null) {
                                                brainspaceItemsWithoutNuixGuidCount.incrementAndGet();
                                                continue;
                                            }

                                            // A GUID that is not in the scoped map belongs to a
                                            // document that is in Brainspace but outside the case
                                            // search. It is counted for a warning and skipped.
                                            Item nuixItem = nuixItems.get(guid.toString());
                                            if (nuixItem == null) {
                                                brainspaceItemsWithNoMatchingNuixGuidCount.incrementAndGet();
                                                LOGGER.warn("Cannot match Brainspace item GUID " + guid + " to a Nuix item in scope");
                                                continue;
                                            }

                                            // matchedItemsCount feeds both the unmatched-items
                                            // warning and the final matched and tagged log lines.
                                            matchedItemsCount.incrementAndGet();

                                            nuixGuid = nuixItem.getGuid();
                                            brainspaceItemsWithMatchingNuixGuidCount.incrementAndGet();
                                            // The metadata pass runs only when fields or scores
                                            // were requested. The custom metadata map is fetched
                                            // once per item, not once per field.
                                            if (retrieveBrainspaceFields || retrieveBrainspaceClassifierScores) {
                                                try {
                                                    // Go ahead and work with the custom metadata so we only have to look it up once per item
                                                    ItemCustomMetadataMap itemCustomMetadata = nuixItem.getCustomMetadata();

                                                    // Compile metadata values
                                                    for (Map.Entry<String, Object> entry : itemFields.entrySet()) {
                                                        String fieldName = entry.getKey();

                                                        // Recorded before the GUID check, so "Nuix GUID"
                                                        // itself lands in matchedFields; the report removes
                                                        // it later.
                                                        matchedFields.add(fieldName);

                                                        if (
                                                            // Skip this field if it's the nuix guid since we already have that field for the item
                                                                fieldName.equals("Nuix GUID")) {
                                                            continue;
                                                        }

                                                        Object value = entry.getValue();

                                                        String valueString = "";

                                                        // Turn the value we receive from Brainspace into a string value
                                                        // which we can add to the Nuix item
                                                        if (value instanceof Collection) {
                                                            // If we receive a collection of things from Brainspace,
                                                            // smash the objects into a string with "; " separating the objects
                                                            Collection valueCollection = (Collection) value;
                                                            // Collection elements are joined with "; " and
                                                            // converted with string concatenation, so ["A", "B",
                                                            // null] becomes "A; B; null".
                                                            Iterator it = valueCollection.iterator();
                                                            while (it.hasNext()) {
                                                                if (valueString.length() > 0) {
                                                                    valueString += "; ";
                                                                }
                                                                String elementValue = "" + it.next();
                                                                valueString += elementValue;
                                                            }
                                                        } else {
                                                            // A null single value becomes the text "null"
                                                            // through concatenation.
                                                            valueString = "" + value;
                                                        }


                                                        // Numeric facets are stored as floats, so "0.87"
                                                        // becomes 0.87. A value that does not parse, such as
                                                        // a joined list "1; 2", falls back to being stored
                                                        // as text.
                                                        if (numericFieldNames.contains(fieldName)) {
                                                            // If we have identified that the Brainspace field is a number,
                                                            // first convert to a double and store as a floating point number on the
                                                            // Nuix item but should we encounter an error when parsing the number, just
                                                            // smash the object we were given down into a string and store it as text
                                                            try {
                                                                double doubleValue = Double.parseDouble(valueString);
                                                                itemCustomMetadata.putFloat(fieldName, doubleValue);
                                                            } catch (NumberFormatException e) {
                                                                itemCustomMetadata.put(fieldName, valueString);
                                                            }
                                                        } else {
                                                            // If however the Brainspace field wasn't identified as being a number
                                                            // (which means it was not identified as being something like a classifier score)
                                                            // then store it as a string in the Nuix item
                                                            itemCustomMetadata.put(fieldName, valueString);
                                                        }
                                                    }
                                                }catch (Exception e){
                                                    // A field error marks the item failed, but tag
                                                    // handling below still runs. Fields written before
                                                    // the error stay on the item.
                                                    LOGGER.error("Cannot handle Brainspace fields", e);
                                                    itemFailed = true;
                                                }
                                            }

                                            try{
                                                if(retrieveBrainspaceTags){
                                                    Map<String,Object> tagChoiceSummaries = (Map<String,Object>) itemResponse.get("tagChoiceSummaries");
                                                    if(tagChoiceSummaries != null){
                                                        // The search returns only some tag choices per
                                                        // document. When count is below totalResults, for
                                                        // example 20 of 35, all of the document's tags are
                                                        // fetched again by GUID. A missing key or a
                                                        // non-numeric value throws and lands in the tag
                                                        // error handler.
                                                        long totalResults = ((Number)tagChoiceSummaries.get("totalResults")).longValue();
                                                        long count = ((Number)tagChoiceSummaries.get("count")).longValue();
                                                        if(count > 0) {
                                                            List<Map<String, Object>> itemTags = (List<Map<String, Object>>) tagChoiceSummaries.get("results");
                                                            if(count < totalResults){
                                                                // If the Brainspace item has more tags than we got in the first query,
                                                                // re-pull the tags individually so that we can get all of them
                                                                LOGGER.info("Item has "+totalResults+" tags but only "+count+" were received initially");
                                                                itemTags = brainspaceRestClient.getAllDocumentTags(datasetId, nuixGuid);
                                                            }
                                                            // Once here we'll have all the tags we need
                                                            for(Map<String, Object> itemTag : itemTags){
                                                                // A missing tagName or choiceValue becomes the text
                                                                // "null" through concatenation.
                                                                String tagName = ""+itemTag.get("tagName");
                                                                // Replace | with _ since | separates tag name and value
                                                                tagName = tagName.replace("|","_");
                                                                String tagValue = ""+itemTag.get("choiceValue");
                                                                tagValue = tagValue.replace("|","_");
                                                                String tagNameValue = tagName+"|"+tagValue;
                                                                // Collect the items per tag name and value in a concurrent map,
                                                                // the tagging itself happens after the parallel pass
                                                                ConcurrentLinkedQueue<Item> itemsList = new ConcurrentLinkedQueue<>();
                                                                // putIfAbsent gives an atomic get-or-create. When
                                                                // two workers race on the same key, both add to
                                                                // whichever queue won, and the unused new queue is
                                                                // dropped.
                                                                ConcurrentLinkedQueue<Item> existingItemsList = matchedItemsTags.putIfAbsent(tagNameValue, itemsList);
                                                                if(existingItemsList == null){
                                                                    existingItemsList = itemsList;
                                                                }
                                                                existingItemsList.add(nuixItem);
                                                            }
                                                        }
                                                    }
                                                }
                                            }catch (Exception e){
                                                LOGGER.error("Cannot handle Brainspace tags", e);
                                                itemFailed = true;
                                            }

                                            // Every matched item is collected here when
                                            // tagMatchingItems is on, including items whose fields
                                            // or tags failed.
                                            if(tagMatchingItems){
                                                matchedItems.add(nuixItem);
                                            }

                                            // Rethrown so the shared handler counts the item once,
                                            // even when both the field and the tag handling
                                            // failed.
                                            if(itemFailed){
                                                throw new Exception("Item encountered errors");
                                            }
                                        } catch (Exception e) {
                                            // The handler sits inside the while loop, so a failed
                                            // item is counted and logged and the chunk moves on to
                                            // its next result.
                                            failedNuixItems.incrementAndGet();
                                            LOGGER.error("Cannot handle item " + nuixGuid, e);
                                        }
                                    }
                                },
                                AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor()
                        );

                        // Apply tags to items with corresponding tags from above
                        LOGGER.info("Tagging "+matchedItems.size()+" matching items");
                        // The set holds only this page's matched items, and it stays empty when
                        // tagMatchingItems is off.
                        executionContext.nuixUtilities.getBulkAnnotater().addTag(matchingItemsTagName,matchedItems);

                        // Tag items with Brainspace tags if configured to do so
                        if(retrieveBrainspaceTags){
                            // One bulk tagging call per distinct tag and value pair found on this
                            // page.
                            for(String tagName : matchedItemsTags.keySet()){
                                ConcurrentLinkedQueue<Item> items = matchedItemsTags.get(tagName);
                                // The effective name is the configured prefix followed by
                                // name|value; with a prefix of "Brainspace|", "Responsive|Yes"
                                // becomes "Brainspace|Responsive|Yes".
                                String effectiveTagName = retrieveBrainspaceTagsAddPrefixName+tagName;
                                LOGGER.info("Tagging "+items.size()+" item(s) as "+effectiveTagName);
                                executionContext.nuixUtilities.getBulkAnnotater().addTag(retrieveBrainspaceTagsAddPrefixName+tagName, items);

                                // Remember how many items we've tagged with each tag
                                // for display in the log in a bit
                                AtomicLong taggedItemsCount = taggedItemsCounts.get(effectiveTagName);
                                // The running total lives across pages, so a tag found on both
                                // page one and page two reports the sum of the two.
                                if(taggedItemsCount == null){
                                    taggedItemsCount = new AtomicLong(0);
                                    taggedItemsCounts.put(effectiveTagName,taggedItemsCount);
                                }
                                taggedItemsCount.addAndGet(items.size());
                            }
                        }
                    } catch (WorkflowExecutionStopRequested e) {
                        // A stop raised during a page ends the run here as stopped, and the
                        // summary warnings below are not produced.
                        trackStopped();
                        return;
                    }

                    // Adjust our start point to start requesting the next batch
                    start += response.getCount();
                // If our new start point is below the total results in Brainspace, go ahead and pull down the next page
                } while (start < response.getTotalResults());

                // The summary is produced once, after the last page, from the totals gathered
                // across all pages.
                if(failedNuixItems.get()>0) {
                    addWarning(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Error.FailedItems", failedNuixItems.get()));
                }

                if(brainspaceItemsWithoutNuixGuidCount.get() > 0){
                    addWarning(iu.getNumeralFormattedString("BrainspaceRetrieveMetadataOperation.Error.BrainspaceItemsWithNoGuid", brainspaceItemsWithoutNuixGuidCount.get(), "Nuix GUID"));
                }

                if(brainspaceItemsWithNoMatchingNuixGuidCount.get() > 0){
                    addWarning(iu.getNumeralFormattedString("BrainspaceRetrieveMetadataOperation.Error.BrainspaceItemsWithNoMatchingGuid", brainspaceItemsWithNoMatchingNuixGuidCount.get(), "Nuix GUID"));
                }

                // Case items in scope minus matched results. For example, 100 items in scope with
                // 90 matched gives a warning for 10.
                long nuixItemsWithoutMatchCount = nuixItems.size() - matchedItemsCount.get();
                if(nuixItemsWithoutMatchCount > 0){
                    addWarning(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Error.NuixItemsNotMatched",nuixItemsWithoutMatchCount));
                }

                addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.MatchedItems", matchedItemsCount.get()));

                if(tagMatchingItems){
                    // The number reported as tagged is the total matched count across all pages.
                    addExecutionLog(iu.getNumeralFormattedString("BrainspaceRetrieveMetadataOperation.Log.TaggedMatchedItems", matchedItemsCount.get(), matchingItemsTagName));
                }

                if(retrieveBrainspaceTags){
                    List<String> tags = new ArrayList<>();
                    tags.addAll(taggedItemsCounts.keySet());
                    // Sorted case-insensitively so the log lists tags in a stable, readable order.
                    tags.sort(String::compareToIgnoreCase);
                    for(String tag : tags){
                        addExecutionLog(iu.getNumeralFormattedString("BrainspaceRetrieveMetadataOperation.Log.TaggedMatchedItems", taggedItemsCounts.get(tag).get(), tag));
                    }
                }

                // Lists the requested fields that appeared on at least one matched item.
                if(retrieveBrainspaceFields){
                    List<String> nonMatchedFieldNames = new ArrayList<>();
                    for(String fieldName : fields){
                        if(!matchedFields.contains(fieldName)){
                            nonMatchedFieldNames.add(fieldName);
                        }
                    }

                    List<String> matchedFieldsSorted = new ArrayList<>();
                    matchedFieldsSorted.addAll(matchedFields);
                    // The GUID is always requested for matching, so it is removed to keep it out
                    // of the user-facing list.
                    matchedFieldsSorted.remove("Nuix GUID");

                    // If we are retrieving classifier scores, strip out any
                    // field that is a classifier since we want that list as a separate
                    // report
                    if(retrieveBrainspaceClassifierScores){
                        // Classifier fields are removed here because they get their own report in
                        // the block below.
                        matchedFieldsSorted.removeAll(classifierFieldNames);
                    }

                    matchedFieldsSorted.sort(String::compareToIgnoreCase);

                    if(matchedFieldsSorted.size() > 0) {
                        addExecutionLog(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Error.FieldsRetrieved",String.join(", ",matchedFieldsSorted)));
                    }else{
                        addExecutionLog(iu.getString("BrainspaceRetrieveMetadataOperation.Error.NoFieldsRetrieved"));
                    }
                }

                // Lists only the classifier score fields that appeared on at least one matched
                // item.
                if(retrieveBrainspaceClassifierScores){

                    List<String> nonMatchedFieldNames = new ArrayList<>();
                    for(String fieldName : fields){
                        if(!matchedFields.contains(fieldName)){
                            nonMatchedFieldNames.add(fieldName);
                        }
                    }

                    List<String> matchedFieldsSorted = new ArrayList<>();
                    for(String matchedField : matchedFields){
                        if(classifierFieldNames.contains(matchedField)){
                            matchedFieldsSorted.add(matchedField);
                        }
                    }

                    matchedFieldsSorted.sort(String::compareToIgnoreCase);

                    if(matchedFieldsSorted.size() > 0) {
                        addExecutionLog(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Error.ClassifierScoresRetrieved",String.join(", ",matchedFieldsSorted)));
                    }else{
                        addExecutionLog(iu.getString("BrainspaceRetrieveMetadataOperation.Error.NoClassifierScoresRetrieved"));
                    }
                }

                // A stop requested after the last page still ends the run as stopped rather than
                // finished.
                if(stopRequested){
                    throw new WorkflowExecutionStopRequested();
                }

                trackFinished();
            } catch (WorkflowExecutionStopRequested e) {
                trackStopped();
            } catch (Throwable exc) {
                // Any other failure, including REST and IO errors, is kept in exception with state
                // ERROR for the framework to report.
                LOGGER.error("Operation unchecked exception",exc);
                exception = exc;
                executionState = ExecutionState.ERROR;
            }
        });
        // Naming the thread after the operation makes it identifiable in thread dumps and logs.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Overall progress is (stageId + fraction of the current stage) / stageCount. For example,
     * stage 1 with 250 of 1000 results gives (1 + 0.25) / 2 = 0.625. The result stays below 0.9999
     * until FINISHED and at least 0.0001 once started.
     */
    @Override
    protected double getPercentageComplete() {
        // Calculate percentage complete for the progress bar
        double percentageComplete = 0;
        double stagePercent = 0;

        // Guards the division. At the start of stage 1, before the first page arrives, the total
        // is zero, so the stage contributes nothing.
        if (countItemsToProcess > 0) {
            stagePercent = countItemsProcessed.get() / (double) countItemsToProcess;
        }

        if (stageCount > 0) {
            percentageComplete = (stageId + stagePercent) / (double) stageCount;
        }

        if (executionState != ExecutionState.FINISHED) {
            // Keeps the bar from showing 100% while the final summary or tagging is still running.
            percentageComplete = Math.min(percentageComplete, 0.9999d); // Keep under 100% until everything is done
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            // Shows a sliver of progress as soon as the operation has started, even before any
            // counts exist.
            percentageComplete = Math.max(percentageComplete, 0.0001d);
        }

        return percentageComplete;
    }

    /**
     * Builds text such as "62.50% / <stage name> / <items processed>". Each part is added only
     * when it is available.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            // Two decimals after scaling, so 0.625 is shown as "62.50%". A NaN percentage leaves
            // the text without a number.
            result = String.format("%.2f%s", percentageComplete * 100, "%");
        }
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
            // The null check covers calls made before the worker thread has created the counter.
            if (countItemsToProcess > 0 && countItemsProcessed != null) {
                result += " / ";
                result += iu.getNumeralString("BrainspaceLoadItems.Progress.ItemsProcessed", countItemsProcessed.get());
            }
        }

        return result;
    }
}

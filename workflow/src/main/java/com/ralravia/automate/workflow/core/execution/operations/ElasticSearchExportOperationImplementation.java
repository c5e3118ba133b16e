package com.ralravia.automate.workflow.core.execution.operations;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.InfoResponse;
import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.ItemExportCallback;
import com.ralravia.automate.workflow.core.utils.es.EsConfig;
import com.ralravia.automate.workflow.core.utils.es.EsFactory;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

/**
 * Runnable implementation class for the ElasticSearch Export WF operation
 *
 */
public class ElasticSearchExportOperationImplementation extends ElasticSearchExportOperation implements ItemExportCallback{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ElasticSearchExportOperationImplementation.class);

    /**
     * Stays 0 until the scope search returns, and progress and the printable status both treat 0
     * as "still searching"; a scope with no items therefore keeps reporting the searching state.
     */
    private transient long itemsInScope; //total scope items count, used to track percentage complete
    
    /**
     * Counted up by the consumer threads as they build each item's document, while the trigger
     * thread reads it for progress, hence an atomic counter.
     */
    private transient AtomicInteger itemsGeneratedMetadata = new AtomicInteger();
    /**
     * Advanced by the number of bulk operations sent, not by successful writes, so items rejected
     * by the server still count towards completion.
     */
    private transient AtomicInteger itemsExportedMetadata = new AtomicInteger(); // This will track entries exported to ES
    /**
     * Items the server reported an error for; when above zero it becomes a single warning after
     * the export finishes.
     */
    private transient AtomicInteger itemsWithErrors = new AtomicInteger();

    private transient List<Thread> runningThreads;
    private transient Set<String> rubyFieldNames;

    /**
     * Read from the workflow parameters on the trigger thread; it sets both the bulk batch size
     * and the limit on generated documents waiting in the queue.
     */
    private transient int maxBulkOperationsCount;

    @Override
    public void startTriggered() throws Exception {
        //We are going to run our scope query and start processing items
        //on a separate thread so we can update our operation's status / progress
        //in the UI

        //We will need to check for expressions in certain
        //of our parameters, allow fields to reference specifics about
        //the scope of evidence WF is running on
        scope = executionContext.evalParameters(scope, this);
        index = executionContext.evalParameters(index, this);

        // Counters are recreated on each start so a rerun of the same operation does not carry
        // over earlier totals.
        itemsGeneratedMetadata = new AtomicInteger(0);
        itemsExportedMetadata = new AtomicInteger(0);

        //Preparing to evaluate WF parameter in case metadata profile is specified that way
        String metadataProfileParameterName = "{metadata_profile}";
        // When no such parameter is defined the placeholder comes back unchanged, and that is the
        // test below for whether to override the profile name.
        String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
    
        //If we got something different than the value above, we're good to go with the {metadata_profile} template
        //Otherwise we can just use the supplied metadata profile name
        if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
            metadataProfile = evaluatedMetadataProfileParameter;
            addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
        } else {
            addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.MetadataProfile", metadataProfile));
        }

        // Resolved before the worker thread starts so a missing profile ends the run as an error
        // without opening an Elasticsearch connection.
        MetadataProfile mp = NuixUtils.getMetadataProfile(this.executionContext.nuixCase, this.executionContext.nuixUtilities, metadataProfile);
        
        //If we could not find a matching metadata profile, we must return an error execution state
        //And display a relevant message.
        if (mp == null)
        {
            exception = new Exception(iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile", metadataProfile));
            executionState = ExecutionState.ERROR;
            return;
        }

        // The actual work needs to happen on trigger thread
        startTriggerThread = new Thread(() -> {

            try{
                // We need to get ES configuration
                EsConfig esConfig = new EsConfig();
                esConfig.setHost(executionContext.evalParameters("{wfn_es_host}", this));
                esConfig.setPort(executionContext.evalIntParameter("{wfn_es_port}", this));
                // Also sizes the consumers' pending output queue at twice this value, so zero or a
                // negative number leaves the main loop unable to send more than one operation per
                // pass.
                maxBulkOperationsCount = executionContext.evalIntParameter("{wfn_es_bulk_operations_count}", this);
                esConfig.setUsername(executionContext.evalParameters("{wfn_es_username}", this));
                esConfig.setPassword(executionContext.evalProtectedParameter("{wfn_es_password}"));
                esConfig.setCertFingerprint(executionContext.evalParameters("{wfn_es_certificateFingerprint}", this));

                // Connecting to ES and making sure connection is good by running info call to the server
                ElasticsearchClient esClient = EsFactory.getEsClient(esConfig);
                try {
                    LOGGER.info("Connecting to ElasticSearch");
                    // The info call confirms that the host, credentials and fingerprint work
                    // before any items are searched.
                    InfoResponse esInfo = esClient.info();
                    LOGGER.info("ElasticSearch version: " + esInfo.version().toString());
                }
                catch (IOException ioException) {
                    // Rethrown with a localized message; the outer Throwable handler turns it into
                    // the operation's error state.
                    throw new IOException(iu.getFormattedString("ElasticSearchConfigureOperation.CannotConnect", ioException.getMessage()));
                }

                addExecutionLog(iu.getFormattedString("ElasticSearchExportOperation.IndexName", index));
                if(this.exportText){
                    addExecutionLog(iu.getString("ElasticSearchExportOperation.ExportText"));
                    addExecutionLog(iu.getFormattedString("ElasticSearchExportOperation.MaxTestSize", this.maxTextSize));
                }

                //We want to look out for Ruby fields and store references to them. We log them
                //and communicate them as warning to make user aware. This will only be done once for
                //metadata profile.
                rubyFieldNames = new TreeSet<String>();
                for(MetadataItem metadataItem: mp.getMetadata())
                {
                    if(MetadataItemUtils.isRubyScript(metadataItem)){
                        rubyFieldNames.add(metadataItem.getName());
                        LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
                    }
                }

                // Adding warning to the log if Ruby fields detected
                if(rubyFieldNames.size() > 0){
                    addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
                }

                // Before we start, we need to get items according to scope
                // We will need them for configuring producer
                List<Item> items = null;
                try{
                    executionContext.closeAllTabs();

                    String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
                    LOGGER.info("Searching for " + scopeQuery);
                    addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ScopeQuery", scope));
                    // The result's size is the completion target for the writer loop, so every
                    // item handed to consumers has to produce exactly one document for that loop
                    // to end.
                    items = executionContext.nuixCase.search(scopeQuery);
                    // For stats
                    itemsInScope = items.size();
                    addExecutionLog(iu.getNumeralString("MetadataExportOperation.Log.ScopeCount", itemsInScope));
                }
                catch (IOException ioException) {
                    LOGGER.error("Error searching scope items: " + scope, ioException);
                    exception = ioException;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                List<MetadataItem> metadata = mp.getMetadata();

                long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                LOGGER.info("Memory used before generating metadata: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                try{
                    runningThreads = new ArrayList<>();
                    //Make a place for the consumers to register completed metadata items
                    BlockingDeque<Map<String, Object>> itemsMetadataRepresentation = new LinkedBlockingDeque<>();
                    //Make a place for the producer to put scope items
                    BlockingDeque<Item> itemsQueue = new LinkedBlockingDeque<>();
                    // Will create producer
                    MetadataExportProducer metadataExportProducer = new MetadataExportProducer(items, itemsQueue, 10000);
                    // And it will get its own dedicated thread
                    Thread producerThread = new Thread(metadataExportProducer);
                    producerThread.setName("Automate - Operation " + getOperationName() + " Producer");
                    producerThread.start();
                    runningThreads.add(producerThread);
                    // Create as many consumer threads as there are cores
                    int threadsNumber = Runtime.getRuntime().availableProcessors();
                    // Consumers will generate metadata from the scope items retrieved by producer
                    List<ElasticSearchExportConsumerGenerator> consumers = new ArrayList<>();
                    // Consumer threads
                    List<Thread> consumerThreads = new ArrayList<>();
                    // Puts a limit on the documents each consumer lets build up ahead of the bulk
                    // writer, so memory use does not grow with the size of the scope.
                    int maxPendingGeneratedItems = maxBulkOperationsCount * 2;
                    for(int i = 0; i < threadsNumber; ++i){
                        ElasticSearchExportConsumerGenerator metadataExportConsumer = new ElasticSearchExportConsumerGenerator(itemsQueue, itemsMetadataRepresentation, exportText, maxTextSize, metadata, itemsGeneratedMetadata, rubyFieldNames, this, maxPendingGeneratedItems);
                        consumers.add(metadataExportConsumer);
                        Thread thread = new Thread(metadataExportConsumer);
                        thread.setName("Automate - Operation " + getOperationName() + " Consumer");
                        consumerThreads.add(thread);
                        thread.start();
                        runningThreads.add(thread);
                    }

                    List<Item> itemsList = items;
                    Exception bulkException = null;
                    // We want to wait here for consumers to generate all items, while producing bulk operation and sending it to ES
                    while(itemsExportedMetadata.get() < itemsList.size()){
                        // If stop is requested, exit the loop
                        if(stopRequested){
                            LOGGER.info("Exiting writer main loop");
                            break;
                        }
                        
                        BulkRequest.Builder br = new BulkRequest.Builder();

                        int operationsAdded = 0;
                        // The bound uses <=, so one batch holds up to maxBulkOperationsCount + 1
                        // operations; for example, a setting of 500 sends batches of up to 501.
                        for(int bulkOperationsCount = 0;
                            bulkOperationsCount <= maxBulkOperationsCount && itemsMetadataRepresentation.size() > 0;
                            bulkOperationsCount++){
                            // This thread is the only one that takes from the deque, so once
                            // size() is positive remove() cannot find it empty.
                            Map<String, Object> itemProperties = itemsMetadataRepresentation.remove();
                            // The _id entry is removed so it becomes the document id in
                            // Elasticsearch and is left out of the indexed body.
                            String id = itemProperties.remove("_id").toString();
                            br.operations(bulkOperation -> bulkOperation.index(indexOperation -> indexOperation
                                    .index(index)
                                    .id(id)
                                    .document(itemProperties)
                            ));
                            operationsAdded++;
                        }

                        if(operationsAdded > 0){
                            // A failed request ends the loop; the producer and consumer threads
                            // are then stopped and waited for as on a stop request, and the
                            // failure is thrown to the Throwable handler.
                            BulkResponse result;
                            try {
                                result = esClient.bulk(br.build());
                            }
                            catch (Exception e) {
                                bulkException = e;
                                break;
                            }
                            for(BulkResponseItem bulkResponseItem : result.items()){
                                if(bulkResponseItem.error() != null){
                                    LOGGER.warn("Cannot export item " + bulkResponseItem.id() + " due to error " + bulkResponseItem.error());
                                    itemsWithErrors.incrementAndGet();
                                }
                            }
                            itemsExportedMetadata.addAndGet(operationsAdded);
                        }
                        else {
                            // Let's just wait a millisecond to give consumer a chance to tackle one item
                            Thread.sleep(1);
                        }
                    }

                    // If stop is requested or a request failed
                    if(stopRequested || bulkException != null){
                        // tell producer to stop work, consumers will be handled via loop below
                        metadataExportProducer.stopTriggered();
                    }
                    // We exported all items
                    else{
                        LOGGER.info("Done exporting all items");
                    }

                    LOGGER.info("Waiting for producer to complete");
                    //Wait for producer to finish
                    producerThread.join();
                    LOGGER.info("Notifying consumers that no more items will be added");
                    //Notify consumers that no more work is coming
                    for(ElasticSearchExportConsumerGenerator consumer : consumers){
                        consumer.setDoneProducing();

                        // If stop is requested or a request failed, tell consumers to stop
                        if(stopRequested || bulkException != null) {
                            // Only on a stop request or a failed request are the consumers told
                            // to abandon work; otherwise they drain what is left and exit.
                            consumer.stopTriggered();
                        }
                    }
                    LOGGER.info("Waiting for consumers to complete");
                    //Wait for the consumers to finish what they're doing
                    for(Thread thread : consumerThreads){
                        thread.join();
                    }

                    LOGGER.info("All consumers completed");
                    if(bulkException != null){
                        throw bulkException;
                    }

                }
                catch (WorkflowExecutionStopRequested workflowExecutionStopRequested){
                    //We requested stop, nothing left to do but handle this exception
                    trackStopped();
                    return;
                }

            }
            // Catch errors that haven't been processed to avoid propagating to main Nuix thread
            catch (Throwable t){
                LOGGER.error("Operation unchecked exception", t);
                exception = t;
                executionState = ExecutionState.ERROR;
                return;
            }
            if(itemsWithErrors.get() > 0){
                addWarning(iu.getNumeralString("ElasticSearchExportOperation.Warning.Failed", itemsWithErrors.get()));
            }
            trackFinished();
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        //If we don't know how many items are in scope yet its safe to assume
        //we are 0% done (return a small value to avoid calling this "not started", but it's showing you we have started)
        if(itemsInScope == 0){
            // Reporting a small non-zero value tells the UI the operation has started even though
            // no scope count exists yet.
            return 0.0001;
        }

        //Calculate fractional completion
        double result = ((itemsGeneratedMetadata.get() * 0.5) + (itemsExportedMetadata.get() * 0.5)) / ((double) (itemsInScope));

        //Don't let it be 0 or 1 until we are actually done with those states
        return Math.max(0.0001, Math.min(result, 0.9999));
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();
        if(Double.isNaN(percentageComplete) == false){
            result = String.format("%.2f%%", percentageComplete*100.0);
        }

        if(result.length() > 0) {
            result = result + " / ";
        }

        if(itemsInScope == 0){
            result = result + iu.getString("MetadataExportOperation.Progress.SearchingForItems");
        }
        else if (itemsGeneratedMetadata != null){
            result = result + iu.getString("MetadataExportOperation.Progress.ExportingMetadata");
            result = result + iu.getNumeralString("MetadataExportOperation.Progress.ItemsProcessed", itemsExportedMetadata.get());
        }

        return result;
    }

    @Override
    public void onItemProcessed(Item item, boolean failed) {

        // Called by consumers once per item; failed picks the stats bucket and the log wording.
        trackItemProcessed(item.getType().getName(), failed);
        String translationKey = failed ? "OperationStats.Failed" : "OperationStats.Exported";
        addOperationRunningLog(iu.getFormattedString(translationKey, String.join("/", item.getPathNames())));

    }
}

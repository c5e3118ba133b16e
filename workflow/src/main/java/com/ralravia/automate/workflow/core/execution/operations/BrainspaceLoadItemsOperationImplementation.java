/*
 * Exports the items matched by a scope query from a Nuix case, loads them into a Brainspace
 * dataset through its REST client, and then sets the dataset's field mapping. startTriggered does
 * all the work on a background thread. It reads the batch limits and connection parameters, then
 * builds the metadata items and the Brainspace field mapping from a bundled standard profile, a
 * custom profile, or both. It then evaluates the items in parallel chunks, and worker threads add
 * item maps to one shared list under a lock, submitting it whenever a size limit is reached.
 * Failed items go into a concurrent set that handleFailedItems tags afterwards, and the progress
 * methods read the counters the workers update.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceFieldMapping;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceFieldsMapping;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceRestClient;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;

import org.apache.commons.io.IOUtils;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Subclass whose inherited flags (exportStandardMetadata, customMetadataProfileEnabled,
 * exportDocIdsEnabled, trimBodyTextEnabled, tagFailedItems) decide which metadata and fields are
 * sent.
 */
public class BrainspaceLoadItemsOperationImplementation extends BrainspaceLoadItemsOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceLoadItemsOperation.class);
    private static final String METADATA_FIELD_DOCUMENT_ID = "Document ID";
    private static final String MAP_TO_EXACT = "EXACT";
    private static final String METADATA_FIELD_BODY = "Body";
    private static final String METADATA_FIELD_TEXT_TRIMMED = "Text Trimmed";
    private static final String MAP_TO_BODY = "BODY_TEXT";
    private static final String METADATA_FIELD_PARENT = "Nuix Visible Parent GUID";
    public static final String METADATA_FIELD_ID = "Nuix GUID";
    /**
     * Brainspace targets that only one field may feed. If a custom mapping sends any field to one
     * of these, every standard field with the same target is dropped, so the target never receives
     * two sources.
     */
    private final Set<String> uniqueMapToFields = new HashSet<>(Arrays.asList(
            "FROM", "TO", "CC", "BCC",
            "ID", "PARENT_ID", "FILE_SIZE"));
    /**
     * Label of the current phase, shown by getPrintablePercentageComplete. Worker threads switch
     * it to the loading label and back around each batch submission.
     */
    private transient String stageName;
    private transient double percentageComplete;
    private transient long countItemsToProcess;
    /**
     * Incremented by worker threads once per finished item. It stays null until the search has
     * run, which the progress methods check before dividing.
     */
    private transient AtomicLong countItemsProcessed;
    private transient int stageCount;
    private transient int stageId;
    /**
     * Batch limits: a batch is submitted once it holds this many item maps, or once its body and
     * metadata characters reach maxTotalBodySize. Either limit can be overridden by a workflow
     * parameter.
     */
    private transient int maxItemsCount = 100_000;
    private transient long maxTotalBodySize = 100_000_000;
    /**
     * Filled by worker threads, so startTriggered creates it as a concurrent set.
     * handleFailedItems reads it after all partitions have finished.
     */
    private transient Set<Item> failedItems;
    private transient Set<Item> itemsToUntag;
    /**
     * Set only when the bundled profile is written into the case, so deleteTempMetadataProfile
     * does nothing when the standard export is off.
     */
    private transient Path standardMetadataProfilePath = null;

    @Override
    public void startTriggered() throws Exception {
        // The operation runs on its own named thread, so this method returns at once. Any failure
        // inside is stored in exception and executionState instead of being thrown to the caller.
        startTriggerThread = new Thread(() -> {
            try {
                stageName = "";
                // Reset on each start, so failures from an earlier run are not tagged again.
                failedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());

                try {
                    // A ParameterException here is swallowed, so a missing parameter leaves the
                    // defaults of 100,000 items and 100,000,000 characters per batch.
                    Integer wfn_brainspace_load_max_items_count = executionContext.evalIntParameter(
                            "{wfn_brainspace_load_max_items_count}", this);
                    if (wfn_brainspace_load_max_items_count != null) {
                        maxItemsCount = wfn_brainspace_load_max_items_count;
                        LOGGER.info("Brainspace load max items count: " + maxItemsCount);
                    }
                } catch (ParameterException e) {
                    // Keep the default when the parameter is not set
                }
                try {
                    Long wfn_brainspace_load_max_text_size =
                            executionContext.evalLongParameter("{wfn_brainspace_load_max_text_size}", this);
                    if (wfn_brainspace_load_max_text_size != null) {
                        maxTotalBodySize = wfn_brainspace_load_max_text_size;
                        LOGGER.info("Brainspace load max body size: " + maxTotalBodySize);
                    }
                } catch (ParameterException e) {
                    // Keep the default when the parameter is not set
                }

                String apiUrl = executionContext.evalParameters("{wfn_brainspace_api_url}", this);
                String apiKey = executionContext.evalProtectedParameter("{wfn_brainspace_api_key_protected}");
                String certificateFingerprint =
                        executionContext.evalParameters("{wfn_brainspace_api_certificate_fingerprint}", this);
                // The dataset id is used for every submission, for the state polling and for the
                // final field mapping call.
                Integer datasetId = executionContext.evalIntParameter("{brainspace_dataset_id}", this);

                BrainspaceRestClient brainspaceRestClient =
                        new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);


                percentageComplete = 0.01;
                scope = executionContext.evalParameters(scope, this);
                addExecutionLog(iu.getFormattedString("BrainspaceLoadItems.Log.ScopeQuery", scope));

                stageId = 0;
                // A single stage, so getPercentageComplete reports items processed divided by
                // items to process.
                stageCount = 1;


                List<MetadataItem> standardMetadataItems = null;
                List<MetadataItem> customMetadataItems = null;
                BrainspaceFieldsMapping standardMapping = null;
                BrainspaceFieldsMapping customMapping = null;

                List<MetadataItem> metadataItems = null;
                BrainspaceFieldsMapping fieldsMapping = null;

                if (exportStandardMetadata) {
                    addExecutionLog(iu.getString("BrainspaceLoadItems.Log.StandardProfile"));
                    String profileName = "Automate-Temp-Brainspace-Export";
                    // The bundled profile is copied into the case's Metadata Profiles folder
                    // because NuixUtils.getMetadataProfile looks the profile up by name in the
                    // case, so the file must exist before that call.
                    try (InputStream stream =
                                 getClass().getResourceAsStream("/profiles/brainspace/metadata.profile")) {
                        String profileText = IOUtils.toString(stream, StandardCharsets.UTF_8);
                        standardMetadataProfilePath = executionContext.nuixCase.getLocation().toPath()
                                .resolve("Stores/User Data/Metadata Profiles/" + profileName + ".profile");
                        // Removes a profile with the same name left by an earlier run before the
                        // new one is written.
                        deleteTempMetadataProfile();
                        LOGGER.info("Creating temporary standard metadata profile " + standardMetadataProfilePath);
                        // Ensure the metadata profiles folder exists
                        Path profilesFolder = standardMetadataProfilePath.getParent();
                        if (!Files.exists(profilesFolder)) {
                            LOGGER.info("Creating folder " + profilesFolder);
                            try {
                                Files.createDirectories(profilesFolder);
                            } catch (IOException ex) {
                                LOGGER.error("Cannot create metadata profiles folder", ex);
                            }
                        }
                        FileUtils.writeToFile(profileText, standardMetadataProfilePath);
                    } catch (IOException e) {
                        throw new IOException("Cannot write metadata profile", e);
                    }

                    // The profile name here must match the file name written above, or the lookup
                    // cannot find the temporary profile.
                    MetadataProfile metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, profileName);
                    standardMetadataItems = metadataProfile.getMetadata();

                    // Read default field mapping from resource
                    String mappingText;
                    try (InputStream stream = getClass().getResourceAsStream("/profiles/brainspace/fieldmapping.json")) {
                        mappingText = IOUtils.toString(stream, StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        throw new IOException("Cannot read standard field mapping", e);
                    }
                    // The standard mapping pairs the bundled profile's field names with Brainspace
                    // targets, and it is used as is when no custom profile is enabled.
                    standardMapping = SerializationUtils.fromJson(mappingText, BrainspaceFieldsMapping.class);
                }

                if (customMetadataProfileEnabled) {
                    customMetadataProfile = executionContext.evalParameters(customMetadataProfile, this);
                    customMetadataMappingFile = executionContext.evalParameters(customMetadataMappingFile, this);

                    addExecutionLog(iu.getFormattedString("BrainspaceLoadItems.Log.CustomProfile", customMetadataProfile));
                    MetadataProfile customNuixMetadataProfile = NuixUtils.getMetadataProfile(
                            executionContext.nuixCase, executionContext.nuixUtilities, customMetadataProfile);
                    customMetadataItems = customNuixMetadataProfile.getMetadata();

                    addExecutionLog(iu.getFormattedString("BrainspaceLoadItems.Log.CustomMapping", customMetadataMappingFile));
                    // The mapping file's encoding is detected on read, so the JSON need not be
                    // UTF-8.
                    customMapping = SerializationUtils.fromJson(
                            FileUtils.readFileWithAutodetectEncoding(new File(customMetadataMappingFile)),
                            BrainspaceFieldsMapping.class);
                }

                // Merge custom and standard mappings, custom fields take precedence
                if (exportStandardMetadata && !customMetadataProfileEnabled) {
                    metadataItems = standardMetadataItems;
                    fieldsMapping = standardMapping;
                } else if (customMetadataProfileEnabled) {
                    // Custom fields are added first. A standard field is added only when the
                    // custom mapping neither names the same field nor claims its unique target.
                    metadataItems = new ArrayList<>();
                    fieldsMapping = new BrainspaceFieldsMapping("Custom Mapping");

                    Set<String> customNuixMetadataMappedNames = new HashSet<>();
                    Set<String> customNuixMetadataProfileNames = new HashSet<>();
                    Set<String> customBrainspaceFieldNames = new HashSet<>();
                    for (MetadataItem customMetadataItem : customMetadataItems) {
                        customNuixMetadataProfileNames.add(customMetadataItem.getName());
                    }
                    // A custom mapping entry is kept only if its field exists in the custom
                    // profile; other entries only produce a warning. Null entries are skipped
                    // without a warning.
                    for (BrainspaceFieldMapping fieldMapping : customMapping.getFields()) {
                        if (fieldMapping != null) {
                            if (customNuixMetadataProfileNames.contains(fieldMapping.getName())) {
                                if (uniqueMapToFields.contains(fieldMapping.getMapTo())) {
                                    customBrainspaceFieldNames.add(fieldMapping.getMapTo());
                                }
                                customNuixMetadataMappedNames.add(fieldMapping.getName());
                                fieldsMapping.getFields().add(fieldMapping);
                            } else {
                                addWarning(iu.getFormattedString("BrainspaceLoadItems.Warning.CustomMappingFieldNotInProfile", fieldMapping.getName()));
                            }
                        }
                    }
                    // The reverse check: a profile field without a mapping entry is not exported,
                    // so each exported metadata item has a Brainspace target.
                    for (MetadataItem customMetadataItem : customMetadataItems) {
                        if (customNuixMetadataMappedNames.contains(customMetadataItem.getName())) {
                            metadataItems.add(customMetadataItem);
                        } else {
                            addWarning(iu.getFormattedString("BrainspaceLoadItems.Warning.CustomProfileFieldNotInMapping", customMetadataItem.getName()));
                        }
                    }
                    if (exportStandardMetadata) {
                        Set<String> overwrittenFieldNames = new HashSet<>();
                        // Example: the custom mapping sends "Sender" to FROM, and the standard
                        // mapping sends "From" to FROM. "From" is skipped because FROM is in
                        // customBrainspaceFieldNames. It is then also left out of metadataItems
                        // below, so it is neither evaluated nor mapped.
                        for (BrainspaceFieldMapping fieldMapping : standardMapping.getFields()) {
                            if (customNuixMetadataMappedNames.contains(fieldMapping.getName())) {
                                LOGGER.info("Skipping standard metadata field " + fieldMapping.getName() + " because it is defined in the custom mapping");
                                overwrittenFieldNames.add(fieldMapping.getName());
                            } else if (customBrainspaceFieldNames.contains(fieldMapping.getMapTo())) {
                                LOGGER.info("Skipping standard metadata field " + fieldMapping.getName() + " because the map to value " + fieldMapping.getMapTo() + " is defined in the custom mapping");
                                overwrittenFieldNames.add(fieldMapping.getName());
                            } else {
                                fieldsMapping.getFields().add(fieldMapping);
                            }
                        }
                        for (MetadataItem standardMetadataItem : standardMetadataItems) {
                            if (!overwrittenFieldNames.contains(standardMetadataItem.getName())) {
                                metadataItems.add(standardMetadataItem);
                            }
                        }
                    }
                }

                // Add document Id to metadata items, document id is a property of production set item,
                // so it goes outside of the profile
                if (exportDocIdsEnabled) {
                    // Document ID, Body and Text Trimmed are not profile fields. They are set
                    // directly on each item's map in the loop below, so they need only mapping
                    // entries.
                    fieldsMapping.getFields().add(new BrainspaceFieldMapping(METADATA_FIELD_DOCUMENT_ID, MAP_TO_EXACT, true));
                }

                // Add item body to field mapping
                fieldsMapping.getFields().add(new BrainspaceFieldMapping(METADATA_FIELD_BODY, MAP_TO_BODY));

                // Add text trimmed field to field mapping
                if (trimBodyTextEnabled) {
                    addExecutionLog(iu.getFormattedString("BrainspaceLoadItems.Log.TrimBodyTextAt", FormattingUtils.sizeToDisplaySize(trimBodyTextAt)));
                    fieldsMapping.getFields().add(new BrainspaceFieldMapping(METADATA_FIELD_TEXT_TRIMMED, MAP_TO_EXACT, true));
                }

                // Export items
                stageName = iu.getString("BrainspaceLoadItems.Stage.SearchingForItems");
                addExecutionLog(iu.getString("BrainspaceLoadItems.Stage.SearchingForItems"));
                Set<String> scopeGuids = new HashSet<>();
                // Every matched item is read into memory at once, and its size drives the progress
                // ratio.
                Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
                countItemsToProcess = scopeItems.size();
                countItemsProcessed = new AtomicLong(0);
                AtomicLong itemsNotInProductionSet = new AtomicLong(0);
                if (countItemsToProcess > 0) {
                    List<Map<String, Object>> itemsMetadata = new ArrayList<>();
                    AtomicLong totalBodySize = new AtomicLong(0);
                    addExecutionLog(iu.getNumeralString("BrainspaceLoadItems.Log.ScopeCount", scopeItems.size()));
                    // The set of GUIDs is built before the parallel loop and only read afterwards,
                    // so the workers can share it for the parent lookup without locking.
                    for (Item item : scopeItems) {
                        scopeGuids.add(item.getGuid());
                    }

                    // Get production set to identify document number
                    ProductionSet productionSet = null;
                    if (exportDocIdsEnabled) {
                        productionSetName = executionContext.evalParameters(productionSetName, this);
                        addExecutionLog(iu.getFormattedString("BrainspaceLoadItems.Log.ProductionDocIds", productionSetName));
                        // Production sets are matched by exact name, and the first match wins. No
                        // match ends the operation with an error before any item is exported.
                        for (ProductionSet candidateProductionSet : executionContext.nuixCase.getProductionSets()) {
                            if (candidateProductionSet.getName().equals(productionSetName)) {
                                productionSet = candidateProductionSet;
                                LOGGER.info("Got production set " + candidateProductionSet);
                                break;
                            }
                        }
                        if (productionSet == null) {
                            throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase", productionSetName));
                        }
                    }

                    stageName = iu.getString("BrainspaceLoadItems.Stage.Exporting");
                    addExecutionLog(iu.getString("BrainspaceLoadItems.Stage.Loading"));
                    // Items are split into chunks whose size ItemsUtils.getPartitionerChunkSize
                    // derives from 1000 and this operation. Each chunk is worked through by one
                    // task of an adaptive thread pool.
                    Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(scopeItems,
                            ItemsUtils.getPartitionerChunkSize(1000, this));
                    // The lambda can capture only effectively final locals, so these copies hold
                    // the values chosen above.
                    List<MetadataItem> finalMetadataItems = metadataItems;
                    ProductionSet finalProductionSet = productionSet;
                    Parallel.forEachPartitioned(partitioner, (partition) -> {
                        // exception is set when another chunk's batch submission fails, so the
                        // remaining chunks stop early instead of exporting items that would not be
                        // loaded.
                        if (exception != null) {
                            return;
                        }
                        if (stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }
                        while (partition.hasNext()) {
                            if (stopRequested) {
                                throw new WorkflowExecutionStopRequested();
                            }
                            if (exception != null) {
                                return;
                            }
                            Item item = partition.next();
                            boolean itemFailed = false;
                            long metadataSize = 0;
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }
                            // Each item gets its own map, keyed by Nuix field name, which becomes
                            // one document in the submitted batch.
                            Map<String, Object> itemMetadata = new HashMap<>();
                            // Export metadata
                            for (MetadataItem metadataItem : finalMetadataItems) {
                                try {
                                    String name = metadataItem.getName();
                                    String value = metadataItem.evaluate(item);
                                    // Empty or null values are left out of the map. metadataSize
                                    // counts the characters of both the name and the value toward
                                    // the batch limit.
                                    if (value != null && value.length() > 0) {
                                        itemMetadata.put(name, value);
                                        metadataSize += value.length();
                                        metadataSize += name.length();
                                    }
                                } catch (Exception e) {
                                    LOGGER.warn("Cannot evaluate item " + item.getGuid() + " metadata", e);
                                    itemFailed = true;
                                }
                            }
                            // Export standard Nuix fields
                            if (exportStandardMetadata) {
                                itemMetadata.put(METADATA_FIELD_ID, item.getGuid());
                                String parentId = null;
                                // Top-level items have no parent, so they get no parent GUID.
                                if (!item.isTopLevel()) {
                                    List<String> pathGuids = item.getPathGuids();
                                    // Walks from the item's end of the path back to the top and
                                    // stops at the first match, so the value left is the nearest
                                    // in-scope path GUID; the item's own GUID is skipped.
                                    for (int i = pathGuids.size() - 1; i >= 0; i--) {
                                        String pathGuid = pathGuids.get(i);
                                        if (!pathGuid.equals(item.getGuid()) && scopeGuids.contains(pathGuid)) {
                                            parentId = pathGuid;
                                            break;
                                        }
                                    }
                                }
                                if (parentId != null) {
                                    itemMetadata.put(METADATA_FIELD_PARENT, parentId);
                                    metadataSize += parentId.length();
                                } else {
                                    // With no in-scope ancestor, any parent value the profile put
                                    // under this name is removed, so Brainspace never gets a
                                    // parent that was not loaded.
                                    itemMetadata.remove(METADATA_FIELD_PARENT);
                                }
                            }
                            // Export document id
                            if (exportDocIdsEnabled) {
                                ProductionSetItem productionSetItem = NuixUtils.getProductionSetItem(item, finalProductionSet);
                                // An item missing from the production set is still exported
                                // without a document ID. It is only counted, and one warning with
                                // the total is given after the loop.
                                if (productionSetItem == null) {
                                    LOGGER.warn("Item " + item.getGuid() + " does not exist in production set");
                                    itemsNotInProductionSet.incrementAndGet();
                                } else {
                                    itemMetadata.put(METADATA_FIELD_DOCUMENT_ID, productionSetItem.getDocumentNumber().toString());
                                }
                            }
                            // Export body text
                            boolean bodyTextTrimmmed = false;
                            // The default stays if reading the text throws, so a failed item is
                            // still sent, with this marker as its body.
                            String bodyText = "[ERROR]";
                            try {
                                if (trimBodyTextEnabled) {
                                    StringBuilder sb = new StringBuilder();
                                    // copyItemText's result is negated, so a false return marks
                                    // the text as trimmed at trimBodyTextAt characters. It then
                                    // has the "[Text Trimmed]" suffix and gets the Text Trimmed
                                    // field below.
                                    bodyTextTrimmmed = !ItemsUtils.copyItemText(item, sb, trimBodyTextAt, "\n[Text Trimmed]");
                                    bodyText = sb.toString();
                                } else { // Try to read item text
                                    if (item.getTextObject().isAvailable()) {
                                        bodyText = item.getTextObject().toString();
                                    } else {
                                        // When no extracted text is available, the item's
                                        // properties are written out as the body instead, with no
                                        // length limit.
                                        StringBuilder sb = new StringBuilder();
                                        ItemsUtils.getItemPropertiesToString(item, sb, Long.MAX_VALUE, "");
                                        bodyText = sb.toString();
                                    }
                                }
                            } catch (IOException e) {
                                LOGGER.warn("Cannot copy item " + item.getGuid() + " body", e);
                                itemFailed = true;
                            }
                            // For communications, the header built by ItemsUtils is put in front
                            // of the body text, separated by a newline.
                            if (item.getCommunication() != null) {
                                itemMetadata.put(METADATA_FIELD_BODY,
                                        ItemsUtils.getCommunicationHeader(item) + "\n" + bodyText);
                            } else {
                                itemMetadata.put(METADATA_FIELD_BODY, bodyText);
                            }
                            if (bodyTextTrimmmed) {
                                itemMetadata.put(METADATA_FIELD_TEXT_TRIMMED, "true");
                            }
                            // Failed items count as processed too, so progress still reaches the
                            // total when some items fail.
                            if (itemFailed) {
                                failedItems.add(item);
                                trackItemProcessed(item.getType().getName(), true);
                                addOperationRunningLog(iu.getFormattedString("OperationStats.Failed",
                                        String.join("/", item.getPathNames())));
                            } else {
                                trackItemProcessed(item.getType().getName(), false);
                                addOperationRunningLog(iu.getFormattedString("OperationStats.Exported",
                                        String.join("/", item.getPathNames())));
                            }
                            countItemsProcessed.incrementAndGet();
                            // The list and counter are shared by all worker threads. Adding,
                            // checking the limits, submitting and clearing happen under one lock,
                            // so no map is added to a list while it is being sent or cleared.
                            synchronized (totalBodySize) {
                                totalBodySize.addAndGet(bodyText.length());
                                totalBodySize.addAndGet(metadataSize);
                                itemsMetadata.add(itemMetadata);
                                // Submit documents when limit is reached
                                if (itemsMetadata.size() >= maxItemsCount || totalBodySize.get() >= maxTotalBodySize) {
                                    stageName = iu.getString("BrainspaceLoadItems.Stage.Loading");
                                    try {
                                        brainspaceRestClient.submitItemsJson(datasetId, itemsMetadata);
                                    } catch (IOException | ParserConfigurationException | TransformerException e) {
                                        LOGGER.error("Cannot submit documents", e);
                                        // The batch is cleared even when submission fails. The
                                        // stored exception makes the other chunks return and is
                                        // rethrown once the parallel loop ends.
                                        exception = e;
                                        executionState = ExecutionState.ERROR;
                                    }
                                    itemsMetadata.clear();
                                    totalBodySize.set(0);
                                    stageName = iu.getString("BrainspaceLoadItems.Stage.Exporting");
                                }
                            }
                        }
                    }, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
                    if (exception != null) {
                        // Rethrown so that the outer catch records it and removes the temporary
                        // profile.
                        throw exception;
                    }
                    if (stopRequested) {
                        trackStopped();
                        return;
                    }
                    // Submit remaining documents
                    if (itemsMetadata.size() > 0) {
                        stageName = iu.getString("BrainspaceLoadItems.Stage.Loading");
                        brainspaceRestClient.submitItemsJson(datasetId, itemsMetadata);
                    }
                    if (itemsNotInProductionSet.get() > 0) {
                        addWarning(iu.getNumeralFormattedString("BrainspaceLoadItems.Warning.NotInProductionSet",
                                itemsNotInProductionSet.get(), productionSetName));
                    }

                    // check Dataset state
                    for (int i = 0; i < 60; i++) {
                        String datasetState = brainspaceRestClient.getDatasetBuildState(datasetId);
                        LOGGER.info("Dataset state " + datasetState);
                        if (datasetState.equals("INGESTION_COMPLETED")) {
                            break;
                        }
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }
                        Thread.sleep(1000);
                    }

                    // Set field mapping
                    addExecutionLog(iu.getString("BrainspaceLoadItems.Stage.SettingMapping"));
                    // Sent after all items, so the mapping holds the Document ID, Body and Text
                    // Trimmed entries added above.
                    brainspaceRestClient.setFieldsMapping(datasetId, fieldsMapping);
                } else {
                    addWarning(iu.getString("BrainspaceLoadItems.Warning.NoItemsMatchedScopeQuery"));
                }
                // The temporary profile is removed before failed items are tagged; the catch below
                // removes it on any error as well.
                deleteTempMetadataProfile();
                handleFailedItems();
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                deleteTempMetadataProfile();
            }
        });
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    /**
     * Errors are only logged, so this can be called from the error path without hiding the
     * original exception.
     */
    private void deleteTempMetadataProfile() {
        if (standardMetadataProfilePath != null) {
            LOGGER.info("Deleting " + standardMetadataProfilePath);
            try {
                FileUtils.deleteRecursively(standardMetadataProfilePath);
            } catch (IOException e) {
                LOGGER.warn("Cannot delete " + standardMetadataProfilePath, e);
            }
        }
    }

    /**
     * Tags the items that failed in this run. If untagging is enabled, it also removes the failure
     * tag from in-scope items that carry it but did not fail this time.
     */
    private void handleFailedItems() throws IOException {
        LOGGER.info("Handling failed items");
        if (tagFailedItems && failedItems.size() > 0) {
            addWarning(iu.getNumeralString("BrainspaceLoadItems.Warning.Failed", failedItems.size()));
        }
        if (tagFailedItems && failedItems.size() > 0) {
            LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
            bulkAnnotater.addTag(failedItemTagName, failedItems);
            addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.TaggedFailedItem",
                    failedItems.size(), failedItemTagName));
        }
        if (tagFailedItems && untagSuccessfulItems) {
            // The search is limited to the scope query, so items outside this run keep their tag.
            // Example: in-scope items X and Y carry the tag, and only Y failed now, so the
            // difference leaves X to be untagged.
            String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", scope);
            LOGGER.info("Searching: " + query);
            Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
            itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(
                    previouslyTaggedItems, failedItems);
            if (itemsToUntag.size() > 0) {
                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                addExecutionLog(iu.getNumeralFormattedString("BrainspaceLoadItems.Log.UntaggedFailedItem",
                        itemsToUntag.size(), failedItemTagName));
            }
        }
    }

    @Override
    protected double getPercentageComplete() {
        // Stays 0 until the search has set countItemsProcessed.
        double stageProgress = 0;
        if (countItemsProcessed != null) {
            stageProgress = (double) countItemsProcessed.get() / countItemsToProcess;
        }
        // With stageId 0 and stageCount 1, 250 of 1,000 items gives 0.25.
        double percentageComplete = (stageProgress + stageId) / stageCount;
        if (executionState != ExecutionState.FINISHED) {
            // Held below 1 until the state is FINISHED and above 0 once started, so the display
            // never shows done early or not started after it has begun.
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete,  0.0001);
        }
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            // Prints, for example, "25.00%"; the stage name and the item count are added after it
            // with " / " as separator.
            result = String.format("%.2f%%",  percentageComplete * 100);
        }
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
            // The item count is shown only once the search has found items and the counter exists.
            if (countItemsToProcess > 0 && countItemsProcessed != null) {
                result += " / ";
                result += iu.getNumeralString("BrainspaceLoadItems.Progress.ItemsProcessed", countItemsProcessed.get());
            }
        }
        return result;
    }
}

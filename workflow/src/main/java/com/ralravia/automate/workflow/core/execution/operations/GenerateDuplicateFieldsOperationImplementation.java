/*
 * Builds "duplicate fields" for case items: items sharing a deduplication key are grouped, values
 * such as custodians, names, dates, paths, tags, GUIDs, DocIDs and metadata-profile results are
 * gathered from the in-scope members of each group, and every item to update gets them as "All"
 * and/or "Alternate" columns in a CSV, as custom metadata, or both. startTriggered resolves
 * parameters, loads any metadata profile and starts one of two background runs. The
 * memory-intensive run fills a shared key-to-properties map in parallel passes before writing. The
 * compute-intensive run handles each top-level item to update on its own, asking for its
 * duplicates and writing the whole family at once. Atomic stage counters shared by all workers
 * drive the progress figures.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.DeduplicateBy;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.EvaluationMethod;
import com.ralravia.automate.workflow.core.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.ralravia.automate.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.ralravia.automate.workflow.core.nuix.CustomDeduplicationField;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;
import com.ralravia.automate.workflow.core.utils.nuix.MetadataItemUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSetItem;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * An operation which can be included in a workflow to compute some of the
 * duplicate properties
 *
 */
public class GenerateDuplicateFieldsOperationImplementation extends GenerateDuplicateFieldsOperation {
	/**
	 * The logger is registered under the base operation class, so this subclass logs under the
	 * same category as its parent.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenerateDuplicateFieldsOperation.class);

	// instance variables not required to be preserved between executions
	private transient String stageName;
	/**
	 * Progress within the current stage. These are atomic because parallel partitions increment
	 * them. getPercentageComplete divides the first by the second, and every stage resets both.
	 */
	private transient AtomicLong stageItems = new AtomicLong(0L);
	private transient AtomicLong stageTotalItems = new AtomicLong(0L);
	/**
	 * stageId counts finished stages and stageCount is the planned total, so overall progress is
	 * (stageId + stage fraction) / stageCount.
	 */
	private transient int stageId;
	private transient int stageCount;

	/**
	 * Maps a deduplication key to the values gathered for it. It is concurrent because workers
	 * read and write it at the same time. In the memory-intensive run, entries exist only for keys
	 * of items to update, so a searched item whose key has no entry adds nothing.
	 */
	private transient Map<String, DuplicateProperties> duplicatePropertiesMap;

	/**
	 * Derived from fieldsInclusiveness. ALL_ALTERNATE sets both flags, so each enabled field then
	 * yields two columns or metadata fields.
	 */
	private transient boolean computeAllFields;
	private transient boolean computeAlternateFields;

	/**
	 * Length of the subtag prefix after a trailing "|" is ensured. It is used to strip the prefix
	 * from matching tags: prefix "Review" becomes "Review|" (length 7), and tag "Review|Hot"
	 * yields subtag "Hot".
	 */
	private transient int fieldSubTagsPrefixLength;

	/**
	 * Item GUID to key for the message-ID and MAPI methods. It is built by ItemsUtils.guidToKey
	 * before discovery, and getItemKey reads it instead of computing a key from item digests.
	 */
	private transient Map<String, String> guidToKey;

	/**
	 * itemsToSearch supplies the values that are gathered, and itemsToUpdate receives the output.
	 * Both come from queries ANDed with "has-exclusion:0", so excluded items are never in either
	 * set.
	 */
	private transient Set<nuix.Item> itemsToSearch;
	private transient Set<nuix.Item> itemsToUpdate;

	/**
	 * GUID to DocIDs, built only when DocIDs are needed and the case runs on a version below
	 * 7.4.0. While isDocIdMapNeeded is true, every DocID read uses this map instead of asking each
	 * item for its production-set items.
	 */
	private transient Map<String, Set<String>> guidToDocId;
	private transient boolean isDocIdMapNeeded;

	/**
	 * Starts as the CSV path with parameters resolved and is replaced by the absolute path once
	 * the file is open. effectiveUpdatedItems counts the items that actually received output,
	 * which is what the final log reports.
	 */
	private transient String effectiveCsvPath;
	private transient AtomicLong effectiveUpdatedItems = new AtomicLong(0L);
	/**
	 * One writer shared by every parallel partition. Each append is made inside a block
	 * synchronized on this object, so rows from different workers never interleave.
	 */
	private transient BufferedWriter bufferedWriter;

	/**
	 * itemsWithoutMd5Count is bumped by getItemKey each time a GUID stands in for a missing MD5.
	 * Because later stages call getItemKey again, the count after discovery is copied into
	 * itemsToUpdateWithoutMd5Count, and only that copy drives the warning count.
	 */
	private transient AtomicLong itemsWithoutMd5Count = new AtomicLong(0L);
	private transient AtomicLong itemsToUpdateWithoutMd5Count = new AtomicLong(0L);

	/**
	 * Set only when fieldMetadataProfile is on. metadataProperties keeps the profile's own field
	 * order, and that order also indexes the per-field value sets in DuplicateProperties.
	 */
	private transient MetadataProfile metadataProfile;
	private transient List<String> metadataProperties;
	/**
	 * Names of profile fields that are Ruby scripts. They are passed to every
	 * MetadataItemUtils.evaluate call.
	 */
	private transient Set<String> rubyFieldNames;

	/**
	 * Generates a string with the list of fields which need to be generated.
	 * 
	 * @return a string with the list of fields which need to be generated
	 */
	private String getFieldsToGenerate() {
		// Gathers labels for the enabled fields in a fixed order for the execution log. Custodians
		// plus tags gives "Custodians; Tags". metadataProperties is only filled when the profile
		// option is on, so the last line adds names only in that case.
		List<String> fields = new ArrayList<>();
		if (fieldCustodians) fields.add("Custodians");
		if (fieldItemNames) fields.add("Item Names");
		if (fieldItemDates) fields.add("Item Dates " + fieldItemDatesFormat);
		if (fieldPaths) fields.add(omitEvidenceNameFromPaths ? "Paths without Evidence Name" : "Paths");
		if (fieldTags) fields.add("Tags");
		if (fieldSubTags) fields.add("SubTags " + fieldSubTagsPrefix);
		if (fieldGuids) fields.add("Guids");
		if (fieldParentGuids) fields.add("ParentGuids");
		if (fieldTopLevelParentGuids) fields.add("TopLevelParentGuids");
		if (fieldDocIds) fields.add("DocIDs");
		if (fieldLowestFamilyDocId) fields.add("Lowest Family DocID");
		if (fieldMetadataProfile) fields.addAll(metadataProperties);

		return String.join("; ", fields);
	}

	/**
	 * Runs the operation as a memory intensive evaluation. This function performs
	 * multiple searches for items in scope, duplicate items, as well as get
	 * duplicate items.
	 * 
	 * This function is also responsible for generating the CSV and/or custom
	 * metadata fields if needed
	 */
	private void runMemoryIntensive() {
		/* ************************* initialize instance variables *************************** */
		stageCount = 4;
		// Four base stages, with one more when both CSV and custom metadata are written, since
		// each output then runs as its own stage. A key dictionary adds one further stage further
		// down. Progress counters start from zero because the operation object is reused between
		// executions.
		stageId = 0;
		stageItems.set(0);

		// Only one extra stage is added, because with a single output that output takes the place
		// of the final base stage.
		if (resultsOutputCsv && resultsOutputCustomMetadata) {
			stageCount += 1;
		}

		/* ********************* Build a thread to run this operation ************************ */
		startTriggerThread = new Thread(() -> {
			// Everything runs on this background thread so startTriggered returns at once. Any
			// Throwable that escapes ends in ERROR state with the exception recorded, and a
			// requested stop is checked between stages and leaves through trackStopped.
			try {
				/* ************************* Setup required variables ************************** */
				computeAllFields = ((fieldsInclusiveness == FieldsInclusiveness.ALL) ||
						(fieldsInclusiveness == FieldsInclusiveness.ALL_ALTERNATE));
				computeAlternateFields = ((fieldsInclusiveness == FieldsInclusiveness.ALTERNATE) ||
						(fieldsInclusiveness == FieldsInclusiveness.ALL_ALTERNATE));
				// Original DocIDs count as well as duplicate DocID fields, since they also need a
				// DocID source.
				boolean isDocIdComputationRequired = fieldLowestFamilyDocId || originalFieldDocIds || fieldDocIds;
				// For example, version 7.3.x compares below 7.4.0 and switches to the pre-built
				// GUID to DocID dictionary; 7.4.0 and above read production-set items per item.
				isDocIdMapNeeded = isDocIdComputationRequired &&
						// Version less than 7.4
						(executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0);

				// Populate Duplicate Properties
				duplicatePropertiesMap = new ConcurrentHashMap<>();

				// The settings are logged before each query so the log shows the scope as it was
				// resolved.
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.ScopeQuery",
						searchScope));
				// Excluded items are left out of the search scope; the same suffix is added to
				// every query in this run.
				String itemsToSearchQuery = NuixUtils.addAndQuery(searchScope, "has-exclusion:0");
				LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
				// Unsorted search, because the sets are only iterated and tested for membership,
				// never read in order.
				itemsToSearch = executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
				LOGGER.info("Got " + itemsToSearch.size() + " items");
				addExecutionLog(iu.getNumeralString(
						"GenerateDuplicateFieldsOperation.Log.ScopeCount",
						itemsToSearch.size()));

				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.UpdateItemsQuery",
						updateItemsScope));
				String itemsToUpdateQuery = NuixUtils.addAndQuery(updateItemsScope, "has-exclusion:0");
				LOGGER.info("Searching for items to update: " + itemsToUpdateQuery);
				itemsToUpdate = executionContext.nuixCase.searchUnsorted(itemsToUpdateQuery);
				LOGGER.info("Got " + itemsToUpdate.size() + " items");
				addExecutionLog(iu.getNumeralString(
						"GenerateDuplicateFieldsOperation.Log.UpdateItemsCount",
						itemsToUpdate.size()));

				// Find top-level items in scope
				if (stopRequested) {
					// A stop requested during the searches ends the thread here, before any shared
					// state is built.
					trackStopped();
					return;
				}
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.SearchingForItemsInScope");
				// The union of both scopes is the base for the key dictionary and the DocID map,
				// since keys and DocIDs are needed for items on either side.
				String itemsToUpdateOrSearchQuery = NuixUtils
						.addAndQuery(NuixUtils.addOrQueryString(updateItemsScope, searchScope), "has-exclusion:0");
				LOGGER.info("Searching for items to search or update: " + itemsToUpdateOrSearchQuery);
				Set<nuix.Item> itemsToUpdateOrSearch = executionContext.nuixCase.searchUnsorted(itemsToUpdateOrSearchQuery);
				LOGGER.info("Got " + itemsToUpdateOrSearch.size() + " items");
				// Memory is checked after each large step so a high-usage warning can be raised
				// between stages.
				executionContext.workflowExecution.checkMemoryUsage("Done searching for items in scope");

				// Populate guid to Key mapping
				if (stopRequested) {
					trackStopped();
					return;
				}
				// The deduplication settings are recorded in the execution log so the output can
				// be traced back to them.
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.FindDuplicateItems",
						deduplicateBy));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.FindDuplicatesMethod",
						deduplicationMethod));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.ResultsInclusiveness",
						fieldsInclusiveness));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.Separator",
						separator));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.MaxFieldsLength",
						maxFieldsLength));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.FieldsToGenerate",
						getFieldsToGenerate()));
				// Non-null only for methods whose keys cannot be computed from item digests alone.
				// The MD5 methods return null here and build their keys in getItemKey.
				CustomDeduplicationField customDeduplicationField
						= CustomDeduplicationField.getFromDeduplicationMethod(deduplicationMethod);
				if (customDeduplicationField != null) {
					// The dictionary build becomes its own progress stage, matched by the stageId
					// increment after it.
					stageCount += 1;

					Set<nuix.Item> itemsToUpdateOrSearchPlusTopLevel;
					// Family keys look up the top-level item's GUID in guidToKey. Without adding
					// top-level items, a child whose top-level item is outside both scopes would
					// get no key and would be skipped.
					if (deduplicateBy == DeduplicateBy.FAMILY) {
						//We need top-level items to complete key dictionary in order to
						//compute families
						LOGGER.info("Finding top-level items of items to search or update");
						Set<nuix.Item> itemsToUpdateOrSearchTopLevel = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(itemsToUpdateOrSearch);
						LOGGER.info("Got " + itemsToUpdateOrSearchTopLevel.size() + " items");

						LOGGER.info("Union of of top-level with original search");
						itemsToUpdateOrSearchPlusTopLevel = executionContext.nuixUtilities.getItemUtility().union(itemsToUpdateOrSearch, itemsToUpdateOrSearchTopLevel);
						LOGGER.info("Got " + itemsToUpdateOrSearchPlusTopLevel.size() + " items");

						LOGGER.info("Building Key dictionary");
						stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.BuildingDictionary");
						stageTotalItems.set(itemsToUpdateOrSearchPlusTopLevel.size());
						// ItemsUtils.guidToKey advances stageItems as it goes, so progress moves
						// during the build.
						guidToKey = ItemsUtils.guidToKey(itemsToUpdateOrSearchPlusTopLevel, customDeduplicationField, stageItems);
					} else {
						LOGGER.info("Building Key dictionary");
						stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.BuildingDictionary");
						stageTotalItems.set(itemsToUpdateOrSearch.size());
						guidToKey = ItemsUtils.guidToKey(itemsToUpdateOrSearch, customDeduplicationField, stageItems);
					}
					// The dictionary stage is complete, so progress moves on by one whole stage.
					stageId += 1;
				}
				if (stopRequested) {
					trackStopped();
					return;
				}

				// Populate instance variables based on duplicate results
				stageItems.set(0L);
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.DiscoveringItemsInScope");
				LOGGER.info("Discovering " + itemsToUpdate.size() + " items in scope");
				stageTotalItems.set(itemsToUpdate.size());
				// Zeroed so that only misses found while keying items to update are counted; the
				// count is copied out after this pass.
				itemsWithoutMd5Count.set(0L);
				executionContext.workflowExecution.checkMemoryUsage("Done discovering items in scope");

				// Chunk size comes from ItemsUtils with 1000 passed as the base value. Each
				// partition is an iterator over one chunk of itemsToUpdate.
				Partitioner<nuix.Item> partitioner =
						new FixedSizeChunkPartitioner<>(itemsToUpdate, ItemsUtils.getPartitionerChunkSize(1000, this));
				// Creates one empty entry per distinct key of the items to update. When two items
				// share a key, the later put replaces an equally empty entry, which does no harm
				// because filling starts only after this whole pass has returned.
				Parallel.forEachPartitioned(partitioner,
						partition -> {
							Iterator<nuix.Item> iterator = partition;
							// Stop is checked only when a partition starts. Returning here just
							// skips the chunk, and the stop check after the pass does the
							// bookkeeping.
							if (stopRequested)
								return;
							while (iterator.hasNext()) {
								nuix.Item itemToUpdate = iterator.next();
								String deduplicationKey = getItemKey(itemToUpdate);
								// Items with a null or empty key get no entry, so every later
								// stage skips them as well.
								if (deduplicationKey != null && deduplicationKey.length() > 0) {
									// With a profile, each entry holds one value set per profile
									// field, in profile order.
									if (metadataProperties != null) {
										duplicatePropertiesMap.put(deduplicationKey, new DuplicateProperties(metadataProperties));
									} else {
										duplicatePropertiesMap.put(deduplicationKey, new DuplicateProperties());
									}
								}
								stageItems.incrementAndGet();
							}
						},
						AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

				// The snapshot keeps later getItemKey calls, made while writing the CSV or
				// metadata, from inflating the number reported in the MD5 warning.
				itemsToUpdateWithoutMd5Count.set(itemsWithoutMd5Count.longValue());
				if (stopRequested) {
					trackStopped();
					return;
				}

				// The DocID dictionary is built once, after discovery, and is read only afterwards
				// by the workers.
				if (isDocIdMapNeeded) {
					LOGGER.info("Building guids to DocId mapping for items to update, items searches");
					// Built over the union scope because DocIDs are read for searched items, whose
					// values are gathered, and for items to update, whose own DocIDs are output or
					// left out.
					guidToDocId = ItemsUtils.getItemGuidToDocIdsDictionary(executionContext.nuixCase, itemsToUpdateOrSearch);

					// Add warning if using an old version of Nuix
					addWarning(iu.getString("GenerateDuplicateFieldsOperation.Warning.DocIdComputationInNuixVersionsBelowHasHighMemoryUsage"));
				}
				// Discovery is complete; the next stage is gathering field values.
				stageId += 1;
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.ComputingDuplicateFields");

				stageItems.set(0);
				Set<nuix.Item> itemsToBuildFieldValuesOn;
				// With ALL or ALL_ALTERNATE, values come from both scopes, so items to update also
				// add their own values; otherwise only items to search add values.
				if (computeAllFields) {
					LOGGER.info("Building field values on itemsToUpdateOrSearchPlusTopLevel");
					itemsToBuildFieldValuesOn = itemsToUpdateOrSearch;
				} else {
					LOGGER.info("Building field values on itemsToSearch");
					itemsToBuildFieldValuesOn = itemsToSearch;
				}
				// The stage total is the size of the chosen set, so progress runs to 100% of that
				// set.
				stageTotalItems.set(itemsToBuildFieldValuesOn.size());

				LOGGER.info("Building fields values for " + itemsToBuildFieldValuesOn.size() + " items");

				// Correct fieldSubTagsPrefix
				if (!fieldSubTagsPrefix.endsWith("|")) {
					fieldSubTagsPrefix += "|";
				}
				fieldSubTagsPrefixLength = fieldSubTagsPrefix.length();
				if (fieldSubTags && fieldSubTagsPrefixLength == 0) {
					fieldSubTags = false;
					fieldTags = true;
				}

				// Check field date format
				if (fieldItemDates) {
					try {
						DateTimeFormat.forPattern(fieldItemDatesFormat);
					} catch (IllegalArgumentException e) {
						throw new IllegalStateException(iu.getFormattedString(
								"GenerateDuplicateFieldsOperation.Warning.InvalidDateFormatDefaulted",
								fieldItemDatesFormat), e);
					}
				}

				// Generate Duplicate Properties
				partitioner =
						new FixedSizeChunkPartitioner<>(itemsToBuildFieldValuesOn, ItemsUtils.getPartitionerChunkSize(1000, this));
				// Any exception escaping the parallel fill is logged and added as a warning
				// instead of ending the operation. The stop check after it then handles a
				// requested stop.
				try {
					Parallel.forEachPartitioned(partitioner,
							partition -> {
								Iterator<nuix.Item> iterator = partition;
								if (stopRequested)
									throw new WorkflowExecutionStopRequested();
								while (iterator.hasNext()) {
									nuix.Item itemToSearch = iterator.next();

									try {
										// In top-level mode only top-level items add values, since
										// the key stands for the whole family and descendants
										// would add their own names and paths to it.
										if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM && !itemToSearch.isTopLevel()) {continue;}
										String deduplicationKey = getItemKey(itemToSearch);
										// A key with no entry belongs to no item to update, so the
										// searched item is ignored.
										if (deduplicationKey != null) {
											DuplicateProperties duplicateProperties = duplicatePropertiesMap.get(deduplicationKey);
											if (duplicateProperties != null) {
												// Several workers may add to the same entry at the
												// same time, which the concurrent sets built by
												// DuplicateProperties allow. Sets also drop repeated
												// values, so two duplicates with one custodian add
												// it once.
												if (fieldCustodians) {
													String custodian = itemToSearch.getCustodian();
													if (custodian != null) {
														duplicateProperties.custodians.add(custodian);
													}
												}
												if (fieldItemNames) {
													String itemName = itemToSearch.getName();
													if (itemName != null) {
														duplicateProperties.itemNames.add(itemToSearch.getName());
													}
												}
												if (fieldItemDates) {
													DateTime itemDate = itemToSearch.getDate();
													if (itemDate != null) {
														String formattedDate = getFormattedDate(itemDate);
														duplicateProperties.itemDates.add(formattedDate);
													}
												}
												if (fieldPaths) {
													String path;
													if (omitEvidenceNameFromPaths) {
														path = ItemsUtils.getItemPathWithoutEvidenceName(itemToSearch);
													} else {
														path = ItemsUtils.getItemPath(itemToSearch);
													}
													duplicateProperties.paths.add(path);
												}
												if (fieldTags) {
													duplicateProperties.tags.addAll(itemToSearch.getTags());
												}
												// Only tags starting with the prefix count, stored
												// without it: with "Review|", tag "Review|Hot|Yes"
												// adds "Hot|Yes".
												if (fieldSubTags) {
													for (String tag : itemToSearch.getTags()) {
														if (tag.startsWith(fieldSubTagsPrefix)) {
															duplicateProperties.subTags.add(tag.substring(fieldSubTagsPrefixLength));
														}
													}
												}
												if (fieldGuids) {
													String guid = itemToSearch.getGuid();
													if (guid != null) {
														duplicateProperties.guids.add(guid);
													}
												}
												// Any failure while reaching the parent is logged at
												// info level, and no parent GUID is added for this
												// item.
												if (fieldParentGuids) {
													String guid = null;
													try {
														guid = itemToSearch.getParent().getGuid();
													} catch (Exception e) {
														LOGGER.info("Cannot get item parent guid " + itemToSearch.getGuid(), e);
													}
													if (guid != null) {
														duplicateProperties.parentGuids.add(guid);
													}
												}
												// This is the parent of the item's top-level item; a
												// failure anywhere along that chain adds nothing.
												if (fieldTopLevelParentGuids) {
													String guid = null;
													try {
														guid = itemToSearch.getTopLevelItem().getParent().getGuid();
													} catch (Exception e) {
														LOGGER.info("Cannot get item top-level parent guid " + itemToSearch.getGuid(), e);
													}
													if (guid != null) {
														duplicateProperties.topLevelParentGuids.add(guid);
													}
												}
												// DocIDs come from the dictionary on older versions,
												// or else from each production-set item's document
												// number.
												if (fieldDocIds) {
													if (isDocIdMapNeeded) {
														Set<String> docIds = guidToDocId.get(itemToSearch.getGuid());
														if (docIds != null) {
															duplicateProperties.docIds.addAll(docIds);
														}
													} else {
														for (ProductionSetItem productionSetItem : itemToSearch.getProductionSetItems()) {
															duplicateProperties.docIds.add(productionSetItem.getDocumentNumber().toString());
														}
													}
												}
												// Gathers DocIDs of each duplicate's top-level item;
												// the lowest of these is picked when writing.
												if (fieldLowestFamilyDocId) {
													nuix.Item topLevelItem = itemToSearch.getTopLevelItem();
													if (topLevelItem != null) {
														if (isDocIdMapNeeded) {
															Set<String> familyDocIds = guidToDocId.get(topLevelItem.getGuid());
															if (familyDocIds != null) {
																duplicateProperties.familyDocIds.addAll(familyDocIds);
															}
														} else {
															for (ProductionSetItem productionSetItem : topLevelItem.getProductionSetItems()) {
																duplicateProperties.familyDocIds.add(productionSetItem.getDocumentNumber().toString());
															}
														}
													}
												}
												// The counter i ties each profile field to the set
												// at the same position. It advances even when an
												// evaluation fails, so later fields stay aligned.
												if (fieldMetadataProfile) {
													int i = 0;
													for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
														try {
															String value = MetadataItemUtils.evaluate(metadataItem, itemToSearch, rubyFieldNames);
															duplicateProperties.metadataProfile.get(i).add(value);
														} catch (Exception e) {
															LOGGER.info("Cannot evaluate metadata "
																	+ metadataItem.getLocalisedName()
																	+ " for item " + itemToSearch.getGuid(), e);
														}
														i++;
													}
												}
											}
										}
									} catch (Exception e) {
										// A failure on one item becomes a warning, and the worker
										// moves on to the next item.
										LOGGER.error("Cannot build fields value for item "
												+ itemToSearch.getGuid(), e);
										addWarning(iu.getFormattedString(
												"GenerateDuplicateFieldsOperation.Warning.ErrorProcessingItem",
												itemToSearch.getGuid(),
												e.getLocalizedMessage()));
									}

									// Progress counts each item read, whether it added values or
									// not.
									stageItems.incrementAndGet();
								}
							},
							AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
				} catch (Exception e) {
					LOGGER.warn("Exception thrown while processing items", e);
					addWarning(iu.getFormattedString("GenerateDuplicateFieldsOperation.Warning.ErrorProcessingItems",
							e.getLocalizedMessage()));
				}
				// Gathered values stay in memory until output is written, so usage is checked at
				// this peak.
				executionContext.workflowExecution.checkMemoryUsage("Done building field values");

				// Write the duplicate fields to a CSV file
				if (stopRequested) {
					trackStopped();
					return;
				}
				// Gathering is done; output now runs over itemsToUpdate.
				stageId += 1;
				stageItems.set(0L);
				stageTotalItems.set(itemsToUpdate.size());
				// The CSV is written in full before custom metadata, and each has its own stage
				// when both are requested.
				if (resultsOutputCsv) {
					stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.WritingCSVFile");
					LOGGER.info("Unpacking path: " + resultsCsvPath);
					// The CSV path is resolved here instead of in startTriggered, so parameters
					// set by earlier steps are used.
					effectiveCsvPath = executionContext.evalParameters(resultsCsvPath,this);
					addExecutionLog(iu.getFormattedString(
							"GenerateDuplicateFieldsOperation.Log.OutputCSV",
							effectiveCsvPath));

					try{
						File outputFile = new File(effectiveCsvPath);

						// Create parent directory if necessary
						if(!outputFile.getParentFile().exists()) {
							outputFile.getParentFile().mkdirs();
						}

						// The output is UTF-8, and a leading byte order mark lets readers detect
						// that encoding.
						bufferedWriter = new BufferedWriter(
								new OutputStreamWriter(
										Files.newOutputStream(outputFile.toPath()),
										StandardCharsets.UTF_8));
						// Write byte order mark
						bufferedWriter.write('\ufeff');
						// The absolute path is kept, so the log and the export parameters point to
						// the real file location.
						effectiveCsvPath = outputFile.getAbsolutePath();
					} catch (IOException e) {
						// Failing to open the file ends the run in ERROR before any item is
						// written.
						LOGGER.error("Cannot create file at default location.", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}

					try {
						// The header has no line ending, because every data row starts with
						// "\r\n"; a file with no rows ends right after the header.
						writeCsvHeader();

						partitioner =
								new FixedSizeChunkPartitioner<>(itemsToUpdate, ItemsUtils.getPartitionerChunkSize(1000, this));
						// Rows appear in the order workers finish them, not in the order of
						// itemsToUpdate.
						Parallel.forEachPartitioned(partitioner,
								partition -> {
									Iterator<nuix.Item> iterator = partition;
									if (stopRequested)
										throw new WorkflowExecutionStopRequested();
									while (iterator.hasNext()) {
										nuix.Item itemToUpdate = iterator.next();
										if (stopRequested) {
											trackStopped();
											return;
										}

										try {
											// The row is built outside the lock, so only the
											// append is serialized and workers are not held up
											// while computing.
											StringBuilder stringBuilder = itemToCsvLine(itemToUpdate);

											// Write stringBuilder to file
											synchronized (bufferedWriter) {
												stageItems.incrementAndGet();
												try {
													bufferedWriter.append(stringBuilder);
												} catch (IOException e) {
													LOGGER.error("Cannot write data to output file", e);
													exception = e;
													executionState = ExecutionState.ERROR;
													// A write failure records ERROR and ends only this
													// partition; other partitions keep running.
													return;
												}
											}
										} catch (Exception e) {
											// Errors while building a row are logged, and that
											// item's row is skipped.
											LOGGER.error("", e);
										}
									}
								},
								AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

						// Closing flushes the buffered rows; a failure here also ends the run in
						// ERROR.
						bufferedWriter.close();
					} catch (IOException e) {
						LOGGER.error("Cannot write data to output file", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}

					// The metadata stage calls getItemKey again and counts updated items again, so
					// both counters restart and the final log reports that stage's figures.
					if (resultsOutputCustomMetadata) {
						effectiveUpdatedItems.set(0L);
						itemsWithoutMd5Count.set(0L);
					}

					// The CSV stage is complete; the metadata stage that may follow starts its
					// progress from zero.
					stageId += 1;
					stageItems.set(0L);
					stageTotalItems.set(itemsToUpdate.size());
					executionContext.workflowExecution.checkMemoryUsage("Done writing CSV");
				}

				// Write the duplicate fields as custom metadata fields
				if (resultsOutputCustomMetadata) {
					// Field values are assigned from the map built earlier, and the keys are
					// computed again for each item.
					stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.AssigningFieldValues");
					stageTotalItems.set(itemsToUpdate.size());
					LOGGER.info("Assigning field values to " + itemsToUpdate.size() + " items");
					addExecutionLog(iu.getString(
							"GenerateDuplicateFieldsOperation.Log.SetAsCustomMetadata"));
					// In append mode, new values are merged with what the item already holds
					// instead of replacing it.
					if (appendToPreviousMetadata) {
						addExecutionLog(iu.getString(
								"GenerateDuplicateFieldsOperation.Log.AppendMetadataToPreviousValues"));
					}

					partitioner =
							new FixedSizeChunkPartitioner<>(itemsToUpdate, ItemsUtils.getPartitionerChunkSize(1000, this));
					// Each item's key is computed and its entry looked up inside
					// updateItemsCustomMetadataFields. Stop is checked only at the start of each
					// partition.
					Parallel.forEachPartitioned(partitioner,
							partition -> {
								Iterator<nuix.Item> iterator = partition;
								if (stopRequested) {
									trackStopped();
									return;
								}
								while (iterator.hasNext()) {
									nuix.Item item = iterator.next();
									// Errors are handled per item inside the call, so one bad item
									// does not end its partition.
									updateItemsCustomMetadataFields(item);
								}
							},
							AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());
					// Memory is checked again after the metadata stage.
					executionContext.workflowExecution.checkMemoryUsage("Done assigning metadata");
				}

				// Reports how many items received output in the last output stage.
				addExecutionLog(iu.getNumeralString(
						"GenerateDuplicateFieldsOperation.Log.UpdateItemsEffectiveSize",
						effectiveUpdatedItems.get()));

				// Check to see if any items had no MD5 hash
				LOGGER.info("Reporting on items without MD5: " + itemsToUpdateWithoutMd5Count);
				// Family keys use the top-level item's MD5, so FAMILY gets different wording. The
				// was/were choice uses the counter of the last stage while the count uses the
				// snapshot.
				if (itemsToUpdateWithoutMd5Count.longValue() > 0) {
					if (deduplicateBy == DeduplicateBy.FAMILY) {
						addWarning(iu.getNumeralFormattedString(
								"GenerateDuplicateFieldsOperation.Warning.TopLevelMD5HashValues",
								itemsToUpdateWithoutMd5Count.get(),
								itemsToUpdateWithoutMd5Count.get() == 1 ? "does" : "do",
								itemsWithoutMd5Count.get() == 1 ? "was" : "were"));
					} else {
						addWarning(iu.getNumeralFormattedString(
								"GenerateDuplicateFieldsOperation.Warning.NotHaveMD5HashValues",
								itemsToUpdateWithoutMd5Count.get(),
								itemsToUpdateWithoutMd5Count.get() == 1 ? "does" : "do",
								itemsWithoutMd5Count.get() == 1 ? "was" : "were"));
					}
				}

				// Register ExportedPaths
				if (resultsOutputCsv) {
					//Track last export location
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_metadata_export_file}", effectiveCsvPath)));
					// The file and its folder are published as built-in parameters, so later
					// operations can refer to this output.
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", new File(effectiveCsvPath).getParentFile().getAbsolutePath())));
				}

				// Reached only when no stop check returned early and no output failure set ERROR.
				trackFinished();
			} catch (Throwable e) {
				// Records the failure as the operation's exception and marks it as failed, so the
				// workflow sees the error.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// The thread is named after the operation so it can be identified in thread dumps and
		// logs.
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		// Starting the thread ends the call; completion is reported through the execution state.
		startTriggerThread.start();
	}

	/**
	 * Runs the operation as a compute intensive evaluation. This function performs
	 * multiple searches for items in scope and duplicate items but either retrieves
	 * or computes duplicate properties when iterating over the items in scope
	 * instead of during the searches.
	 *
	 * This function is also responsible for generating the CSV and/or custom
	 * metadata fields if needed
	 */
	private void runComputeIntensive() {
		/* ************************* initialize instance variables *************************** */
		stageCount = 1;
		// A single stage: progress is items written out of the itemsToUpdate count.
		stageId = 0;
		stageItems.set(0L);

		startTriggerThread = new Thread(() -> {
			// The same background-thread and Throwable handling as the memory-intensive run; here
			// all output happens in one parallel pass.
			try {
				/* *********************** Setup temporary variables ************************* */
				computeAllFields = ((fieldsInclusiveness == FieldsInclusiveness.ALL) ||
						(fieldsInclusiveness == FieldsInclusiveness.ALL_ALTERNATE));
				computeAlternateFields = ((fieldsInclusiveness == FieldsInclusiveness.ALTERNATE) ||
						(fieldsInclusiveness == FieldsInclusiveness.ALL_ALTERNATE));
				boolean isDocIdComputationRequired = fieldLowestFamilyDocId || originalFieldDocIds || fieldDocIds;

				duplicatePropertiesMap = new ConcurrentHashMap<>();


				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.ScopeQuery",
						searchScope));
				// Both scopes are searched in the same way as in the memory-intensive run, with
				// excluded items left out.
				String itemsToSearchQuery = NuixUtils.addAndQuery(searchScope, "has-exclusion:0");
				LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
				itemsToSearch = executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
				LOGGER.info("Got " + itemsToSearch.size() + " items");
				addExecutionLog(iu.getNumeralString(
						"GenerateDuplicateFieldsOperation.Log.ScopeCount",
						itemsToSearch.size()));

				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.UpdateItemsQuery",
						updateItemsScope));
				String itemsToUpdateQuery = NuixUtils.addAndQuery(updateItemsScope, "has-exclusion:0");
				LOGGER.info("Searching for items to update: " + itemsToUpdateQuery);
				itemsToUpdate = executionContext.nuixCase.searchUnsorted(itemsToUpdateQuery);
				LOGGER.info("Got " + itemsToUpdate.size() + " items");
				addExecutionLog(iu.getNumeralString(
						"GenerateDuplicateFieldsOperation.Log.UpdateItemsCount",
						itemsToUpdate.size()));

				// Find top-level items in scope
				if (stopRequested) {
					trackStopped();
					return;
				}
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.SearchingForItemsInScope");
				// The union is searched and its size is logged before the memory check.
				String itemsToUpdateOrSearchQuery = NuixUtils.addAndQuery(NuixUtils.addOrQueryString(updateItemsScope, searchScope), "has-exclusion:0");
				LOGGER.info("Searching for items to search or update: " + itemsToUpdateOrSearchQuery);
				Set<nuix.Item> itemsToUpdateOrSearch = executionContext.nuixCase.searchUnsorted(itemsToUpdateOrSearchQuery);
				LOGGER.info("Got " + itemsToUpdateOrSearch.size() + " items");
				executionContext.workflowExecution.checkMemoryUsage("Done searching for items in scope");

				// Log the operation settings
				if (stopRequested) {
					trackStopped();
					return;
				}
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.FindDuplicateItems",
						deduplicateBy));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.FindDuplicatesMethod",
						deduplicationMethod));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.ResultsInclusiveness",
						fieldsInclusiveness));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.Separator",
						separator));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.MaxFieldsLength",
						maxFieldsLength));
				addExecutionLog(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.Log.FieldsToGenerate",
						getFieldsToGenerate()));

				// Populate instance variables based on duplicate results
				if (stopRequested) {
					trackStopped();
					return;
				}
				// Each item's duplicates are gathered and written as it is reached, so computing
				// and output share this one stage.
				stageItems.set(0L);
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.ComputingDuplicateFields");
				LOGGER.info("Discovering " + itemsToUpdate.size() + " items in scope");
				stageTotalItems.set(itemsToUpdate.size());
				itemsWithoutMd5Count.set(0L);

				// Correct fieldSubTagsPrefix
				if (!fieldSubTagsPrefix.endsWith("|")) {
					fieldSubTagsPrefix += "|";
				}
				fieldSubTagsPrefixLength = fieldSubTagsPrefix.length();
				if (fieldSubTags && fieldSubTagsPrefixLength == 0) {
					fieldSubTags = false;
					fieldTags = true;
				}

				// Check field date format
				if (fieldItemDates) {
					try {
						DateTimeFormat.forPattern(fieldItemDatesFormat);
					} catch (IllegalArgumentException e) {
						throw new IllegalStateException(iu.getFormattedString(
								"GenerateDuplicateFieldsOperation.Warning.InvalidDateFormatDefaulted",
								fieldItemDatesFormat), e);
					}
				}

				// Write headers to the CSV file
				if (resultsOutputCsv) {
					stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.WritingCSVFile");
					LOGGER.info("Unpacking path: " + resultsCsvPath);
					effectiveCsvPath = executionContext.evalParameters(resultsCsvPath,this);
					addExecutionLog(iu.getFormattedString(
							"GenerateDuplicateFieldsOperation.Log.OutputCSV",
							effectiveCsvPath));

					try{
						File outputFile = new File(effectiveCsvPath);

						// Create parent directory if necessary
						if(!outputFile.getParentFile().exists()) {
							outputFile.getParentFile().mkdirs();
						}

						bufferedWriter = new BufferedWriter(
								new OutputStreamWriter(
										Files.newOutputStream(outputFile.toPath()),
										StandardCharsets.UTF_8));
						// Write byte order mark
						bufferedWriter.write('\ufeff');
						effectiveCsvPath = outputFile.getAbsolutePath();
					} catch(IOException e) {
						LOGGER.error("Cannot create file at default location.", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}

					try {
						writeCsvHeader();
					} catch (IOException e) {
						LOGGER.error("Cannot write data to output file", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
				}

				// Counts items to update that are not top-level and whose top-level item is not
				// itself being updated; those items get no output.
				AtomicLong itemsWithoutFamily = new AtomicLong(0L);
				Partitioner<nuix.Item> partitioner =
						new FixedSizeChunkPartitioner<>(itemsToUpdate, ItemsUtils.getPartitionerChunkSize(1000, this));
				// Each worker handles whole families: a top-level item and its descendants that
				// are in itemsToUpdate.
				Parallel.forEachPartitioned(partitioner,
						partition -> {
							Iterator<nuix.Item> iterator = partition;
							if (stopRequested)
								return;
							while (iterator.hasNext()) {
								// Stop is checked before every item, and the partition ends
								// silently; the run still goes on to close the CSV.
								if (stopRequested)
									return;
								nuix.Item itemToUpdate = iterator.next();

								// Skip item if it is not top-level
								if (!itemToUpdate.isTopLevel()) {
									nuix.Item topLevelOfItem = itemToUpdate.getTopLevelItem();
									// With no top-level item in the update set, nothing would ever
									// write this item, so it is counted for the warning.
									if (topLevelOfItem == null || !itemsToUpdate.contains(topLevelOfItem)) {
										itemsWithoutFamily.incrementAndGet();
									}
									continue;
								}

								// Build a field value for all duplicate items in scope and the current item
								List<nuix.Item> duplicateItems = itemToUpdate.getDuplicates();
								List<nuix.Item> duplicatesAndItem = new ArrayList<>(duplicateItems);
								duplicatesAndItem.add(itemToUpdate);
								DuplicateProperties duplicateProperties;
								// A private entry per family, since this run shares no map between
								// workers.
								if (metadataProperties != null) {
									duplicateProperties = new DuplicateProperties(metadataProperties);
								} else {
									duplicateProperties = new DuplicateProperties();
								}
								for (nuix.Item itemToSearch : duplicatesAndItem) {
									// Only use top-level items which are in the items to search
									if (!itemToSearch.isTopLevel() || !itemsToSearch.contains(itemToSearch)) {continue;}

									try {
										if (fieldCustodians) {
											String custodian = itemToSearch.getCustodian();
											if (custodian != null) {
												duplicateProperties.custodians.add(custodian);
											}
										}
										if (fieldItemNames) {
											String itemName = itemToSearch.getName();
											if (itemName != null) {
												duplicateProperties.itemNames.add(itemToSearch.getName());
											}
										}
										if (fieldItemDates) {
											DateTime itemDate = itemToSearch.getDate();
											if (itemDate != null) {
												String formattedDate = getFormattedDate(itemDate);
												duplicateProperties.itemDates.add(formattedDate);
											}
										}
										if (fieldPaths) {
											String path;
											if (omitEvidenceNameFromPaths) {
												path = ItemsUtils.getItemPathWithoutEvidenceName(itemToSearch);
											} else {
												path = ItemsUtils.getItemPath(itemToSearch);
											}
											duplicateProperties.paths.add(path);
										}
										if (fieldTags) {
											duplicateProperties.tags.addAll(itemToSearch.getTags());
										}
										if (fieldSubTags) {
											for (String tag : itemToSearch.getTags()) {
												if (tag.startsWith(fieldSubTagsPrefix)) {
													duplicateProperties.subTags.add(tag.substring(fieldSubTagsPrefixLength));
												}
											}
										}
										if (fieldGuids) {
											String guid = itemToSearch.getGuid();
											if (guid != null) {
												duplicateProperties.guids.add(guid);
											}
										}
										if (fieldParentGuids) {
											String guid = null;
											try {
												guid = itemToSearch.getParent().getGuid();
											} catch (Exception e) {
												LOGGER.info("Cannot get item parent guid " + itemToSearch.getGuid(), e);
											}
											if (guid != null) {
												duplicateProperties.parentGuids.add(guid);
											}
										}
										if (fieldTopLevelParentGuids) {
											String guid = null;
											try {
												guid = itemToSearch.getTopLevelItem().getParent().getGuid();
											} catch (Exception e) {
												LOGGER.info("Cannot get item top-level parent guid " + itemToSearch.getGuid(), e);
											}
											if (guid != null) {
												duplicateProperties.topLevelParentGuids.add(guid);
											}
										}
										if (fieldDocIds) {
											if (isDocIdMapNeeded) {
												Set<String> docIds = guidToDocId.get(itemToSearch.getGuid());
												if (docIds != null) {
													duplicateProperties.docIds.addAll(docIds);
												}
											} else {
												for (ProductionSetItem productionSetItem : itemToSearch.getProductionSetItems()) {
													duplicateProperties.docIds.add(productionSetItem.getDocumentNumber().toString());
												}
											}
										}
										// Family DocIDs are read from each contributing item's
										// top-level item; for these top-level items that is
										// normally the item itself.
										if (fieldLowestFamilyDocId) {
											Item topLevelSearchItem = itemToSearch.getTopLevelItem();
											if (topLevelSearchItem != null) {
												if (isDocIdMapNeeded) {
													Set<String> familyDocIds = guidToDocId.get(topLevelSearchItem.getGuid());
													if (familyDocIds != null) {
														duplicateProperties.familyDocIds.addAll(familyDocIds);
													}
												} else {
													for (ProductionSetItem productionSetItem : topLevelSearchItem.getProductionSetItems()) {
														duplicateProperties.familyDocIds.add(productionSetItem.getDocumentNumber().toString());
													}
												}
											}
										}
										if (fieldMetadataProfile) {
											int i = 0;
											for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
												try {
													String value = MetadataItemUtils.evaluate(metadataItem, itemToSearch, rubyFieldNames);
													duplicateProperties.metadataProfile.get(i).add(value);
												} catch (Exception e) {
													LOGGER.info("Cannot evaluate metadata "
															+ metadataItem.getLocalisedName()
															+ " for item " + itemToSearch.getGuid(), e);
												}
												i++;
											}
										}
									} catch (Exception e) {
										// A failure on one contributor is logged and warned, and
										// the rest still add their values.
										LOGGER.error("Cannot build fields value for item "
												+ itemToSearch.getGuid(), e);
										addWarning(iu.getFormattedString(
												"GenerateDuplicateFieldsOperation.Warning.ErrorProcessingItem",
												itemToSearch.getGuid(),
												e.getLocalizedMessage()));
									}
								}

								// Write the item line and its duplicate fields
								StringBuilder tlProperties = new StringBuilder();
								// tlProperties holds the duplicate columns computed once for the
								// top-level item and reused for each descendant's row, so the
								// whole family shows the same values.
								if (resultsOutputCsv) {
									try {
										StringBuilder stringBuilder = new StringBuilder();
										// The GUID and DocID columns are per row, while the
										// duplicate columns come from the top-level item.
										writeGuidAndDocIdToCsvLine(itemToUpdate, stringBuilder);
										writeDuplicateFieldsToCsvLine(itemToUpdate, tlProperties, duplicateProperties);
										// Write stringBuilder to file
										synchronized (bufferedWriter) {
											stageItems.incrementAndGet();
											try {
												bufferedWriter.append(stringBuilder);
												bufferedWriter.append(tlProperties);
											} catch (IOException e) {
												LOGGER.error("Cannot write data to output file", e);
												exception = e;
												executionState = ExecutionState.ERROR;
												// A write failure records ERROR and ends this
												// partition.
												return;
											}
										}
									} catch (Exception e) {
										LOGGER.error("Cannot write item CSV line", e);
									}
								}
								// The top-level item is compared with itself for its Alternate
								// values.
								if (resultsOutputCustomMetadata) {
									updateItemsCustomMetadataFields(itemToUpdate, itemToUpdate, duplicateProperties);
								}
								effectiveUpdatedItems.incrementAndGet();

								// Only descendants in the update scope get output, and each is
								// counted in progress and in effectiveUpdatedItems.
								for (nuix.Item familyItem : itemToUpdate.getDescendants()) {
									if (itemsToUpdate.contains(familyItem)) {
										stageItems.incrementAndGet();
										if (resultsOutputCsv) {
											try {
												StringBuilder stringBuilder = new StringBuilder();
												writeGuidAndDocIdToCsvLine(familyItem, stringBuilder);
												// Write stringBuilder to file
												synchronized (bufferedWriter) {
													try {
														bufferedWriter.append(stringBuilder);
														bufferedWriter.append(tlProperties);
													} catch (IOException e) {
														LOGGER.error("Cannot write data to output file", e);
														exception = e;
														executionState = ExecutionState.ERROR;
														return;
													}
												}
											} catch (Exception e) {
												LOGGER.error("Cannot write item CSV line", e);
											}
										}
										if (resultsOutputCustomMetadata) {
											// Alternate values for a descendant leave out the
											// top-level item's values, not its own, matching the
											// shared CSV columns.
											updateItemsCustomMetadataFields(familyItem, itemToUpdate, duplicateProperties);
										}
										effectiveUpdatedItems.incrementAndGet();
									}
								}
							}
						},
						AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

				// Close CSV file
				if (resultsOutputCsv) {
					// Closing flushes the rows; it runs even after a stop, so the rows already
					// built are kept.
					try {
						bufferedWriter.close();
					} catch (IOException e) {
						LOGGER.error("Cannot write data to output file", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
				}

				addExecutionLog(iu.getNumeralString(
						"GenerateDuplicateFieldsOperation.Log.UpdateItemsEffectiveSize",
						effectiveUpdatedItems.get()));

				// Check to see if any items had no families
				LOGGER.info("Reporting on items without families: " + itemsWithoutFamily);
				// Families cut off from their top-level item are reported so that missing output
				// can be explained.
				if (itemsWithoutFamily.longValue() > 0) {
					addWarning(iu.getNumeralString(
							"GenerateDuplicateFieldsOperation.Warning.ItemsWithoutFamily",
							itemsWithoutFamily.get()));
				}

				// Register ExportedPaths
				if (resultsOutputCsv) {
					//Track last export location
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_metadata_export_file}", effectiveCsvPath)));
					executionContext.getExecutionBuiltInParameters().put(trackParameter(new StaticParameter("{last_export_folder}", new File(effectiveCsvPath).getParentFile().getAbsolutePath())));
				}

				// The thread reaches here only if the CSV opened, the header was written and the
				// file closed without error.
				trackFinished();
			} catch(Throwable e) {
				// Any unexpected failure ends the run in ERROR with the cause kept.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	/**
	 * Resolves parameter placeholders in the scopes, date pattern, subtag prefix and separator,
	 * writing the results back into those fields. It then loads the metadata profile when needed,
	 * closes open tabs and starts the chosen run on its own thread. When the profile is missing,
	 * the error is recorded and no thread is started.
	 */
	@Override
	public void startTriggered() throws Exception{
		// Let's replace any variables used in the scope with their current values
		searchScope = executionContext.evalParameters(searchScope,this);
		updateItemsScope = executionContext.evalParameters(updateItemsScope,this);
		fieldItemDatesFormat = executionContext.evalParameters(fieldItemDatesFormat,this);
		fieldSubTagsPrefix = executionContext.evalParameters(fieldSubTagsPrefix,this);
		separator = executionContext.evalParameters(separator,this);

		// The profile is loaded before either run starts, since both use it for headers, value
		// gathering and output.
		if (fieldMetadataProfile) {

			// Retrieve metadata profile configuration
			metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, fieldMetadataProfileName);
			// A missing profile fails the operation here, before any search is made.
			if (metadataProfile == null) {
				exception = new Exception(iu.getFormattedString(
						"MetadataExportOperation.Warning.CannotFindMetadataProfile",
						metadataProfile));
				executionState = ExecutionState.ERROR;
				return;
			}

			// Evaluate required fields
			metadataProperties = new ArrayList<>();
			// A sorted set, so the Ruby warning lists names alphabetically and once each.
			rubyFieldNames = new TreeSet<>();
			// Localized names are added in the profile's order, which sets the index of each
			// field's value set.
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				metadataProperties.add(metadataItem.getLocalisedName());
				// Scripted fields are named in the warning and passed to evaluation.
				if (MetadataItemUtils.isRubyScript(metadataItem)) {
					rubyFieldNames.add(metadataItem.getName());
					LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
				}
			}

			// A warning is raised only when at least one scripted field exists.
			if (rubyFieldNames.size() > 0) {
				addWarning(iu.getFormattedString(
						"MetadataExportOperation.Warning.RubyFields",
						String.join(", ", rubyFieldNames)));
			}
		}

		// Close all tabs
		executionContext.closeAllTabs();

		// The chosen method is logged before branching on it.
		addExecutionLog(iu.getFormattedString(
				"GenerateDuplicateFieldsOperation.Log.EvaluationMethod",
				evaluationMethod));
		// Any method other than COMPUTE_INTENSIVE runs the memory-intensive path.
		if (evaluationMethod.equals(EvaluationMethod.COMPUTE_INTENSIVE)) {runComputeIntensive();}
		else {runMemoryIntensive();}
	}

	/**
	 * Compute the key from an item
	 *
	 * @param item a Nuix item
	 * @return the key which identifies its duplicates
	 */
	private String getItemKey(nuix.Item item) {
		// Chooses the key by method first and then by deduplicateBy. Any combination not handled
		// returns null, and that item is then skipped by every caller.
		if (deduplicationMethod == DeduplicationMethod.MD5) {
			// A family key joins the top-level MD5 with the item's chain inside the family; the
			// top-level item itself gets "MD5-" with nothing after the dash.
			if (deduplicateBy == DeduplicateBy.FAMILY) {
				nuix.Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) {topLevelItem = item;}
				String topLevelKey = topLevelItem.getDigests().getMd5();
				// Without an MD5, the GUID becomes the key, so the item matches nothing else, and
				// the miss is counted.
				if (topLevelKey == null || topLevelKey.length() == 0) {
					topLevelKey = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				String itemKey = "";
				// For descendants, the names and MD5s of each level up to, but not including, the
				// top-level item form the part after the dash.
				if (!topLevelItem.equals(item)) {
					StringBuilder nameInsideFamily = new StringBuilder(item.getName());
					nuix.Item familyPointer = item;
					nameInsideFamily.append("/").append(item.getName());
					String itemMd5 = item.getDigests().getMd5();
					if (itemMd5 != null) {nameInsideFamily.append("-").append(itemMd5);}
					familyPointer = familyPointer.getParent();
					// The walk stops on reaching the top-level item, whose name and MD5 are not
					// appended.
					while (!topLevelItem.equals(familyPointer)) {
						nameInsideFamily.append("/").append(familyPointer.getName());
						String familyPointerMd5 = familyPointer.getDigests().getMd5();
						if (familyPointerMd5 != null) {
							nameInsideFamily.append("-").append(familyPointerMd5);
						}
						familyPointer = familyPointer.getParent();
					}
					itemKey = nameInsideFamily.toString();
				}
				return topLevelKey + "-" + itemKey;
			} else if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
				String key = item.getDigests().getMd5();
				if (key == null || key.length() == 0) {
					key = item.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				return key;
			} else if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM) {
				nuix.Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) {topLevelItem = item;}
				String key = topLevelItem.getDigests().getMd5();
				if (key == null || key.length() == 0) {
					key = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				return key;
			}
		} else if (deduplicationMethod == DeduplicationMethod.MD5_PER_CUSTODIAN) {
			// The same family scheme as plain MD5, but the top-level part joins custodian and MD5,
			// so families under different custodians stay apart.
			if (deduplicateBy == DeduplicateBy.FAMILY) {
				nuix.Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) {topLevelItem = item;}
				// A missing custodian adds nothing: custodian "Custodian A" with MD5 "abc" gives
				// "Custodian Aabc", while no custodian gives "abc".
				String custodian = topLevelItem.getCustodian();
				if (custodian == null) {custodian = "";}
				String md5 = topLevelItem.getDigests().getMd5();
				String topLevelKey;
				// The GUID fallback leaves out the custodian, since the GUID alone is already
				// unique.
				if (md5 == null || md5.length() == 0) {
					topLevelKey = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				} else {
					topLevelKey = custodian + md5;
				}
				String itemKey = "";
				// Item "b.txt" under "a.zip" under top-level "mail.eml" gives
				// "b.txt/a.zip/mail.eml"; unlike the MD5 chain, this one includes the top-level
				// name.
				if (!topLevelItem.equals(item)) {
					String nameInsideFamily = item.getName();
					nuix.Item familyPointer = item;
					while (!topLevelItem.equals(familyPointer)) {
						familyPointer = familyPointer.getParent();
						nameInsideFamily += "/" + familyPointer.getName();
					}
					itemKey = nameInsideFamily;
				}
				return topLevelKey + "-" + itemKey;
			} else if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
				String key;
				// Individual custodian keys are the custodian concatenated with the item's MD5,
				// with no separator between them.
				String custodian = item.getCustodian();
				if (custodian == null) {custodian = "";}
				String md5 = item.getDigests().getMd5();
				if (md5 == null || md5.length() == 0) {
					key = item.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				} else {
					key = custodian + md5;
				}
				return key;
			} else if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM) {
				// All family members share the key of the top-level item's custodian and MD5.
				nuix.Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) {topLevelItem = item;}
				String custodian = topLevelItem.getCustodian();
				if (custodian == null) {custodian = "";}
				String md5 = topLevelItem.getDigests().getMd5();
				String key;
				if (md5 == null || md5.length() == 0) {
					key = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				} else {
					key = custodian + md5;
				}
				return key;
			}
		} else if ((deduplicationMethod == DeduplicationMethod.MESSAGE_ID)
				|| (deduplicationMethod == DeduplicationMethod.MESSAGE_ID_MD5)
				|| (deduplicationMethod == DeduplicationMethod.MESSAGE_ID_MD5_CUSTODIAN)
				|| (deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY)) {
			// These methods take keys from guidToKey, which only the memory-intensive run builds,
			// and they never count MD5 misses.
			if (deduplicateBy == DeduplicateBy.FAMILY) {
				nuix.Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) {topLevelItem = item;}
				// With no key for the top-level item, the whole family returns null and is
				// skipped.
				String topLevelKey = guidToKey.get(topLevelItem.getGuid());
				if (topLevelKey != null && topLevelKey.length() != 0) {
					String itemKey = "";
					// A child "x.pdf" directly under a top-level item keyed "K" gives itemKey
					// "x.pdf" and returns "K-x.pdf"; the top-level item returns "K" alone.
					if (!topLevelItem.equals(item)) {
						StringBuilder nameInsideFamily = new StringBuilder(item.getName());
						nuix.Item familyPointer = item;
						familyPointer = familyPointer.getParent();
						// The walk also stops when no parent is left, so an item outside its
						// top-level chain still gets a key.
						while (familyPointer != null && !topLevelItem.equals(familyPointer)) {
							nameInsideFamily.append("/").append(familyPointer.getName());
							familyPointer = familyPointer.getParent();
						}
						itemKey = nameInsideFamily.toString();
					} else {
						itemKey = topLevelKey;
					}

					if (itemKey == null) {
						itemKey = item.getName();
					}

					// An empty name chain returns null, leaving that item without a key.
					if (itemKey.length() == 0) {
						return null;
					} else if (!itemKey.equals(topLevelKey)) {
						return topLevelKey + "-" + itemKey;
					} else {
						return itemKey;
					}
				} else {
					return null;
				}
			} else if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
				// Items missing from the dictionary return null and are skipped.
				return guidToKey.get(item.getGuid());
			} else if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM) {
				// The top-level item's dictionary key is shared by its whole family.
				nuix.Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) {topLevelItem = item;}
				return guidToKey.get(topLevelItem.getGuid());
			}
		}
		// Reached by methods not handled above; the item gets no key and no output.
		return null;
	}

	/**
	 * Write the header row in the result CSV.
	 * @throws IOException an exception if it cannot write to the file
	 */
	private void writeCsvHeader() throws IOException{
		// Headers for GUIDs and/or DocIDs
		if(originalFieldGuid) bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
				"GenerateDuplicateFieldsOperation.CSVHeader.ItemGUID")));
		// Column order here must match the row builders exactly: GUID, DocIDs, then each enabled
		// field in a fixed order with All before Alternate. The rows follow the same comma rule,
		// so the columns stay aligned even when the first columns are absent.
		if(originalFieldDocIds) {
			if (originalFieldGuid) {
				bufferedWriter.write(",");
			}
			bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
					"GenerateDuplicateFieldsOperation.CSVHeader.ItemDocIDs")));
		}

		// Each field adds zero, one or two columns depending on inclusiveness; ALL_ALTERNATE gives
		// both an All and an Alternate column.
		if (fieldCustodians) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllCustodians")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateCustodians")));
			}
		}
		if (fieldItemNames) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllItemNames")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemNames")));
			}
		}
		if (fieldItemDates) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllItemDates")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemDates")));
			}
		}
		if (fieldPaths) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllPaths")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternatePaths")));
			}
		}
		if (fieldTags) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllTags")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateTags")));
			}
		}
		// The subtag headers include the normalized prefix, trailing "|" included.
		if (fieldSubTags) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllSubTags",
						fieldSubTagsPrefix)));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateSubTags",
						fieldSubTagsPrefix)));
			}
		}
		if (fieldGuids) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllGUIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateGUIDs")));
			}
		}
		if (fieldParentGuids) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllParentGUIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateParentGUIDs")));
			}
		}
		if (fieldTopLevelParentGuids) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllTopLevelParentGUIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateTopLevelParentGUIDs")));
			}
		}
		if (fieldDocIds) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllDocIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateDocIDs")));
			}
		}
		if (fieldLowestFamilyDocId) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllLowestFamilyDocID")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID")));
			}
		}
		// Each profile field gets its own column pair, in the profile's order, matching the
		// value-set index used when rows are written.
		if (fieldMetadataProfile) {
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				if (computeAllFields) {
					bufferedWriter.write(",");
					bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllField",
							metadataItem.getLocalisedName())));
				}

				if (computeAlternateFields) {
					bufferedWriter.write(",");
					bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateField",
							metadataItem.getLocalisedName())));
				}
			}
		}
	}

	/**
	 * Write the item values in the result CSV format
	 * @param itemToUpdate a Nuix item to write also children if required
	 * @return a string builder with data to write to the CSV
	 */
	private StringBuilder itemToCsvLine(nuix.Item itemToUpdate) {
		// Returns an empty builder when the item has no key, so nothing is written for it.
		// Otherwise it returns one row starting with "\r\n" and counts the item as updated.
		StringBuilder stringBuilder = new StringBuilder();

		// The key is computed the same way as during discovery, so an entry for it already exists
		// in the map.
		String deduplicationKey = getItemKey(itemToUpdate);
		if (deduplicationKey != null && deduplicationKey.length() > 0) {
			String itemGuid = itemToUpdate.getGuid();
			effectiveUpdatedItems.incrementAndGet();

			// Start a new CSV line
			stringBuilder.append("\r\n");
			// GUID and DocID columns always describe the item itself, even in top-level mode
			// below.
			if (originalFieldGuid) {
				stringBuilder.append(FormattingUtils.encodeForCsv(itemGuid));
			}

			// Append DocId if required
			if (originalFieldDocIds) {
				if (originalFieldGuid) {
					stringBuilder.append(",");
				}
				StringBuilder docIds = new StringBuilder();
				Set<String> docIdSet = new HashSet<>();
				boolean firstDocId = true;
				// The DocIDs sit in a HashSet, so their order in the cell is not fixed;
				// {"D1","D2"} with separator "; " gives "D1; D2" or "D2; D1".
				if (isDocIdMapNeeded) {
					Set<String> docIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
					if (docIdsFromDictionary != null) {
						docIdSet = docIdsFromDictionary;
					}
				} else {
					for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
						docIdSet.add(productionSetItem.getDocumentNumber().toString());
					}
				}
				// The separator is placed only between values, so a single DocID has none and an
				// empty set gives an empty cell.
				for (String docId : docIdSet) {
					if (firstDocId) {
						firstDocId = false;
					} else {
						docIds.append(separator);
					}
					docIds.append(docId);
				}
				stringBuilder.append(FormattingUtils.encodeForCsv(docIds.toString()));
			}

			// When deduplicating by top-level item, compare alternate fields against the top-level item
			if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM && !itemToUpdate.isTopLevel()) {
				// The reassignment affects only the duplicate columns below; the key and the
				// earlier columns were already taken from the original item.
				nuix.Item topLevelItem = itemToUpdate.getTopLevelItem();
				if (topLevelItem != null) {itemToUpdate = topLevelItem;}
			}

			// Get duplicate properties and write them to CSV
			DuplicateProperties duplicateProperties = duplicatePropertiesMap.get(deduplicationKey);
			writeDuplicateFieldsToCsvLine(itemToUpdate, stringBuilder, duplicateProperties);
		}

		return stringBuilder;
	}

	/**
	 * Used by the compute-intensive run to start a row with the item's own GUID and DocIDs. Unlike
	 * itemToCsvLine, it checks no key and reads DocIDs only from production-set items.
	 */
	private void writeGuidAndDocIdToCsvLine(nuix.Item itemToUpdate, StringBuilder stringBuilder) {
		// Start a new CSV line
		stringBuilder.append("\r\n");

		if (originalFieldGuid) {
			stringBuilder.append(FormattingUtils.encodeForCsv(itemToUpdate.getGuid()));
		}

		// Append DocId if required
		if (originalFieldDocIds) {
			if (originalFieldGuid) {
				stringBuilder.append(",");
			}
			StringBuilder docIds = new StringBuilder();
			Set<String> docIdSet = new HashSet<>();
			boolean firstDocId = true;
			// Repeated document numbers collapse in the set, so each DocID appears once in the
			// cell.
			for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
				docIdSet.add(productionSetItem.getDocumentNumber().toString());
			}
			for (String docId : docIdSet) {
				if (firstDocId) {
					firstDocId = false;
				} else {
					docIds.append(separator);
				}
				docIds.append(docId);
			}
			stringBuilder.append(FormattingUtils.encodeForCsv(docIds.toString()));
		}
	}

	/**
	 * Appends each enabled field as comma-led cells. Values are first copied into a TreeSet, so
	 * cells list distinct values in natural String order, with {"b","A","c"} giving A, b, c. All
	 * cells join every value within maxFieldsLength. Alternate cells pass the compared item's own
	 * value or values to joinExcept as the exception.
	 */
	private void writeDuplicateFieldsToCsvLine(nuix.Item itemToUpdate,
											   StringBuilder stringBuilder,
											   DuplicateProperties duplicateProperties) {
		// Append duplicate fields
		if (fieldCustodians) {
			// The copy sorts values for a stable output order; the concurrent set it comes from
			// has no set order.
			Set<String> sortedDuplicateCustodians = new TreeSet<>(duplicateProperties.custodians);
			if (computeAllFields) {
				String custodians = FormattingUtils.join(sortedDuplicateCustodians, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(custodians));
			}
			if (computeAlternateFields) {
				String custodian = itemToUpdate.getCustodian();
				// The item's custodian is passed as the exception value for the Alternate cell.
				String custodians = FormattingUtils.joinExcept(sortedDuplicateCustodians, separator, custodian, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(custodians));
			}
		}

		if (fieldItemNames) {
			Set<String> sortedDuplicateItemNames = new TreeSet<>(duplicateProperties.itemNames);
			if (computeAllFields) {
				String itemNames = FormattingUtils.join(sortedDuplicateItemNames, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(itemNames));
			}
			if (computeAlternateFields) {
				String itemName = itemToUpdate.getName();
				String itemNames = FormattingUtils.joinExcept(sortedDuplicateItemNames, separator, itemName, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(itemNames));
			}
		}

		if (fieldItemDates) {
			Set<String> sortedDuplicateItemDates = new TreeSet<String>(duplicateProperties.itemDates);
			if (computeAllFields) {
				String itemDates = FormattingUtils.join(sortedDuplicateItemDates, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(itemDates));
			}
			if (computeAlternateFields) {
				String itemDate = getFormattedDate(itemToUpdate.getDate());
				String itemDates = FormattingUtils.joinExcept(sortedDuplicateItemDates, separator, itemDate, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(itemDates));
			}
		}

		if (fieldPaths) {
			Set<String> sortedDuplicatePaths = new TreeSet<String>(duplicateProperties.paths);
			if (computeAllFields) {
				String paths = FormattingUtils.join(sortedDuplicatePaths, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(paths));
			}
			if (computeAlternateFields) {
				String path;
				if (omitEvidenceNameFromPaths) {
					path = ItemsUtils.getItemPathWithoutEvidenceName(itemToUpdate);
				} else {
					path = ItemsUtils.getItemPath(itemToUpdate);
				}
				String paths = FormattingUtils.joinExcept(sortedDuplicatePaths, separator, path, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(paths));
			}
		}

		if (fieldTags) {
			Set<String> sortedDuplicateTags = new TreeSet<String>(duplicateProperties.tags);
			if (computeAllFields) {
				String tags = FormattingUtils.join(sortedDuplicateTags, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(tags));
			}
			if (computeAlternateFields) {
				// For tags, the item's whole tag collection is passed as the exception.
				String tags = FormattingUtils.joinExcept(sortedDuplicateTags, separator, itemToUpdate.getTags(), maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(tags));
			}
		}

		if (fieldSubTags) {
			Set<String> sortedDuplicateSubTags = new TreeSet<String>(duplicateProperties.subTags);
			if (computeAllFields) {
				String subTags = FormattingUtils.join(sortedDuplicateSubTags, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(subTags));
			}
			// The item's subtags are derived with the same prefix rule used while gathering, so
			// the two sides compare like with like.
			if (computeAlternateFields) {
				Set<String> itemSubTags = new HashSet<>();
				for (String tag : itemToUpdate.getTags()) {
					if (tag.startsWith(fieldSubTagsPrefix)) {
						itemSubTags.add(tag.substring(fieldSubTagsPrefixLength));
					}
				}
				String subTags = FormattingUtils.joinExcept(sortedDuplicateSubTags, separator, itemSubTags, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(subTags));
			}
		}

		if (fieldGuids) {
			Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.guids);
			if (computeAllFields) {
				String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(guids));
			}
			if (computeAlternateFields) {
				String guid = itemToUpdate.getGuid();
				String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(guids));
			}
		}

		if (fieldParentGuids) {
			Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.parentGuids);
			if (computeAllFields) {
				String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(guids));
			}
			if (computeAlternateFields) {
				// When the parent cannot be reached, an empty string is the exception value
				// instead.
				String guid = "";
				try {
					guid = itemToUpdate.getParent().getGuid();
				} catch (Exception e) {
					LOGGER.info("Cannot get item parent guid " + itemToUpdate.getGuid(), e);
				}
				String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(guids));
			}
		}

		if (fieldTopLevelParentGuids) {
			Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.topLevelParentGuids);
			if (computeAllFields) {
				String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(guids));
			}
			if (computeAlternateFields) {
				String guid = "";
				try {
					guid = itemToUpdate.getTopLevelItem().getParent().getGuid();
				} catch (Exception e) {
					LOGGER.info("Cannot get item top-level parent guid " + itemToUpdate.getGuid(), e);
				}
				String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(guids));
			}
		}

		if (fieldDocIds) {
			Set<String> sortedDuplicateDocIds = new TreeSet<String>(duplicateProperties.docIds);
			if (computeAllFields) {
				String docIds = FormattingUtils.join(sortedDuplicateDocIds, separator, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(docIds));
			}
			if (computeAlternateFields) {
				Set<String> itemDocIds = new HashSet<>();
				if (isDocIdMapNeeded) {
					Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
					if (itemDocIdsFromDictionary != null) {
						itemDocIds = itemDocIdsFromDictionary;
					}
				} else {
					for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
						itemDocIds.add(productionSetItem.getDocumentNumber().toString());
					}
				}
				String docIds = FormattingUtils.joinExcept(sortedDuplicateDocIds, separator, itemDocIds, maxFieldsLength);
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(docIds));
			}
		}

		if (fieldLowestFamilyDocId) {
			// "Lowest" means first in String order, not numeric order: {"DOC10","DOC9"} gives
			// "DOC10", since '1' sorts before '9'.
			TreeSet<String> sortedDuplicateFamilyDocIds = new TreeSet<String>(duplicateProperties.familyDocIds);
			String lowestDuplicateFamilyDocId = "";
			// With no family DocIDs the cell is empty.
			if (sortedDuplicateFamilyDocIds.size() > 0) {
				lowestDuplicateFamilyDocId = sortedDuplicateFamilyDocIds.first();
			}
			if (computeAllFields) {
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(lowestDuplicateFamilyDocId));
			}
			if (computeAlternateFields) {
				// Remove item lowest family DocId
				if (!isDocIdMapNeeded) {
					// The Alternate cell is blanked when the lowest DocID is one of the item's
					// own; on the dictionary path, only the item's lowest DocID is compared.
					for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
						if (productionSetItem.getDocumentNumber().toString().equals(lowestDuplicateFamilyDocId)) {
							lowestDuplicateFamilyDocId = "";
							break;
						}
					}
				} else {
					Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
					if (itemDocIdsFromDictionary != null) {
						TreeSet<String> sortedItemFamilyDocIds = new TreeSet<String>(itemDocIdsFromDictionary);
						if (sortedItemFamilyDocIds.size() > 0) {
							String lowestFamilyDocId = sortedItemFamilyDocIds.first();
							if (lowestFamilyDocId.equals(lowestDuplicateFamilyDocId)) {
								lowestDuplicateFamilyDocId = "";
							}
						}
					}
				}
				stringBuilder.append(",");
				stringBuilder.append(FormattingUtils.encodeForCsv(lowestDuplicateFamilyDocId));
			}
		}

		if (fieldMetadataProfile) {
			int i = 0;
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				// Profile values are read by the same index used while gathering, so each column
				// holds its own field's values.
				Set<String> sortedFieldValues = new TreeSet<String>(duplicateProperties.metadataProfile.get(i));
				if (computeAllFields) {
					String values = FormattingUtils.join(sortedFieldValues, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(values));
				}
				if (computeAlternateFields) {
					String value = "";
					try {
						value = MetadataItemUtils.evaluate(metadataItem, itemToUpdate, rubyFieldNames);
					} catch (Exception e) {
						LOGGER.info("Cannot evaluate metadata "
								+ metadataItem.getLocalisedName()
								+ " for item " + itemToUpdate.getGuid(), e);
					}
					String values = FormattingUtils.joinExcept(sortedFieldValues, separator, value, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(values));
				}
				i++;
			}
		}
	}

	/**
	 * Update custom metadata fields on a Nuix item
	 * @param itemCustomMetadataMap a map from a Nuix Item with all fields
	 * @param fieldName the field to be updated
	 * @param additionalValues a set of values to add to the field
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap,
			String fieldName,
			Set<String> additionalValues) {
		// Adds the values with nothing left out, by passing an empty exception set.
		updateItemCustomMetadataMap(itemCustomMetadataMap, fieldName, additionalValues, new HashSet<>());
	}

	/**
	 * Update custom metadata fields on a Nuix item
	 * @param itemCustomMetadataMap a map from a Nuix Item with all fields
	 * @param fieldName the field to be updated
	 * @param additionalValues a set of values to add to the field
	 * @param except field value to exclude from updating
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap,
			String fieldName,
			Set<String> additionalValues,
			String except) {
		// Wraps a single value to leave out in a set so that one merge method serves all callers.
		Set<String> exceptSet = new HashSet<>();
		exceptSet.add(except);
		updateItemCustomMetadataMap(itemCustomMetadataMap, fieldName, additionalValues, exceptSet);
	}

	/**
	 * Update custom metadata fields on a Nuix item
	 * @param itemCustomMetadataMap a map from a Nuix Item with all fields
	 * @param fieldName the field to be updated
	 * @param additionalValues a set of values to add to the field
	 * @param except field values to exclude from updating
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap,
			String fieldName,
			Set<String> additionalValues,
			Set<String> except) {
		// Merges an existing value with new ones: the stored text is split on the separator,
		// combined with the new values in a TreeSet, then joined again. Existing "A; B" plus
		// {"B","C"} with separator "; " gives "A; B; C".
		Set<String> previousValues = new TreeSet<>();
		String result;
		if (itemCustomMetadataMap.containsKey(fieldName)) {
			String previousValuesString = (String) itemCustomMetadataMap.get(fieldName);
			// The separator is quoted, so characters like "|" are split literally instead of as
			// regex syntax. The stored value is cast to String, and any other type would throw
			// ClassCastException.
			String[] splits = previousValuesString.split(Pattern.quote(separator));
			previousValues.addAll(Arrays.asList(splits));
		}
		// Merging through a set means repeated values are kept only once.
		previousValues.addAll(additionalValues);
		// With a non-null exception the join leaves those values out; otherwise every merged value
		// is joined.
		if (except != null) {
			result = FormattingUtils.joinExcept(previousValues, separator, except, maxFieldsLength);
			itemCustomMetadataMap.put(fieldName, result);
		} else {
			result = FormattingUtils.join(previousValues, separator, maxFieldsLength);
			itemCustomMetadataMap.put(fieldName, result);
		}
	}

	/**
	 * Update custom metadata fields on a Nuix item
	 * @param itemToUpdate a Nuix item without family
	 * @param itemToCompareAlternatesAgainst a Nuix Item with all fields
	 * @param duplicateProperties item duplicate properties
	 */
	private void updateItemsCustomMetadataFields(nuix.Item itemToUpdate,
			nuix.Item itemToCompareAlternatesAgainst,
			DuplicateProperties duplicateProperties) {
		String csvHeader;
		// Metadata field names reuse the CSV header strings, so each field's name matches its CSV
		// column. Both modes and both inclusiveness flags follow the same pattern for every field
		// below.
		ItemCustomMetadataMap itemCustomMetadataMap = itemToUpdate.getCustomMetadata();

		if (fieldCustodians) {
			Set<String> sortedDuplicateCustodians = new TreeSet<>(duplicateProperties.custodians);
			if (computeAllFields) {
				String custodians = FormattingUtils.join(sortedDuplicateCustodians, separator, maxFieldsLength);
				// Append mode merges the sorted values into the current field; otherwise the
				// joined string replaces the field.
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllCustodians"),
							sortedDuplicateCustodians);
				} else {
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllCustodians"),
							custodians);
				}
			}
			if (computeAlternateFields) {
				// Remove item custodian
				String custodian = itemToCompareAlternatesAgainst.getCustodian();
				// Alternate values always leave out the compared item's value, which for a
				// descendant in the compute-intensive run is its top-level item's value.
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateCustodians"),
							sortedDuplicateCustodians, custodian);
				} else {
					String custodians = FormattingUtils.joinExcept(sortedDuplicateCustodians, separator, custodian, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateCustodians"),
							custodians);
				}
			}
		}

		if (fieldItemNames) {
			Set<String> sortedDuplicateItemNames = new TreeSet<String>(duplicateProperties.itemNames);
			if (computeAllFields) {
				String itemNames = FormattingUtils.join(sortedDuplicateItemNames, separator, maxFieldsLength);
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllItemNames"),
							sortedDuplicateItemNames);
				} else {
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllItemNames"),
							itemNames);
				}
			}
			if (computeAlternateFields) {
				String itemName = itemToCompareAlternatesAgainst.getName();
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemNames"),
							sortedDuplicateItemNames, itemName);
				} else {
					String itemNames = FormattingUtils.joinExcept(sortedDuplicateItemNames, separator, itemName, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemNames"),
							itemNames);
				}
			}
		}

		if (fieldItemDates) {
			Set<String> sortedDuplicateItemDates = new TreeSet<String>(duplicateProperties.itemDates);
			if (computeAllFields) {
				csvHeader= iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AllItemDates");
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap, csvHeader, sortedDuplicateItemDates);
				} else {
					String itemDates = FormattingUtils.join(sortedDuplicateItemDates, separator, maxFieldsLength);
					itemCustomMetadataMap.put(csvHeader, itemDates);
				}
			}
			if (computeAlternateFields) {
				String itemDate = getFormattedDate(itemToCompareAlternatesAgainst.getDate());
				csvHeader= iu.getString(
						"GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemDates");
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap, csvHeader, sortedDuplicateItemDates, itemDate);
				} else {
					String itemDates = FormattingUtils.joinExcept(sortedDuplicateItemDates, separator, itemDate, maxFieldsLength);
					itemCustomMetadataMap.put(csvHeader, itemDates);
				}
			}
		}

		if (fieldPaths) {
			Set<String> sortedDuplicatePaths = new TreeSet<String>(duplicateProperties.paths);
			if (computeAllFields) {
				String paths = FormattingUtils.join(sortedDuplicatePaths, separator, maxFieldsLength);
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllPaths"),
							sortedDuplicatePaths);
				} else {
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllPaths"),
							paths);
				}
			}
			if (computeAlternateFields) {
				String path;
				if (omitEvidenceNameFromPaths) {
					path = ItemsUtils.getItemPathWithoutEvidenceName(itemToCompareAlternatesAgainst);
				} else {
					path = ItemsUtils.getItemPath(itemToCompareAlternatesAgainst);
				}

				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternatePaths"),
							sortedDuplicatePaths, path);
				} else {
					String paths = FormattingUtils.joinExcept(sortedDuplicatePaths, separator, path, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternatePaths"),
							paths);
				}
			}
		}

		if (fieldTags) {
			Set<String> sortedDuplicateTags = new TreeSet<String>(duplicateProperties.tags);
			if (computeAllFields) {
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTags"),
							sortedDuplicateTags);
				} else {
					String tags = FormattingUtils.join(sortedDuplicateTags, separator, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllTags"),
							tags);
				}
			}
			if (computeAlternateFields) {
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTags"),
							sortedDuplicateTags, itemToCompareAlternatesAgainst.getTags());
				} else {
					String tags = FormattingUtils.joinExcept(sortedDuplicateTags, separator, itemToCompareAlternatesAgainst.getTags(), maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateTags"),
							tags);
				}
			}
		}

		if (fieldSubTags) {
			Set<String> sortedDuplicateSubTags = new TreeSet<String>(duplicateProperties.subTags);
			if (computeAllFields) {
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllSubTagsAppend"),
							sortedDuplicateSubTags);
				} else {
					String subTags = FormattingUtils.join(sortedDuplicateSubTags, separator, maxFieldsLength);
					// The non-append field name carries the prefix: "Review|Hot|" is chopped to
					// "Review|Hot", then becomes "Review_Hot". Append mode uses a fixed name
					// without the prefix instead.
					String assignableFieldSubTagsPrefix = fieldSubTagsPrefix;
					if (assignableFieldSubTagsPrefix.endsWith("|")) {
						assignableFieldSubTagsPrefix = StringUtils.chop(assignableFieldSubTagsPrefix);
					}
					// Every "|" left in the prefix becomes "_" before it is used in the field
					// name.
					assignableFieldSubTagsPrefix = assignableFieldSubTagsPrefix.replace('|', '_');
					itemCustomMetadataMap.put(iu.getFormattedString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllSubTagsAppendTagPrefix",
							assignableFieldSubTagsPrefix),
							subTags);
				}
			}
			if (computeAlternateFields) {
				Set<String> itemSubTags = new HashSet<>();
				for (String tag : itemToCompareAlternatesAgainst.getTags()) {
					if (tag.startsWith(fieldSubTagsPrefix)) {
						itemSubTags.add(tag.substring(fieldSubTagsPrefixLength));
					}
				}

				// Append mode leaves out the compared item's own subtags while merging with the
				// current value.
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateSubTagsAppend"),
							sortedDuplicateSubTags, itemSubTags);
				} else {
					String subTags = FormattingUtils.joinExcept(sortedDuplicateSubTags, separator, itemSubTags, maxFieldsLength);
					String assignableFieldSubTagsPrefix = fieldSubTagsPrefix;
					if (assignableFieldSubTagsPrefix.endsWith("|")) {
						assignableFieldSubTagsPrefix = StringUtils.chop(assignableFieldSubTagsPrefix);
					}
					assignableFieldSubTagsPrefix = assignableFieldSubTagsPrefix.replace('|', '_');
					itemCustomMetadataMap.put(iu.getFormattedString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateSubTagsAppendTagPrefix",
							assignableFieldSubTagsPrefix),
							subTags);
				}
			}
		}

		if (fieldGuids) {
			Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.guids);
			if (computeAllFields) {
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllGUIDs"),
							sortedDuplicateGuids);
				} else {
					String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllGUIDs"),
							guids);
				}
			}
			if (computeAlternateFields) {
				String guid = itemToCompareAlternatesAgainst.getGuid();
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateGUIDs"),
							sortedDuplicateGuids, guid);
				} else {
					String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateGUIDs"),
							guids);
				}
			}
		}

		if (fieldParentGuids) {
			Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.parentGuids);
			if (computeAllFields) {
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllParentGUIDs"),
							sortedDuplicateGuids);
				} else {
					String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllParentGUIDs"),
							guids);
				}
			}
			if (computeAlternateFields) {
				String guid = "";
				try {
					guid = itemToCompareAlternatesAgainst.getParent().getGuid();
				} catch (Exception e) {
					LOGGER.info("Cannot get item parent guid " + itemToCompareAlternatesAgainst.getGuid(), e);
				}
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateParentGUIDs"),
							sortedDuplicateGuids, guid);
				} else {
					String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateParentGUIDs"),
							guids);
				}
			}
		}

		if (fieldTopLevelParentGuids) {
			Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.topLevelParentGuids);
			if (computeAllFields) {
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTopLevelParentGUIDs"),
							sortedDuplicateGuids);
				} else {
					String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllTopLevelParentGUIDs"),
							guids);
				}
			}
			if (computeAlternateFields) {
				String guid = "";
				try {
					guid = itemToCompareAlternatesAgainst.getTopLevelItem().getParent().getGuid();
				} catch (Exception e) {
					LOGGER.info("Cannot get item top-level parent guid " + itemToCompareAlternatesAgainst.getGuid(), e);
				}
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTopLevelParentGUIDs"),
							sortedDuplicateGuids, guid);
				} else {
					String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateTopLevelParentGUIDs"),
							guids);
				}
			}
		}

		if (fieldDocIds) {
			Set<String> sortedDuplicateDocIds = new TreeSet<>(duplicateProperties.docIds);
			if (computeAllFields) {
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllDocIDs"),
							sortedDuplicateDocIds);
				} else {
					String docIds = FormattingUtils.join(sortedDuplicateDocIds, separator, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllDocIDs"),
							docIds);
				}
			}
			if (computeAlternateFields) {
				// Remove itemToUpdate docId(s)
				Set<String> itemDocIds = new HashSet<>();
				if (isDocIdMapNeeded) {
					Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToCompareAlternatesAgainst.getGuid());
					if (itemDocIdsFromDictionary != null) {
						itemDocIds = itemDocIdsFromDictionary;
					}
				} else {
					for (ProductionSetItem productionSetItem : itemToCompareAlternatesAgainst.getProductionSetItems()) {
						itemDocIds.add(productionSetItem.getDocumentNumber().toString());
					}
				}
				if (appendToPreviousMetadata) {
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateDocIDs"),
							sortedDuplicateDocIds, itemDocIds);
				} else {
					String docIds = FormattingUtils.joinExcept(sortedDuplicateDocIds, separator, itemDocIds, maxFieldsLength);
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateDocIDs"),
							docIds);
				}
			}
		}

		if (fieldLowestFamilyDocId) {
			// The same String-order "lowest" as in the CSV: the first element of the sorted family
			// DocIDs, or empty when there are none.
			TreeSet<String> sortedDuplicateFamilyDocIds = new TreeSet<String>(duplicateProperties.familyDocIds);
			String lowestDuplicateFamilyDocId = "";
			if (sortedDuplicateFamilyDocIds.size() > 0) {
				lowestDuplicateFamilyDocId = sortedDuplicateFamilyDocIds.first();
			}
			if (computeAllFields) {
				if (appendToPreviousMetadata) {
					// In append mode the lowest DocID is merged into the current value, so the
					// field can gather several DocIDs over repeated runs.
					Set<String> s = new TreeSet<>();
					s.add(lowestDuplicateFamilyDocId);
					updateItemCustomMetadataMap(itemCustomMetadataMap,
							iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllLowestFamilyDocID"),
							s);
				} else {
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AllLowestFamilyDocID"),
							lowestDuplicateFamilyDocId);
				}
			}
			if (computeAlternateFields) {
				// Remove item lowest family DocId
				if (!isDocIdMapNeeded) {
					for (ProductionSetItem productionSetItem : itemToCompareAlternatesAgainst.getProductionSetItems()) {
						if (productionSetItem.getDocumentNumber().toString().equals(lowestDuplicateFamilyDocId)) {
							lowestDuplicateFamilyDocId = "";
							break;
						}
					}
				} else {
					Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToCompareAlternatesAgainst.getGuid());
					if (itemDocIdsFromDictionary != null) {
						TreeSet<String> sortedItemFamilyDocIds = new TreeSet<String>(itemDocIdsFromDictionary);
						if (!sortedItemFamilyDocIds.isEmpty()) {
							String lowestFamilyDocId = sortedItemFamilyDocIds.first();
							if (lowestFamilyDocId.equals(lowestDuplicateFamilyDocId)) {
								lowestDuplicateFamilyDocId = "";
							}
						}
					}
				}

				// The Alternate lowest DocID is written only when more than one family DocID was
				// gathered. With one, it can only belong to this family, so replace mode writes ""
				// and append mode leaves the field untouched.
				if (duplicateProperties.familyDocIds.size() > 1) {
					if (appendToPreviousMetadata) {
						Set<String> s = new TreeSet<>();
						s.add(lowestDuplicateFamilyDocId);
						updateItemCustomMetadataMap(itemCustomMetadataMap,
								iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID"),
								s);
					} else {
						itemCustomMetadataMap.put(iu.getString(
								"GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID"),
								lowestDuplicateFamilyDocId);
					}
				} else if (!appendToPreviousMetadata) {
					// Clears any earlier value, so a replaced field never keeps an old alternate.
					itemCustomMetadataMap.put(iu.getString(
							"GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID"),
							"");
				}
			}
		}

		if (fieldMetadataProfile) {
			int i = 0;
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				// The same index mapping as in the CSV ties each profile field to its gathered
				// values.
				Set<String> sortedDuplicateValues = new TreeSet<String>(duplicateProperties.metadataProfile.get(i));
				if (computeAllFields) {
					if (appendToPreviousMetadata) {
						updateItemCustomMetadataMap(itemCustomMetadataMap,
								iu.getFormattedString(
										"GenerateDuplicateFieldsOperation.CSVHeader.AllField",
										metadataItem.getLocalisedName()),
								sortedDuplicateValues);
					} else {
						String values = FormattingUtils.join(sortedDuplicateValues, separator, maxFieldsLength);
						itemCustomMetadataMap.put(iu.getFormattedString(
								"GenerateDuplicateFieldsOperation.CSVHeader.AllField",
								metadataItem.getLocalisedName()),
								values);
					}
				}
				if (computeAlternateFields) {
					String value = "";
					try {
						value = MetadataItemUtils.evaluate(metadataItem, itemToCompareAlternatesAgainst, rubyFieldNames);
					} catch (Exception e) {
						LOGGER.info("Cannot evaluate metadata "
								+ metadataItem.getLocalisedName()
								+ " for item " + itemToCompareAlternatesAgainst.getGuid(), e);
					}
					if (appendToPreviousMetadata) {
						updateItemCustomMetadataMap(itemCustomMetadataMap,
								iu.getFormattedString(
										"GenerateDuplicateFieldsOperation.CSVHeader.AlternateField",
										metadataItem.getLocalisedName()),
								sortedDuplicateValues, value);
					} else {
						String values = FormattingUtils.joinExcept(sortedDuplicateValues, separator, value, maxFieldsLength);
						itemCustomMetadataMap.put(iu.getFormattedString(
								"GenerateDuplicateFieldsOperation.CSVHeader.AlternateField",
								metadataItem.getLocalisedName()),
								values);
					}
				}
				i++;
			}
		}
	}

	/**
	 * Update custom metadata fields on a Nuix item
	 * @param itemToUpdate a Nuix item without family
	 */
	private void updateItemsCustomMetadataFields(nuix.Item itemToUpdate) {
		// Progress is counted first, so items without a key or that fail are still counted. The
		// key is computed again, its entry is looked up, and the item is compared with itself.
		stageItems.incrementAndGet();
		try {
			// Items without a key are left unchanged and are not counted as updated.
			String deduplicationKey = getItemKey(itemToUpdate);
			if (deduplicationKey != null && deduplicationKey.length() > 0) {
				effectiveUpdatedItems.incrementAndGet();
				DuplicateProperties duplicateProperties = duplicatePropertiesMap.get(deduplicationKey);
				updateItemsCustomMetadataFields(itemToUpdate, itemToUpdate, duplicateProperties);
			}
		} catch (Exception e) {
			// Any failure for this item is logged, and the item keeps whatever metadata it already
			// had.
			LOGGER.error("Cannot update metadata.", e);
		}
	}

	/**
	 * Print a date based on the provide format
	 * @param dateTime an item date
	 * @return a string with a formatted date
	 */
	private String getFormattedDate(DateTime dateTime) {
		// The pattern is parsed on each call; startTriggered resolved it, and the run checked it
		// once before any worker uses it.
		return DateTimeFormat.forPattern(fieldItemDatesFormat).print(dateTime);
	}

	/**
	 * Only the background task in ItemsUtils is signalled; the running loops react to
	 * stopRequested, which this method does not set.
	 */
	@Override
	public void stopTriggered() {
		// Signals the ItemsUtils background task to stop.
		ItemsUtils.stopBackgroundTask();
	}

	/**
	 * Combines finished stages and the current stage fraction into one ratio from 0 to 1.
	 */
	@Override
	protected double getPercentageComplete() {
		// With a zero stage total the stage adds nothing, which avoids dividing by zero.
		double stageProgress = 0.0;
		if (stageTotalItems.get() != 0) {
			stageProgress = (double)stageItems.get()/(double)stageTotalItems.get();
		}
		// Stage 1 of 4 with 50 of 200 items done gives (0.25 + 1) / 4 = 0.3125.
		double percentageComplete = (stageProgress+(double)stageId)/(double)stageCount;
		// Stays below 1 until the operation is FINISHED, so progress never shows complete too
		// early.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		// Once started, progress shows at least 0.0001, so a running operation never appears idle.
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	/**
	 * Builds text such as "31.25% / stage name / items count", leaving out any part that is
	 * missing and joining the parts with " / ".
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		// A NaN value leaves the percentage out and shows only the other parts.
		double percentageComplete = getNormalizedPercentageComplete();
		// The ratio 0.3125 is formatted as "31.25%".
		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",percentageComplete*100.0);
		}

		// Add stage name if available
		if (stageName != null && stageName.length() > 0) {
			// " / " is added only when text already exists, so the result never starts with a
			// separator.
			if(result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}

		// Add items processed count
		if(stageItems.get() > 0) {
			// The item count is shown only once the current stage has processed at least one item.
			if(result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString(
					"GenerateDuplicateFieldsOperation.Progress.ItemsProcessed",
					stageItems.get());
		}

		return result;
	}

	/**
	 * Distinct values gathered for one deduplication key, one set per field. The sets are
	 * concurrent because several workers may add to the same entry at once. metadataProfile holds
	 * one set per profile field, in profile order.
	 */
	class DuplicateProperties {
		Set<String> custodians;
		Set<String> itemNames;
		Set<String> itemDates;
		Set<String> paths;
		Set<String> tags;
		Set<String> subTags;
		Set<String> guids;
		Set<String> parentGuids;
		Set<String> topLevelParentGuids;
		Set<String> docIds;
		Set<String> familyDocIds;
		List<Set<String>> metadataProfile;

		/**
		 * Used when no metadata profile is set; the profile list stays empty and is never indexed.
		 */
		public DuplicateProperties() {
			custodians = Collections.newSetFromMap(new ConcurrentHashMap<>());
			itemNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
			itemDates = Collections.newSetFromMap(new ConcurrentHashMap<>());
			paths = Collections.newSetFromMap(new ConcurrentHashMap<>());
			tags = Collections.newSetFromMap(new ConcurrentHashMap<>());
			subTags = Collections.newSetFromMap(new ConcurrentHashMap<>());
			guids = Collections.newSetFromMap(new ConcurrentHashMap<>());
			parentGuids = Collections.newSetFromMap(new ConcurrentHashMap<>());
			topLevelParentGuids = Collections.newSetFromMap(new ConcurrentHashMap<>());
			docIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
			familyDocIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
			metadataProfile = new ArrayList<>();
		}

		/**
		 * Adds one empty set per profile field, so index i matches the i-th metadata item when
		 * values are gathered and written.
		 */
		public DuplicateProperties(List<String> metadataProperties) {
			custodians = Collections.newSetFromMap(new ConcurrentHashMap<>());
			itemNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
			itemDates = Collections.newSetFromMap(new ConcurrentHashMap<>());
			paths = Collections.newSetFromMap(new ConcurrentHashMap<>());
			tags = Collections.newSetFromMap(new ConcurrentHashMap<>());
			subTags = Collections.newSetFromMap(new ConcurrentHashMap<>());
			guids = Collections.newSetFromMap(new ConcurrentHashMap<>());
			parentGuids = Collections.newSetFromMap(new ConcurrentHashMap<>());
			topLevelParentGuids = Collections.newSetFromMap(new ConcurrentHashMap<>());
			docIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
			familyDocIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

			metadataProfile = new ArrayList<>();
			// The list is only filled here, while later workers change only the sets inside it.
			for (String metadataProperty : metadataProperties) {
				metadataProfile.add(Collections.newSetFromMap(new ConcurrentHashMap<>()));
			}
		}
	}
}

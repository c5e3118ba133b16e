/*
 * Tags items in a Brainspace dataset so that each one matches the choice its Nuix item carries
 * under a root tag. startTriggered does the work on a thread of its own, in two stages. First it
 * searches the case scope and reads each item's tags, building a GUID-to-choice map for items with
 * a single choice and a count for each choice. Then it makes sure the Brainspace tag and all its
 * choices exist, creating or extending the tag as needed, and tags items concurrently through the
 * REST client. The stage name, stage index and item counts live in fields that the two progress
 * methods read while that thread runs.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.AdaptiveThreadPoolExecutorFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceRestClient;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceTagChoice;
import com.ralravia.automate.workflow.core.utils.brainspace.BrainspaceTagDefinition;
import com.ralravia.automate.workflow.core.utils.nuix.ItemsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class BrainspacePropagateTagsOperationImplementation extends BrainspacePropagateTagsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspacePropagateTagsOperation.class);

	/**
	 * Progress fields: these are written by the worker thread and read by the progress methods.
	 * They are reset when the second stage starts.
	 */
	private transient String stageName;
	private transient long countItemsToProcess;
	/**
	 * Replaced with a fresh counter at the start of each stage. It is atomic because the tagging
	 * stage increments it from several threads.
	 */
	private transient AtomicLong countItemsProcessed;
	private transient int stageCount;
	private transient int stageId;
	private transient Set<String> classifierFieldNames;
	private transient Set<String> numericFieldNames;
	/**
	 * The name of the Brainspace tag, taken from the last non-blank segment of the Nuix root tag
	 * path.
	 */
	private transient String brainspaceRootTag;

	@Override
	public void startTriggered() throws Exception {
		// Work runs on its own thread; a stop request is caught below and turns the operation to
		// STOPPED, any other failure to ERROR, rather than propagating to the caller.
		startTriggerThread = new Thread(() -> {
			try {
				AtomicLong nuixItemsWithNestedTags = new AtomicLong(0);
				AtomicLong nuixItemsWithMultipleChoices = new AtomicLong(0);
				AtomicLong nuixItemsWithRootTag = new AtomicLong(0);
				AtomicLong nuixItemsWithoutTagChoices = new AtomicLong(0);

				AtomicLong failedNuixItems = new AtomicLong(0);
				AtomicLong matchedItemsCount = new AtomicLong(0);

				classifierFieldNames = new HashSet<>();
				numericFieldNames = new HashSet<>();

				scope = executionContext.evalParameters(scope, this);
				// The trailing pipe makes the prefix test below match only child tags. With
				// "Relevancy|", a tag "RelevancyOld" is not matched, while "Relevancy|Hot" is.
				nuixRootTag = executionContext.evalParameters(nuixRootTag, this).trim();
				if (!nuixRootTag.endsWith("|")) {
					nuixRootTag += "|";
				}
				// This is the root path without its trailing pipe. It is used to recognise an item
				// tagged with the root itself but with no choice under it.
				String nuixRootTagExplicit = nuixRootTag.substring(0, nuixRootTag.length() - 1);
				// The Brainspace tag name is the last non-blank segment of the Nuix root tag path
				String[] splits = nuixRootTag.split("\\|");
				for (String split : splits) {
					if (split.trim().length() > 0) {
						brainspaceRootTag = split;
					}
				}
				if (brainspaceRootTag == null || brainspaceRootTag.length() == 0) {
					throw new IllegalArgumentException("Invalid Nuix root tag");
				}

				String apiUrl = executionContext.evalParameters("{wfn_brainspace_api_url}", this);
				String apiKey = executionContext.evalProtectedParameter("{wfn_brainspace_api_key_protected}");
				String certificateFingerprint = executionContext.evalParameters("{wfn_brainspace_api_certificate_fingerprint}", this);
				Integer datasetId = executionContext.evalIntParameter("{brainspace_dataset_id}", this);

				BrainspaceRestClient brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);

				// Stage 0 scans the Nuix items and stage 1 tags them in Brainspace;
				// getPercentageComplete uses both values.
				stageCount = 2;
				stageId = 0;

				countItemsProcessed = new AtomicLong(0);
				stageName = iu.getString("BrainspaceRetrieveMetadataOperation.Stage.SearchingForItems");
				addExecutionLog(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Log.Scope", scope));
				LOGGER.info("Searching for items to update: " + scope);
				Set<Item> itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
				countItemsToProcess = itemsToUpdate.size();
				LOGGER.info("Got " + countItemsToProcess + " items");
				addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.ScopeCount", countItemsToProcess));

				Map<String, String> guidToTag = new HashMap<>();
				// A TreeMap keeps the choice names sorted, so the log lines for each choice come
				// out in alphabetical order.
				Map<String, AtomicLong> choiceCounts = new TreeMap<>();
				Map<String, Item> nuixItems = new HashMap<>();
				for (Item item : itemsToUpdate) {
					boolean itemHasNestedTags = false;
					boolean itemHasMultipleChoices = false;
					boolean itemHasRootTag = false;
					boolean itemHasTagChoices = false;
					String itemTagValue = null;
					for (String itemTag : item.getTags()) {
						// The first segment after the root is the choice. For
						// "Relevancy|Responsive|Hot", the choice is "Responsive" and the item
						// counts as having nested tags.
						if (itemTag.startsWith(nuixRootTag)) {
							itemHasRootTag = true;
							String effectiveTag = itemTag.substring(nuixRootTag.length());
							if (effectiveTag.length() > 0) {
								itemHasTagChoices = true;
								splits = effectiveTag.split("\\|");
								if (splits.length > 1) {
									itemHasNestedTags = true;
								}
								// Two different first segments mark the item as multi-choice.
								// Repeated tags with the same choice, such as "Responsive|Hot" and
								// "Responsive|Cold", do not.
								if (itemTagValue != null && !itemTagValue.equals(splits[0])) {
									itemHasMultipleChoices = true;
								}
								itemTagValue = splits[0];
							}
						} else if (itemTag.equals(nuixRootTagExplicit)) {
							itemHasRootTag = true;
						}
					}

					// Only items with exactly one distinct choice are sent to Brainspace.
					// Multi-choice items are left out here.
					if (!itemHasMultipleChoices && itemTagValue != null) {
						guidToTag.put(item.getGuid(), itemTagValue);
					}

					// This count runs for multi-choice items too and adds to whichever choice was
					// seen last. For that reason the counted choice names can include choices that
					// no item being tagged will use.
					if (itemTagValue != null) {
						AtomicLong count = new AtomicLong(0);
						AtomicLong existingCount = choiceCounts.putIfAbsent(itemTagValue, count);
						if (existingCount != null) {
							count = existingCount;
						}
						count.incrementAndGet();
					}

					if (itemHasNestedTags) {
						nuixItemsWithNestedTags.incrementAndGet();
					}
					if (itemHasMultipleChoices) {
						nuixItemsWithMultipleChoices.incrementAndGet();
					}
					if (itemHasRootTag) {
						nuixItemsWithRootTag.incrementAndGet();
					}
					// Any scanned item with no choice under the root lands here, whether or not it
					// carries the root tag itself.
					if (!itemHasTagChoices) {
						nuixItemsWithoutTagChoices.incrementAndGet();
					}

					countItemsProcessed.incrementAndGet();
				}
				addExecutionLog(iu.getNumeralString("BrainspacePropagateTagsOperation.Log.MatchedItems", nuixItemsWithRootTag.get()));
				if (nuixItemsWithoutTagChoices.get() > 0) {
					addWarning(iu.getNumeralString("BrainspacePropagateTagsOperation.Warning.ItemsWithNoChoice", nuixItemsWithoutTagChoices.get()));
				}
				if (nuixItemsWithMultipleChoices.get() > 0) {
					addWarning(iu.getNumeralString("BrainspacePropagateTagsOperation.Warning.ItemsWithMultipleChoices", nuixItemsWithMultipleChoices.get()));
				}
				if (nuixItemsWithNestedTags.get() > 0) {
					addWarning(iu.getNumeralString("BrainspacePropagateTagsOperation.Warning.ItemsWithNestedChoices", nuixItemsWithNestedTags.get()));
				}
				for (String tagChoice : choiceCounts.keySet()) {
					addExecutionLog(iu.getNumeralFormattedString("BrainspacePropagateTagsOperation.Log.MatchedItemsTag", choiceCounts.get(tagChoice).get(), tagChoice));
				}

				stageName = iu.getString("BrainspacePropagateTagsOperation.Stage.PropagatingTags");
				stageId++;
				countItemsProcessed = new AtomicLong(0);
				// The second stage's total is the number of single-choice items. When there are
				// none, the Brainspace calls are skipped entirely.
				countItemsToProcess = guidToTag.size();
				if (guidToTag.size() > 0) {
					Map<String, Long> tagChoiceIds = new TreeMap<>();
					List<BrainspaceTagDefinition> tagChoices = brainspaceRestClient.getAllChoiceTags(datasetId);
					BrainspaceTagDefinition tagDefinition = null;
					// The choices of every definition whose name equals the tag name are merged
					// into the id map. The last matching definition is the one kept.
					for (BrainspaceTagDefinition candidateTagDefinition : tagChoices) {
						if (brainspaceRootTag.equals(candidateTagDefinition.getName())) {
							tagDefinition = candidateTagDefinition;
							for (BrainspaceTagChoice tagChoice : candidateTagDefinition.getChoices()) {
								tagChoiceIds.put(tagChoice.getValue(), tagChoice.getId());
							}
						}
					}
					if (tagDefinition == null) {
						addExecutionLog(iu.getFormattedString("BrainspacePropagateTagsOperation.Log.CreatingBrainspaceTag", brainspaceRootTag));
						// The new tag is created with every counted choice name, and the choice
						// ids are read from the returned definition.
						tagDefinition = brainspaceRestClient.createSingleChoiceTag(datasetId, brainspaceRootTag, choiceCounts.keySet());
						for (BrainspaceTagChoice tagChoice : tagDefinition.getChoices()) {
							tagChoiceIds.put(tagChoice.getValue(), tagChoice.getId());
						}
					} else {
						Set<String> missingChoices = choiceCounts.keySet();
						missingChoices.removeAll(tagChoiceIds.keySet());
						if (missingChoices.size() > 0) {
							addExecutionLog(iu.getFormattedString("BrainspacePropagateTagsOperation.Log.UpdatingBrainspaceTagChoices", brainspaceRootTag, String.join(", ", missingChoices)));
							// Only the choices missing from the existing tag are sent. The ids are
							// then refreshed from the updated definition.
							tagDefinition = brainspaceRestClient.updateTag(datasetId, tagDefinition, missingChoices);
							for (BrainspaceTagChoice tagChoice : tagDefinition.getChoices()) {
								tagChoiceIds.put(tagChoice.getValue(), tagChoice.getId());
							}
						}
					}
					Set<String> missingChoices = choiceCounts.keySet();
					missingChoices.removeAll(tagChoiceIds.keySet());
					// Any choice name that still has no id at this point stops the operation with
					// an error before any item is tagged.
					if (missingChoices.size() > 0) {
						throw new IllegalStateException("Missing Brainspace tag " + brainspaceRootTag + " choices " + String.join(", ", missingChoices));
					}
					// The GUID-to-choice entries are split into fixed-size chunks, and the chunks
					// run in parallel on an adaptive thread pool. This is why every shared counter
					// is an AtomicLong.
					Partitioner<Map.Entry<String, String>> partitioner = new FixedSizeChunkPartitioner<>(guidToTag.entrySet(), ItemsUtils.getPartitionerChunkSize(10, this));
					Parallel.forEachPartitioned(partitioner, (iterator) -> {
						// The stop flag is checked before each chunk and before each item, so a
						// stop request ends the remaining work early.
						if (stopRequested) {
							throw new WorkflowExecutionStopRequested();
						}
						while (iterator.hasNext()) {
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}
							Map.Entry<String, String> entry = iterator.next();
							String nuixGuid = entry.getKey();
							String choiceName = entry.getValue();
							Long choiceId = tagChoiceIds.get(choiceName);
							// A choice with no id counts as a failed item, and the loop moves on
							// to the next entry.
							if (choiceId == null) {
								failedNuixItems.incrementAndGet();
								LOGGER.error("Cannot find tag choice " + choiceName);
							} else {
								try {
									brainspaceRestClient.tagItem(datasetId, nuixGuid, choiceId);
									matchedItemsCount.incrementAndGet();
								} catch (IOException e) {
									failedNuixItems.incrementAndGet();
									LOGGER.warn("Cannot tag item " + nuixGuid, e);
								}
							}
							// Progress counts every attempted item, whether the tagging succeeded
							// or failed.
							countItemsProcessed.incrementAndGet();
						}
					}, AdaptiveThreadPoolExecutorFactory.newAdaptiveThreadPoolExecutor());

					// A stop is checked again once every chunk has returned, so a request made
					// during tagging ends in the stopped state instead of finished.
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}

					if (failedNuixItems.get() > 0) {
						addWarning(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Error.FailedItems", failedNuixItems.get()));
					}
					long nuixItemsWithoutMatchCount = nuixItems.size() - matchedItemsCount.get();
					if (nuixItemsWithoutMatchCount > 0) {
						addWarning(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Error.NuixItemsNotMatched", nuixItemsWithoutMatchCount));
					}
					addExecutionLog(iu.getNumeralString("BrainspacePropagateTagsOperation.Log.TaggedItems", matchedItemsCount.get()));
				}

				if (stopRequested) {
					throw new WorkflowExecutionStopRequested();
				}

				trackFinished();
			} catch (WorkflowExecutionStopRequested e) {
				trackStopped();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				// The failure is kept on the operation and its state is set to ERROR. Nothing is
				// rethrown out of the worker thread.
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		double stagePercent = 0.0;
		if (countItemsToProcess > 0) {
			stagePercent = (double) countItemsProcessed.get() / (double) countItemsToProcess;
		}
		if (stageCount > 0) {
			percentageComplete = (stageId + stagePercent) / (double) stageCount;
		}
		// The value is held below 100% until the state is FINISHED. It is held above 0% once the
		// operation has left NOT_STARTED.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0d);
		}
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
			// The item count is shown only once the current stage has a positive total.
			if (countItemsToProcess > 0 && countItemsProcessed != null) {
				result += " / ";
				result += iu.getNumeralString("BrainspaceLoadItems.Progress.ItemsProcessed", countItemsProcessed.get());
			}
		}
		return result;
	}
}

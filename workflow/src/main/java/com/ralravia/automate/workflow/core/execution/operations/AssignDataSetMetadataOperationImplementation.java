package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.ralravia.automate.workflow.core.execution.workflow.DatasetUtils;
import com.ralravia.automate.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;

/**
 * Applies per-dataset metadata, hashes and tags to case items found by their relative path inside
 * each dataset. The work runs on a background thread; the counters are atomic so progress can be
 * read while it runs.
 */
public class AssignDataSetMetadataOperationImplementation extends AssignDataSetMetadataOperation implements DatasetOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignDataSetMetadataOperation.class);
	private transient long stageItems;
	private transient AtomicLong processedItems;
	private transient AtomicLong failedTagItems;
	private transient AtomicLong failedMetadataItems;
	private transient int stageId;
	private transient int stageCount;
	private transient Map<String, DatasetMetadata> datasetsMetadata;
	/**
	 * Cache from relative path to resolved item, filled during the path walk and cleared at the
	 * end of the run.
	 */
	private transient Map<String, Item> pathToItem; 
	private transient BulkAnnotater bulkAnnotater;
	private transient String finalEffectiveTagPrefix;
	/**
	 * Gets the Item which the relative path given refers to
	 * @param relativePath Item relative path
	 * @param rootItemsChildren Collection of the children of the case root items
	 * @return Nuix Item corresponding to given relative path, or null if not found
	 */
	private Item getItemWithRelativePath(String relativePath, Collection<Item> rootItemsChildren) {
		// If we already found the item earlier, simply return it
		Item item = pathToItem.get(relativePath);
		if (item != null) {
			return item;
		}

		// If we got here, we probably haven't seen the item yet, try to walk case
		// to find it
		String[] pathSplits = DatasetUtils.getRelativePathSplit(relativePath);
		// For a nested path, the parent is resolved first by recursion and then the last segment
		// is matched against its children. Every prefix found this way is cached, so sibling paths
		// reuse the parent lookup.
		if (pathSplits.length > 1) {
			String[] parentPathSplits = Arrays.copyOfRange(pathSplits, 0, pathSplits.length - 1);
			// Segments are joined back with a backslash, so cache keys use that separator no
			// matter how the input path was split.
			String parentPath = String.join("\\", parentPathSplits);
			Item parentItem = getItemWithRelativePath(parentPath, rootItemsChildren);
			if (parentItem != null) {
				for (Item child : parentItem.getChildren()) {
					// Names are compared case-sensitively, and the first child with that name wins
					// when duplicates exist.
					if (child.getName().equals(pathSplits[pathSplits.length - 1])) {
						pathToItem.put(relativePath, child);
						return child;
					}
				}
			}

		} else {
			for (Item rootItemChild : rootItemsChildren) {
				if (rootItemChild.getName().equals(relativePath)) {
					pathToItem.put(relativePath, rootItemChild);
					return rootItemChild;
				}
			}
		}
		// Unmatched paths are not cached, so a later lookup of the same path walks the case again.
		return null;
	}
	/**
	 * Assign the hashes to #Item
	 * @param item Dataset item
	 * @param fileHashes Hashes by algorithm, keyed by relative path
	 */
	private void assignHashes(Item item, Map<String, Map<String, String>> fileHashes) {
		if (fileHashes == null) {
			return; 
		}
		try {
			// Searching by GUID within the scope query returns every in-scope item that shares
			// this item's GUID. Each of those items then gets the hashes for its own relative
			// path.
			String query = NuixUtils.addAndQuery(scope, "guid:" + item.getGuid());
			Set<Item> items = executionContext.nuixCase.searchUnsorted(query);
			for (Item evidenceItem : items) {
				String datasetRelativePath = DatasetUtils.getRelativePathForDatasetItem(evidenceItem);
				Map<String, String> evidenceItemHashes = fileHashes.get(datasetRelativePath);
				if (evidenceItemHashes != null) {
					for (String algorithm : evidenceItemHashes.keySet()) {
						// Hash values are stored in lowercase under a field named "Upload " plus
						// the algorithm. For example, "SHA-1" becomes the field "Upload SHA-1".
						String hashValue = evidenceItemHashes.get(algorithm).toLowerCase();
						evidenceItem.getCustomMetadata().put("Upload " + algorithm, hashValue);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.error("Cannot search for items", e);
			addWarning(e.getMessage());
		}
	}
	/**
	 * Assign the metadata to a #Item
	 * @param item Item to be assigned by metadata
	 * @param metadataHeaders metadata header
	 * @param metadataValues metadata value
	 */
	private void assignMetadata(Item item, List<String> metadataHeaders, List<String> metadataValues) {
		String query = NuixUtils.addAndQuery(scope, "guid:" + item.getGuid());
		try {
			Set<Item> items = executionContext.nuixCase.searchUnsorted(query);
			assignMetadata(items, metadataHeaders, metadataValues);
		} catch (IOException e) {
			LOGGER.error("Cannot search for items", e);
			addWarning(e.getMessage());
		}
	}
	/**
	 * Assign the metadata to a #Collection of #Item
	 * @param items Collection of items to be assigned by metadata
	 * @param metadataHeaders metadata header
	 * @param metadataValues metadata value
	 */
	private void assignMetadata(Collection<Item> items, List<String> metadataHeaders, List<String> metadataValues) {
		if (items == null || items.size() == 0) {
			return;
		}
		// Only indexes present in both lists are used. With 3 headers and 2 values, the third
		// header is skipped.
		for (int i = 0; i < metadataHeaders.size() && metadataValues.size() > i; i++) {
			String metadata = metadataHeaders.get(i);
			// custodian is not assigned here, skip processing
			if(metadata.equalsIgnoreCase("custodian")) {
				continue;
			}
			String metadataValue = metadataValues.get(i);
			// assign custom metadata
			if (this.assignAsCustomMetadata && metadataValue != null) {
				try {
					// A failure on one field counts every item in the batch as failed and moves on
					// to the next field. Items can therefore be counted more than once across
					// fields.
					bulkAnnotater.putCustomMetadata(metadata, metadataValue, items, null);
				} catch (IOException|IllegalArgumentException e) {
					LOGGER.error("Cannot put custom metadata", e);
					failedMetadataItems.addAndGet(items.size());
					addWarning(e.getMessage());
				}
			}
			// assign tag
			if (this.assignAsTags) {
				try {
					// Null or blank values are never tagged. Custom metadata still accepts blank
					// strings.
					if (metadataValue != null && metadataValue.trim().length() > 0) {
						// The tag has the form prefix + header + "|" + value. For example, prefix
						// "DS|", header "Owner" and value "Bob" give the tag "DS|Owner|Bob".
						bulkAnnotater.addTag(finalEffectiveTagPrefix + metadata + "|" + metadataValue, items);
					}
				} catch (IOException|IllegalArgumentException e) {
					LOGGER.error("Cannot put add tag", e);
					failedTagItems.addAndGet(items.size());
					addWarning(e.getMessage());
				}
			}
		}
		// Items are counted as processed even when some fields failed, so progress moves forward
		// on errors as well.
		processedItems.addAndGet(items.size());
	}
	
	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		tagPrefix = executionContext.evalParameters(tagPrefix, this);
		executionContext.closeAllTabs();
		String effectiveTagPrefix = tagPrefix;
		// An empty prefix stays empty. A non-empty prefix gets a trailing "|" so it forms its own
		// tag level, for example "Data" becomes "Data|".
		if (effectiveTagPrefix.length() > 0 && !effectiveTagPrefix	.endsWith("|")) {
			effectiveTagPrefix += "|";
		}
		stageCount = 1;
		stageId = 0;
		stageItems = 0;
		processedItems = new AtomicLong(0L);
		failedTagItems = new AtomicLong(0L);
		failedMetadataItems = new AtomicLong(0L);
		pathToItem = new HashMap<String, Item>();
		finalEffectiveTagPrefix = effectiveTagPrefix;
		startTriggerThread = new Thread(() -> {
			try {
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				stageItems = scopeItems.size();
				addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.ScopeQuery", scope));
				addExecutionLog(iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.ScopeCount", scopeItems.size()));
				bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				// Pre-gather the children of the case root items, used as the starting
				// point when resolving relative paths to items
				List<Item> rootItemsChildren = new ArrayList<Item>();
				for (Item rootItem : executionContext.nuixCase.getRootItems()) {
					rootItemsChildren.addAll(rootItem.getChildren());
				}
				for (DatasetMetadata datasetMetadata : datasetsMetadata.values()) {
					List<String> headers = datasetMetadata.getMetadataFieldNames();
					Map<String, Map<String, String>> fileHashes = datasetMetadata.getFilesHashes();
					// assign hashes in metadata
					if (fileHashes != null) {
						Item item = null;
						for (String relativePath : fileHashes.keySet()) {
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}
							item = getItemWithRelativePath(relativePath, rootItemsChildren);
							// Items outside the scope query are skipped even when their path
							// resolves.
							if (item != null && scopeItems.contains(item)) {
								assignHashes(item, fileHashes);
							}
						}
					}
					// assign metadata
					if (headers != null) {
						// A TreeSet walks the paths in sorted order, so parents come before their
						// descendants and are cached first.
						Set<String> fileRelativePathToMetadata = new TreeSet<>();
						fileRelativePathToMetadata.addAll(datasetMetadata.getFilesMetadata().keySet());
						for (String relativePath : fileRelativePathToMetadata) {
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}
							Item item = null;
							switch (datasetMetadata.getMetadataAssignMode()) {
								case SELF:
									item = getItemWithRelativePath(relativePath, rootItemsChildren);
									if (item != null && scopeItems.contains(item)) {
										assignMetadata(item, headers, (List) datasetMetadata.getFilesMetadata().get(relativePath));
									}
									break;
								case SELF_AND_DESCENDANTS:
									// we try to find a root item child whose relative path equals the given
									// relativePath and which belongs to this dataset
									for (Item rootItemChild : rootItemsChildren) {
										// In this mode a root child is matched case-insensitively
										// by its dataset relative path. It must also belong to
										// this same dataset instance, since reference equality is
										// used. Only if no such child exists does the
										// case-sensitive walk run.
										if (relativePath.equalsIgnoreCase(DatasetUtils.getRelativePathForDatasetItem(rootItemChild))
												&& DatasetUtils.getFileDataSet(this.datasetsMetadata, rootItemChild) == datasetMetadata) {
											item = rootItemChild;
											break;
										}
									}
									// if no item with matching relative path is found, we try to find relativePath
									// by walking the case
									if (item == null) {
										item = getItemWithRelativePath(relativePath, rootItemsChildren);
									}
									// there are items matche relativePath, we add item and its descendants to 
									// itemAndDescendants
									if (item != null) {
										List<Item> itemAndDescendants = new ArrayList<Item>();
										itemAndDescendants.add(item);
										itemAndDescendants.addAll(item.getDescendants());
										// Descendants outside the scope are removed before
										// assignment. If nothing is left, the assignment call does
										// nothing.
										itemAndDescendants.retainAll(scopeItems);
										assignMetadata(itemAndDescendants, headers, (List) datasetMetadata.getFilesMetadata().get(relativePath));
									}
									break;
								default:
									break;
							}
							// A path that resolves to no item counts as one failure per enabled
							// kind of assignment. A path that resolves to an out-of-scope item is
							// not counted as a failure.
							if (item == null) {
								if (this.assignAsCustomMetadata) {
									failedMetadataItems.addAndGet(1);
								}
								if (this.assignAsTags) {
									failedTagItems.addAndGet(1);
								}
							}
						}
						if (this.assignAsCustomMetadata) {
							addExecutionLog(iu.getFormattedString("AssignDataSetMetadataOperation.Log.AssignCustomMetadata", String.join(", ", headers), datasetMetadata.getName()));
						}
						if (this.assignAsTags) {
							addExecutionLog(iu.getFormattedString("AssignDataSetMetadataOperation.Log.AssignTags", String.join(", ", headers), this.finalEffectiveTagPrefix, datasetMetadata.getName()));
						}
					}
				}
				// Clear our cached item list and empty the map keeping track
				// of which items were identified from a given path
				if (rootItemsChildren != null) {
					rootItemsChildren.clear();
				}
				pathToItem.clear();
				if (failedTagItems.get() > 0) {
					addWarning(iu.getNumeralString("AssignDataSetMetadataOperation.Warning.failedTagItems", failedTagItems.get()));
				}
				if (failedMetadataItems.get() > 0) {
					addWarning(iu.getNumeralString("AssignDataSetMetadataOperation.Warning.failedMetadataItems", failedMetadataItems.get()));
				}
				// The single stage is marked done before trackFinished so that progress reaches
				// 1.0.
				stageId++;
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				// Stop requests also land here, as a WorkflowExecutionStopRequested exception,
				// which puts the operation in the ERROR state.
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
	}

	@Override
	public void stopTriggered() {
		stopRequested = true;
	}

	@Override
	protected double getPercentageComplete() {
		double stageProgress = 0.0d;
		if (processedItems != null) {
			// stageItems is zero until the scope search finishes, and an empty scope keeps it at
			// zero. The result can then be NaN, and getPrintablePercentageComplete leaves NaN out.
			stageProgress = (double)processedItems.get() / stageItems;
		}
		double percentageComplete = (stageProgress + stageId) / stageCount;
		if (executionState != ExecutionState.FINISHED) {
			// Progress is held between 0.01% and 99.99% so the operation never reads as done
			// before FINISHED, or as unstarted after it has begun.
			percentageComplete = Math.min(percentageComplete, 0.9999d);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001d);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100);
		}

		if (processedItems != null && processedItems.get() > 0L) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", processedItems.get());
		}

		return result;
	}

	@Override
	public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {
		this.datasetsMetadata = datasetsMetadata;
	}
}

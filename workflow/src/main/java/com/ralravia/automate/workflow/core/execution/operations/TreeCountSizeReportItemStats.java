/*
 * Gathers counts, sizes, timestamps and paths for one Nuix item in a tree count and size report,
 * and can fold in another entry that has the same path. initialize must run first, because it
 * creates the five counters at zero and builds path, depth, uniquePath, guid and the two
 * timestamps from the item. merge then adds another entry's counters into this one's and keeps a
 * timestamp only when both entries hold the same value.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.joda.time.DateTime;

class TreeCountSizeReportItemStats {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TreeCountSizeReportItemStats.class);
	public AtomicLong itemsCount;
	public AtomicLong containersCount;
	public AtomicLong totalSize;
	public AtomicLong imediateDescendantsSize;
	public AtomicLong imediateDescendantsCount;
	public DateTime createdTime;
	public DateTime lastModifiedTime;
	public String path;
	public String uniquePath;
	public int depth;
	public String guid;
	
	/**
	 * Counters and timestamps are updated before the path check, so a mismatched path throws only
	 * after they have already changed.
	 */
	public void merge(TreeCountSizeReportItemStats deltaItemStats) throws Exception {
		itemsCount.addAndGet(deltaItemStats.itemsCount.get());
		containersCount.addAndGet(deltaItemStats.containersCount.get());
		totalSize.addAndGet(deltaItemStats.totalSize.get());
		imediateDescendantsSize.addAndGet(deltaItemStats.imediateDescendantsSize.get());
		imediateDescendantsCount.addAndGet(deltaItemStats.imediateDescendantsCount.get());
		// The created time survives only when both values are non-null and equal. Otherwise it
		// becomes null, marking the merged entry as having mixed dates.
		if (
				createdTime == null ||
				deltaItemStats.createdTime == null ||
				(createdTime != null && !createdTime.isEqual(deltaItemStats.createdTime))
			) {
			createdTime = null;
		}
		if (
				lastModifiedTime == null ||
				deltaItemStats.lastModifiedTime == null ||
				(lastModifiedTime != null && !lastModifiedTime.isEqual(deltaItemStats.lastModifiedTime))
			) {
				lastModifiedTime = null;
		}
		if (!this.path.equals(deltaItemStats.path)) {
			throw new Exception("Cannot merge guid " + this.guid + " with " + deltaItemStats.guid + " due to incompatible path. Expected: " + this.path + ", Got: " + deltaItemStats.path);
		}
		// This is a substring test on the joined guid text, so a guid already present is not
		// appended a second time on repeated merges.
		if (!this.guid.contains(deltaItemStats.guid)) {
			this.guid = this.guid + "; " + deltaItemStats.guid;
		}
	}
	
	public void initialize(Item item, int omitPathPrefixes) {
		this.itemsCount = new AtomicLong(0L);
		this.containersCount = new AtomicLong(0L);
		this.totalSize = new AtomicLong(0L);
		this.imediateDescendantsSize = new AtomicLong(0L);
		this.imediateDescendantsCount = new AtomicLong(0L);
		guid = item.getGuid();
		List<String> pathNames = item.getPathNames();
		// Drops the first omitPathPrefixes names, so names [A,B,C] with 1 omitted give path "B\C"
		// and depth 2. A count larger than the list size throws from subList.
		pathNames = pathNames.subList(omitPathPrefixes, pathNames.size());
		this.path = String.join("\\", pathNames);
		this.depth = pathNames.size();
		pathNames = item.getPathNames();
		StringBuilder sortPathBuilder = new StringBuilder();
		int[] positions = item.getPosition().toArray();
		StringBuilder omittedPathIds = new StringBuilder();
		// Each omitted position is added to the first kept name. Names [A,B,C], positions [0,3,1]
		// and 1 omitted give "B-0-3\C-1", keeping uniquePath distinct where path alone could
		// repeat.
		for (int i = 0; i < omitPathPrefixes; i++) {
			omittedPathIds.append(positions[i]);
			omittedPathIds.append("-");
		}
		for (int i = omitPathPrefixes; i < pathNames.size(); i++) {
			if (i == omitPathPrefixes) {
				sortPathBuilder.append(pathNames.get(i));
				sortPathBuilder.append("-");
				sortPathBuilder.append(omittedPathIds);
			} else {
				sortPathBuilder.append(pathNames.get(i));
				sortPathBuilder.append("-");
			}
			sortPathBuilder.append(positions[i]);
			if (i < pathNames.size()-1) {
				sortPathBuilder.append("\\");
			}
		}
		this.uniquePath = sortPathBuilder.toString();
		// A value that is not a DateTime fails the cast, which is caught and logged, and the time
		// is left null.
		try {
			item.getProperties().get("File Created");
			this.createdTime = (DateTime)item.getProperties().get("File Created");
		} catch (Exception e) {
			this.createdTime = null;
			LOGGER.error("Cannot convert object " + item.getProperties().get("File Created"), e);
		}
		try {
			this.lastModifiedTime = (DateTime)item.getProperties().get("File Modified");
		} catch (Exception e) {
			this.lastModifiedTime = null;
			LOGGER.error("Cannot convert object " + item.getProperties().get("File Modified"), e);
		}
	}
}

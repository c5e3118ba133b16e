/*
 * Pairs a Nuix item with a list of metadata fields and orders items by the unformatted values of
 * those fields, always ascending, with the first differing field deciding. Each value is computed
 * on first use and kept in cachedValues at the same index as its field.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import java.util.List;
import java.util.Set;

import nuix.Item;
import nuix.MetadataItem;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

public class ComparableMetadataFieldItem implements Comparable<ComparableMetadataFieldItem> {

	public Item item;
	public List<MetadataItem> metadata;
	public Set<String> rubyFieldNames;
	public Object[] cachedValues;

	public ComparableMetadataFieldItem(Item item, List<MetadataItem> metadata, Set<String> rubyFieldNames) {
		this.item = item;
		this.metadata = metadata;
		this.cachedValues = new Object[metadata.size()];
		this.rubyFieldNames = rubyFieldNames;
	}

	/**
	 * Nulls sort first, and two values that are not both Comparable count as equal, so the next
	 * field decides.
	 */
	private int compare(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		
		if (o1 instanceof Comparable && o2 instanceof Comparable ) {
			Comparable oc1 = (Comparable<Object>) o1;
			Comparable oc2 = (Comparable<Object>) o2;
			return ObjectUtils.compare(oc1, oc2);
		} else {
			// if objects can't be compared by default, ignore this item and don't affect sorting
			return 0;
		}
	}

	public Object getEvaluatedMetadataValue(int metadataItemPosition) {
		// A null slot means the value has not been computed yet, so values that evaluate to null
		// or throw are recomputed on every access.
		if (cachedValues[metadataItemPosition] == null) {
			try {
				// using non-formatted records for comparisons
				cachedValues[metadataItemPosition] = MetadataItemUtils.evaluateUnformatted(metadata.get(metadataItemPosition), item, rubyFieldNames);
			} catch (Exception e) {
				cachedValues[metadataItemPosition] = null;
			}
		}
		return cachedValues[metadataItemPosition];
	}

	@Override
	public int compareTo(@NotNull ComparableMetadataFieldItem o) {
		for (int i = 0; i < metadata.size(); i++) {
			// always assuming ascending direction for metadata sort field
			int result = compare(getEvaluatedMetadataValue(i), o.getEvaluatedMetadataValue(i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}

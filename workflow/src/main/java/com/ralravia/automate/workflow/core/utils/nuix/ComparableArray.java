/*
 * Holds a sort key made of several values that are compared position by position, each in its own
 * direction. Item expressions return it so that items can be sorted by several fields at once.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.workflow.core.execution.options.sorting.SortDirection;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

public class ComparableArray implements Comparable<ComparableArray> {
	
	public Object[] data;
	public SortDirection[] sortDirections;
	
	public ComparableArray(Object[] data, SortDirection[] sortDirections) {
		this.data = data;
		this.sortDirections = sortDirections;
	}
	
	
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
	
	@Override
	public int compareTo(@NotNull ComparableArray o) {
		for (int i = 0; i < data.length; i++) {
			int result;
			// Descending swaps the arguments, so null goes first when ascending and last when
			// descending. For example, [null, 5] against [3, 2] with ASCENDING first gives -1 at
			// position 0.
			if (sortDirections[i] == SortDirection.ASCENDING) {
				result = compare(data[i], o.data[i]);
			} else {
				result = compare(o.data[i], data[i]);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}

/*
 * Turns each Nuix item into a ComparableArray of built-in item properties, one per requested sort
 * field, so items can be ordered by several fields with a direction for each. The constructor
 * splits the input pairs into two parallel arrays. evaluate reads the item's position, dates or
 * parent path names into the matching slots and hands the same directions array to every result.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.AddToProductionSetOperation;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortDirection;
import com.ralravia.automate.workflow.core.execution.options.sorting.SortField;

import java.util.List;

import nuix.Item;
import nuix.ItemExpression;

/**
 * ItemExpression implementation to return internal Nuix field values instead of custom metadata
 */
public class CustomFieldsItemExpression implements ItemExpression {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToProductionSetOperation.class);

	SortDirection[] sortDirections;
	SortField[] sortFields;

	/**
	 * Each list entry must be a two-element array holding a SortField and then a SortDirection;
	 * other types fail with ClassCastException.
	 */
	public CustomFieldsItemExpression(List<Object[]> sortFieldsList) {
		sortDirections = new SortDirection[sortFieldsList.size()];
		sortFields = new SortField[sortFieldsList.size()];
		for (int i = 0; i < sortFieldsList.size(); i++) {
			sortFields[i] = (SortField) sortFieldsList.get(i)[0];
			sortDirections[i] = (SortDirection) sortFieldsList.get(i)[1];
		}
	}

	@Override
	public Object evaluate(Item item) {
		Object[] data = new Object[sortFields.length];
		for (int i = 0; i < sortFields.length; i++) {
			// A field with no case here, or an item without the needed ancestor, leaves null,
			// which sorts first in ascending order.
			Object dataItem = null;
			switch (sortFields[i]) {
				case POSITION:
					dataItem = item.getPosition();
					break;
				case TOP_LEVEL_ITEM_DATE:
					dataItem = item.getTopLevelItemDate();
					break;
				case ITEM_DATE:
					dataItem = item.getDate();
					break;
				case TOP_LEVEL_PATH_NAME: {
					// Uses the parent of the top-level item, so the key is the container path
					// above it, with the names joined by slashes.
					Item topLevelItem = item.getTopLevelItem();
					if (topLevelItem != null) {
						topLevelItem = topLevelItem.getParent();
					}

					if (topLevelItem != null) {
						dataItem = String.join("/", topLevelItem.getPathNames());
					}
					break;
				}
				case PATH_NAME: {
					Item scopeItem = item.getParent();
					if (scopeItem != null) {
						dataItem = String.join("/", scopeItem.getPathNames());
					}
					break;
				}
				case TOP_LEVEL_EFFECTIVE_PATH_NAME: {
					Item scopeItem = item.getTopLevelItem();
					if (scopeItem != null) {
						scopeItem = scopeItem.getParent();
					}
					if (scopeItem != null) {
						// When that container is an Outlook message item, the path of the
						// message's parent is used instead.
						if (scopeItem.getType().getName().equals("application/vnd.ms-outlook-msg")) {
							// Parent is an attached Outlook message, use its parent instead
							scopeItem = scopeItem.getParent();
						}
						dataItem = String.join("/", scopeItem.getPathNames());
					}
					break;
				}
				case EFFECTIVE_PATH_NAME: {
					Item scopeItem = item.getParent();
					if (scopeItem != null) {
						if (scopeItem.getType().getName().equals("application/vnd.ms-outlook-msg")) {
							// Parent is an attached Outlook message, use its parent instead
							scopeItem = scopeItem.getParent();
						}
						dataItem = String.join("/", scopeItem.getPathNames());
					}
					break;
				}

			}
			data[i] = dataItem;
		}
		return new ComparableArray(data, sortDirections);
	}
}

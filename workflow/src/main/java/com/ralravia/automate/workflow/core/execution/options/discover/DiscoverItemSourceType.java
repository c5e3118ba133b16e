/*
 * Chooses the item source for a discover step: all items, a saved search, a production or a
 * binder, with localized labels.
 */
package com.ralravia.automate.workflow.core.execution.options.discover;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DiscoverItemSourceType {
	ALL_ITEMS,
	SAVED_SEARCH,
	PRODUCTION,
	BINDER;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}

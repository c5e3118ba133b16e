package com.ralravia.automate.workflow.core.execution.options.productionset;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum InclusionStrategy {
	/**
	 * All selected {@link Item}s will be included.
	 */
	SELECTED_ITEMS {
		public String toNuixString() {
			return "items";
		}
	},
	/**
	 * All selected {@link Item}s and all of their descendants will be included.
	 */
	SELECTED_ITEMS_AND_DESCENDANTS {
		public String toNuixString() {
			return "items_and_descendants";
		}
	},
	/**
	 * Only {@link Item}s which have no parent or an unselected parent will be included.
	 */
	TOP_LEVEL_ITEMS {
		public String toNuixString() {
			return "top_level_items";
		}
	},
	/**
	 * Only {@link Item}s which have no parent or an unselected parent, and their descendants, will be included.
	 */
	TOP_LEVEL_ITEMS_AND_DESCENDANTS {
		public String toNuixString() {
			return "top_level_items_and_descendants";
		}
	};

	/**
	 * Each constant returns the literal option value passed to Nuix, so these strings must not be
	 * localized or renamed; toString is for display only.
	 */
	public abstract String toNuixString();
	
	@Override
	public String toString() {
		// Display text comes from the localization bundle, so the result is not a stable
		// identifier and must not be parsed back.
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}

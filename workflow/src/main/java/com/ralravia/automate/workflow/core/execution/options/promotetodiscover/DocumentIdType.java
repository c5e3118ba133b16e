/*
 * Maps each ID assignment choice to the string sent to the Connect API, kept apart from the
 * localized toString.
 */
package com.ralravia.automate.workflow.core.execution.options.promotetodiscover;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum DocumentIdType {
	DISCOVER_SEQUENTIAL{
		@Override
		public String toConnectApiString() {
			return "Sequential";
		}
	},
	PRODUCTION_SET{
		@Override
		public String toConnectApiString() {
			return "Existing";
		}
	};
	
	/**
	 * Each constant overrides this: DISCOVER_SEQUENTIAL gives "Sequential" and PRODUCTION_SET
	 * gives "Existing".
	 */
	public abstract String toConnectApiString();
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}

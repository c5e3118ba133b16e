/*
 * Lists the interval tests a date range filter can apply, from no filter to before or after a
 * date.
 */
package com.ralravia.automate.workflow.core.execution.options.daterangefilter;

import java.io.Serializable;

public enum DateFilterIntervalType implements Serializable {
	/**
	 * Each constant overrides toString with a fixed English label, not a localized one, so
	 * NOT_BETWEEN shows "Not between".
	 */
	NONE {
		@Override
		public String toString() {
			return "No filter";
		}
	},
	BETWEEN {
		@Override
		public String toString() {
			return "Between";
		}
	},
	NOT_BETWEEN {
		@Override
		public String toString() {
			return "Not between";
		}
	},
	AFTER {
		@Override
		public String toString() {
			return "After";
		}
	},
	BEFORE {
		@Override
		public String toString() {
			return "Before";
		}
	};
}

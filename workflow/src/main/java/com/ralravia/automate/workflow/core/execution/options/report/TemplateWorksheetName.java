/*
 * Names template worksheets; each constant overrides toString with a fixed name wrapped in double
 * underscores rather than localized text, so the worksheet name is toString() and not name(). The
 * names group into single-dimension and two-dimension variants for count, size or both, each with
 * a chart form, plus tree, search-and-tag, metadata and REL templates.
 */
package com.ralravia.automate.workflow.core.execution.options.report;

public enum TemplateWorksheetName {
	/**
	 * Single-dimension templates: each of count, size and count-plus-size has a table sheet and a
	 * _CHART sheet.
	 */
	TEMPLATE_SINGLE_COUNT {
		@Override
		public String toString() {
			return "__SINGLE_COUNT__";
		}
	},
	TEMPLATE_SINGLE_COUNT_CHART {
		@Override
		public String toString() {
			return "__SINGLE_COUNT_CHART__";
		}
	},
	TEMPLATE_SINGLE_SIZE {
		@Override
		public String toString() {
			return "__SINGLE_SIZE__";
		}
	},
	TEMPLATE_SINGLE_SIZE_CHART {
		@Override
		public String toString() {
			return "__SINGLE_SIZE_CHART__";
		}
	},
	TEMPLATE_SINGLE_COUNT_SIZE {
		@Override
		public String toString() {
			return "__SINGLE_COUNT_SIZE__";
		}
	},
	TEMPLATE_SINGLE_COUNT_SIZE_CHART {
		@Override
		public String toString() {
			return "__SINGLE_COUNT_SIZE_CHART__";
		}
	},
	/**
	 * Two-dimension templates follow the same pattern, and count-plus-size adds pie and treemap
	 * chart sheets.
	 */
	TEMPLATE_2D_COUNT {
		@Override
		public String toString() {
			return "__2D_COUNT__";
		}
	},
	TEMPLATE_2D_COUNT_CHART {
		@Override
		public String toString() {
			return "__2D_COUNT_CHART__";
		}
	},
	TEMPLATE_2D_SIZE {
		@Override
		public String toString() {
			return "__2D_SIZE__";
		}
	},
	TEMPLATE_2D_SIZE_CHART {
		@Override
		public String toString() {
			return "__2D_SIZE_CHART__";
		}
	},
	TEMPLATE_2D_COUNT_SIZE {
		@Override
		public String toString() {
			return "__2D_COUNT_SIZE__";
		}
	},
	TEMPLATE_2D_COUNT_SIZE_CHART {
		@Override
		public String toString() {
			return "__2D_COUNT_SIZE_CHART__";
		}
	},
	TEMPLATE_2D_COUNT_SIZE_CHART_PIE {
		@Override
		public String toString() {
			return "__2D_COUNT_SIZE_CHART_PIE__";
		}
	},
	TEMPLATE_2D_COUNT_SIZE_CHART_TREEMAP {
		@Override
		public String toString() {
			return "__2D_COUNT_SIZE_CHART_TREEMAP__";
		}
	},
	TEMPLATE_TREE_SIZE {
		@Override
		public String toString() {
			return "__TREE_SIZE__";
		}
	},
	TEMPLATE_SEARCH_AND_TAG {
		@Override
		public String toString() {
			return "__SEARCH_AND_TAG__";
		}
	},
	TEMPLATE_METADATA {
		@Override
		public String toString() {
			return "__METADATA__";
		}
	},
	/**
	 * The strings here are shortened from the constant names, e.g.
	 * TEMPLATE_RELATIVITY_EXPORT_SAVED_SEARCHES yields "__REL_EXPORT_SAVED_SEARCH__", so look
	 * names up by toString.
	 */
	TEMPLATE_RELATIVITY_OVERWRITTEN_PERMISSIONS {
		@Override
		public String toString() {
			return "__REL_OVERWRITTEN_PERMISSIONS__";
		}
	},
	TEMPLATE_RELATIVITY_EXPORT_SAVED_SEARCHES {
		@Override
		public String toString() {
			return "__REL_EXPORT_SAVED_SEARCH__";
		}
	},
	TEMPLATE_RELATIVITY_RUN_SEARCH_TERMS {
		@Override
		public String toString() {
			return "__REL_RUN_SEARCH_TERMS__";
		}
	},
	TEMPLATE_RELATIVITY_RUN_SAVED_SEARCH {
		@Override
		public String toString() {
			return "__REL_RUN_SAVED_SEARCH__";
		}
	}
}

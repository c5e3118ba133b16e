/*
 * Actions that can be run against an analytics index, from full or incremental population and
 * error handling to building, activating and deactivating it. Each carries a fixed identifier
 * string through getRelativityIdentifier, while toString returns a localized label.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum RelativityAnalyticIndexAction {

	FULL_POPULATION("FullPopulation"), INCREMENTAL_POPULATION("IncrementalPopulation"), RETRY_ERRORS("RetryErrors"), REMOVE_DOCUMENTS_IN_ERROR("RemoveDocumentsInError"), BUILD_INDEX("BuildIndex"), ACTIVATE("Activate"), DEACTIVATE("Deactivate");

	String relativityIdentifier;

	RelativityAnalyticIndexAction(String relativityIdentifier) {
		this.relativityIdentifier = relativityIdentifier;
	}

	public String getRelativityIdentifier() {
		return relativityIdentifier;
	}

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

}

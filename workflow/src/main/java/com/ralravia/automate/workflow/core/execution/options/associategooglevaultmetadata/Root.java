package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * XML root of a Google Vault metadata export; holds the Batch elements directly under it.
 */
public class Root {
	@XStreamImplicit(itemFieldName = "Batch")
	private List<Batch> batches;

	/**
	 * Null when the XML has no Batch element; getBatch handles that case.
	 */
	public List<Batch> getBatches() {
		return batches;
	}

	/**
	 * The first batch of the export, or null when it has none.
	 */
	public Batch getBatch() {
		return batches == null || batches.isEmpty() ? null : batches.get(0);
	}
}

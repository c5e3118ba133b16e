package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * A field of a document with its values.
 */
public class DiscoverDocumentField {

	private String name;
	/**
	 * A field can hold several values, so they are kept as a list.
	 */
	private List<DiscoverDocumentFieldValue> values;

	public String getName() {
		return name;
	}

	public List<DiscoverDocumentFieldValue> getValues() {
		return values;
	}
}

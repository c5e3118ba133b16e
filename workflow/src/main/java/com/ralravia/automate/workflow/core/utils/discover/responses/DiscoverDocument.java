package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * A document of search results: its internal id, its Document ID and the fields asked for.
 */
public class DiscoverDocument {

	/**
	 * The internal numeric id, distinct from the string documentId; don't use one in place of the
	 * other.
	 */
	private int id;
	private String documentId;
	private List<DiscoverDocumentField> fields;

	public int getId() {
		return id;
	}

	public String getDocumentId() {
		return documentId;
	}

	public List<DiscoverDocumentField> getFields() {
		return fields;
	}
}

package com.ralravia.automate.workflow.core.utils.discover.responses;

/**
 * One value of a document field.
 */
public class DiscoverDocumentFieldValue {

	/**
	 * Held as text whatever the field's type; callers convert it as needed.
	 */
	private String value;

	public String getValue() {
		return value;
	}
}

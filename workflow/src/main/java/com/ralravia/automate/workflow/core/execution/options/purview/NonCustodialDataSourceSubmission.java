/*
 * Holds a non-custodial data source as a location type and a value, both form fields.
 */
package com.ralravia.automate.workflow.core.execution.options.purview;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

public class NonCustodialDataSourceSubmission {
	@FormField
	private DataLocationType type;
	
	@FormField
	private String value;
	
	public NonCustodialDataSourceSubmission() {}

	public NonCustodialDataSourceSubmission(DataLocationType type, String value) {
		this.type = type;
		if (value != null) {
			this.value = value.trim();
		}
	}

	/**
	 * Turns " sharepoint site " into SHAREPOINT_SITE. Null input throws NullPointerException, and
	 * an unknown name throws IllegalArgumentException.
	 */
	public static DataLocationType normalizeType(String type) {
		return DataLocationType.valueOf(type.trim().toUpperCase().replace(" ", "_"));
	}

	public DataLocationType getType() {
		return type;
	}

	public void setType(DataLocationType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Unlike the constructor, this stores the value untrimmed.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}

package com.ralravia.automate.workflow.core.execution.options.promotetodiscover;

import com.ralravia.automate.utils.models.internal.formbuilder.FormField;

/**
 * One additional import option row: the option name, its value and the value type that decides
 * how it is written into the import request.
 */
public class AdditionalField {
	/**
	 * There are no setters; the form field annotations mark where values are bound.
	 */
	@FormField
	private String name;

	@FormField
	private AdditionalFieldType type;

	@FormField
	private String value;

	public String getName() {
		return name;
	}

	public AdditionalFieldType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}

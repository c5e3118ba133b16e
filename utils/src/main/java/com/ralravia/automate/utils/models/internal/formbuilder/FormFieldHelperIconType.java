/*
 * Icon kinds for a FormFieldHelper; INFO is the default there.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

public enum FormFieldHelperIconType {
	INFO,
	WARNING,
}

/*
 * Styles for printable options; CODE is the only one defined.
 */
package com.ralravia.automate.utils.workflow;

public enum PrintableOptionStyle {
	CODE
}

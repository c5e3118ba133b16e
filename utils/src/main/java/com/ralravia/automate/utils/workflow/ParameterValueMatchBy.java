/*
 * Chooses which form of a value allowedValues are compared against.
 */
package com.ralravia.automate.utils.workflow;

public enum ParameterValueMatchBy {
	SYSTEM_VALUE,
	USER_PRINTABLE_VALUE,
	SYSTEM_OR_USER_PRINTABLE_VALUE;	
}

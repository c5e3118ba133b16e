/*
 * Lists the products a session can report in its start event.
 */
package com.ralravia.automate.utils.licence.services;

public enum Product {
	WORKFLOW,
	SCHEDULER,
	ENGINE,
	BASELINE
}

/*
 * Lists how hold locations are supplied: all locations, a file, or explicit values.
 */
package com.ralravia.automate.workflow.core.execution.options.vault;

public enum HoldLocationsInputType
{
	ALL_LOCATIONS,
	FILE,
	VALUES;
}

/*
 * Lists three sources for settings, defaults, a file or the workflow; toString gives the bare
 * constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.configuration;

public enum NuixSettingsType {
	NUIX_DEFAULT,
	FROM_FILE,
	FROM_WORKFLOW
}

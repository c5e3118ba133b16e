package com.ralravia.automate.workflow.core.execution.script;

/**
 * This enumeration represents the types of REST clients that can be created.
 *
 */
public enum RestApplication
{
	/**
	 * Names the kinds of REST client; used as keys in RestApplicationsConfiguration.
	 */
	AUTOMATE,
	DISCOVER,
	GEN_AI,
	RELATIVITY;
}

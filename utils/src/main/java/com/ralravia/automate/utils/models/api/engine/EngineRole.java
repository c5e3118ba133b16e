/*
 * Lists two engine roles, MAIN and REMOTE, with no data or behaviour.
 */
package com.ralravia.automate.utils.models.api.engine;

public enum EngineRole
{
	MAIN,
	REMOTE,
}

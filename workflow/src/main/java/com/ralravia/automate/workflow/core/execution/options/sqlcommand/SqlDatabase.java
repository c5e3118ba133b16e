/*
 * Enumerates the database engine families that a SQL platform setting resolves to.
 */
package com.ralravia.automate.workflow.core.execution.options.sqlcommand;

public enum SqlDatabase
{
	MICROSOFT_SQL,
	POSTGRES
}

/*
 * Lists the selectable SQL platforms. Each one maps to its database family, and toString shows a
 * localized label instead of the constant name.
 */
package com.ralravia.automate.workflow.core.execution.options.sqlcommand;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SqlPlatform
{
	MICROSOFT_SQL_SERVER
	{
		@Override
		public SqlDatabase getDatabaseType() { return SqlDatabase.MICROSOFT_SQL; }
	},
	MICROSOFT_SQL_SERVER_NATIVE
	{
		@Override
		public SqlDatabase getDatabaseType() { return SqlDatabase.MICROSOFT_SQL; }
	},
	POSTGRES_SQL
	{
		@Override
		public SqlDatabase getDatabaseType() { return SqlDatabase.POSTGRES; }
	};

	/**
	 * Both MICROSOFT_SQL_SERVER constants map to MICROSOFT_SQL, so code that switches on the
	 * family treats them alike.
	 */
	public abstract SqlDatabase getDatabaseType();

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}

}

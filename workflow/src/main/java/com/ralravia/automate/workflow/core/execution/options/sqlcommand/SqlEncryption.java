/*
 * Lists the encryption choices for a SQL connection. Each choice supplies a suffix to add to the
 * connection string, and toString gives a localized display label.
 */
package com.ralravia.automate.workflow.core.execution.options.sqlcommand;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum SqlEncryption
{
	OFF
	{
		@Override
		public String toAppendConnectionString() { return ""; }
	},
	REQUESTED
	{
		@Override
		public String toAppendConnectionString() { return ";ssl=requested"; }
	},
	REQUIRED
	{
		@Override
		public String toAppendConnectionString() { return ";ssl=required"; }
	},
	SIGNED
	{
		@Override
		public String toAppendConnectionString() { return ";ssl=authenticate"; }
	};

	/**
	 * Each non-empty suffix begins with a semicolon so it can follow the preceding connection
	 * properties directly. OFF adds nothing.
	 */
	public abstract String toAppendConnectionString();

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}

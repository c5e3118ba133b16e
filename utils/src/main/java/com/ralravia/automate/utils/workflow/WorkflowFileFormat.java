/*
 * Lists workflow file formats, each with a fixed integer code from toInt and localized text from
 * toString.
 */
package com.ralravia.automate.utils.workflow;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum WorkflowFileFormat
{
	XML
	{
		@Override
		public int toInt()
		{
			return 0;
		}
	},
	OPAQUE
	{
		@Override
		public int toInt()
		{
			return 1;
		}
	};

	/**
	 * Each constant returns its own code, so reordering the constants does not change the codes,
	 * as it would with ordinal().
	 */
	public abstract int toInt();

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}

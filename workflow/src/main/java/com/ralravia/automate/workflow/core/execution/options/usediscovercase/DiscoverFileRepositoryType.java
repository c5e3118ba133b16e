/*
 * Lists the file repository types. Each gives both a localized display label and a fixed string
 * sent to a connect API.
 */
package com.ralravia.automate.workflow.core.execution.options.usediscovercase;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used by useDiscoverCase
 *
 */
public enum DiscoverFileRepositoryType
{
	AMAZON_S3
	{
		@Override
		public String toConnectApiString() { return "AmazonS3"; }
	},
	WINDOWS
	{
		@Override
		public String toConnectApiString() { return "Windows"; }
	};

	/**
	 * These strings must stay exact. The localized toString must not be used where the API string
	 * is expected.
	 */
	public abstract String toConnectApiString();

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}

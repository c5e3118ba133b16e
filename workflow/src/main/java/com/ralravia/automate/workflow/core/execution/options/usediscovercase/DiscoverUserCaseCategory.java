/*
 * Lists the user roles for a case. Each role pairs a localized label from toString with a fixed
 * PascalCase string for the connect API.
 */
package com.ralravia.automate.workflow.core.execution.options.usediscovercase;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

/**
 * Used by useDiscoverCase
 *
 */
public enum DiscoverUserCaseCategory
{
	ADMINISTRATOR
	{
		@Override
		public String toConnectApiString() { return "Administrator"; }
	},
	GROUP_LEADER
	{
		@Override
		public String toConnectApiString() { return "GroupLeader"; }
	},
	GROUP_MEMBER
	{
		@Override
		public String toConnectApiString() { return "GroupMember"; }
	};

	/**
	 * Returns the API spelling; for example, GROUP_LEADER gives GroupLeader. The localized
	 * toString cannot stand in for it.
	 */
	public abstract String toConnectApiString();

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}

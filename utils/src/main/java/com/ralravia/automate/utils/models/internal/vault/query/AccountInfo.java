package com.ralravia.automate.utils.models.internal.vault.query;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Accounts to search
 * </p>
 */
public class AccountInfo
{
	/**
	 * <p>
	 * The email addresses of the accounts to search
	 * </p>
	 */
	private List<String> emails = new ArrayList<String>();

	/**
	 * <p>
	 * Gets the email addresses
	 * </p>
	 */
	public List<String> getEmails()
	{
		return emails;
	}

	/**
	 * <p>
	 * Sets the email addresses
	 * </p>
	 */
	public void setEmails(List<String> emails)
	{
		this.emails = emails;
	}

	@Override
	public String toString()
	{
		// Prints only the count, such as emails=[3], never the addresses. A null list set through
		// setEmails makes this throw.
		return "AccountInfo{" +
			"emails=[" + emails.size() + "]" +
			"}";
	}
}

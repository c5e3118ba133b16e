package com.ralravia.automate.utils.models.internal.vault.hold;

/**
 * An account on hold: its id and email.
 */
public class HeldAccount {
	private String accountId;
	private String email;

	public String getAccountId() { return accountId; }

	public void setAccountId(String accountId) { this.accountId = accountId; }

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	/**
	 * Fields print as they stand, and an unset one prints as "null".
	 */
	@Override
	public String toString() {
		return "HeldAccount{"
				+ "accountId=" + accountId
				+ ",email=" + email + '}';
	}
}

package com.ralravia.automate.utils.models.internal.vault.query;

/**
 * <p>
 * Mail Query options
 * </p>
 */
public class MailOptions
{

	/**
	 * <p>
	 * Whether to exclude drafts
	 * </p>
	 */
	private boolean excludeDrafts;

	/**
	 * <p>
	 * The client-side encrypted option
	 * </p>
	 */
	private ClientSideEncryptedOption clientSideEncryptedOption;

	/**
	 * <p>
	 * Get whether to exclude drafts
	 * </p>
	 */
	public boolean getExcludeDrafts()
	{
		return excludeDrafts;
	}

	/**
	 * <p>
	 * Set whether to exclude drafts
	 * </p>
	 */
	public void setExcludeDrafts(boolean excludeDrafts)
	{
		// A primitive, so it defaults to false and drafts are kept unless this is set.
		this.excludeDrafts = excludeDrafts;
	}

	/**
	 * <p>
	 * Get the client-side encrypted option
	 * </p>
	 */
	public ClientSideEncryptedOption getClientSideEncryptedOption()
	{
		return clientSideEncryptedOption;
	}

	/**
	 * <p>
	 * Set the client-side encrypted option
	 * </p>
	 */
	public void setClientSideEncryptedOption(ClientSideEncryptedOption clientSideEncryptedOption)
	{
		// Stored without a null check, so an unset option is null rather than
		// CLIENT_SIDE_ENCRYPTED_OPTION_UNSPECIFIED.
		this.clientSideEncryptedOption = clientSideEncryptedOption;
	}
}

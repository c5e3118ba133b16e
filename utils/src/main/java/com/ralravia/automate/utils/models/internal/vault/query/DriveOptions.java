package com.ralravia.automate.utils.models.internal.vault.query;

/**
 * <p>
 * Drive Query options
 * </p>
 */
public class DriveOptions
{
	/**
	 * <p>
	 * The date beyond which versions will be discarded
	 * </p>
	 */
	private String versionDate;

	/**
	 * <p>
	 * Whether to include data from shared drives
	 */
	private boolean includeSharedDrives;

	/**
	 * <p>
	 * Client Side encrypted option
	 * </p>
	 */
	private ClientSideEncryptedOption clientSideEncryptedOption;

	/**
	 * <p>
	 * Get the date beyond which versions will be discarded
	 * </p>
	 */
	public String getVersionDate()
	{
		// Returned exactly as set. No date parsing or format check happens in this class, and the
		// value may be null.
		return versionDate;
	}

	/**
	 * <p>
	 * Set the date beyond which versions will be discarded
	 * </p>
	 */
	public void setVersionDate(String versionDate)
	{
		this.versionDate = versionDate;
	}
	/**
	 * <p>
	 * Get whether to include data from shared drives
	 * </p>
	 */
	public boolean getIncludeSharedDrives()
	{
		return includeSharedDrives;
	}

	/**
	 * <p>
	 * Set whether to include data from shared drives
	 * </p>
	 */
	public void setIncludeSharedDrives(boolean includeSharedDrives)
	{
		// A primitive, so a new instance defaults to false until this is called.
		this.includeSharedDrives = includeSharedDrives;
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

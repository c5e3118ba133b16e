package com.ralravia.automate.utils.models.internal.vault.query;

/**
 * <p>
 * Hangouts Chat Query options
 * </p>
 */
public class HangoutsChatOptions
{

	/**
	 * <p>
	 * Whether Hangouts Chat rooms are included in search results
	 * </p>
	 */
	private boolean includeRooms;

	/**
	 * <p>
	 * Get whether to include rooms
	 * </p>
	 */
	public boolean getIncludeRooms()
	{
		return includeRooms;
	}

	/**
	 * <p>
	 * Set whether to include rooms
	 * </p>
	 */
	public void setIncludeRooms(boolean includeRooms)
	{
		// A primitive, so rooms are excluded (false) unless this is set.
		this.includeRooms = includeRooms;
	}
}

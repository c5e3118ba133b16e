package com.ralravia.automate.utils.models.internal.vault.query;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Shared drive information
 * </p>
 */
public class SharedDriveInfo
{
	/**
	 * <p>
	 * The IDs of associated shared drives
	 * </p>
	 */
	private List<String> sharedDriveIds = new ArrayList<String>();

	/**
	 * <p>
	 * Gets the IDs associated with the shared drive
	 * </p>
	 */
	public List<String> getSharedDriveIds()
	{
		// Returns the live list, so changes by callers alter this object.
		return sharedDriveIds;
	}

	/**
	 * <p>
	 * Sets the IDs associated with the shared drive
	 * </p>
	 */
	public void setSharedDriveIds(List<String> sharedDriveIds)
	{
		// Replaces the list without copying it. A null argument makes toString throw
		// NullPointerException.
		this.sharedDriveIds = sharedDriveIds;
	}

	@Override
	public String toString()
	{
		// Prints only the count of IDs, not the IDs themselves.
		return "SharedDriveInfo{" +
			"sharedDriveIds=[" + sharedDriveIds.size() + "]" +
			"}";
	}
}

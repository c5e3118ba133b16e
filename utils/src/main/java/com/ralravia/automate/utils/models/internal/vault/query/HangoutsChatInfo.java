package com.ralravia.automate.utils.models.internal.vault.query;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Chat spaces to search
 * </p>
 */
public class HangoutsChatInfo
{
	/**
	 * <p>
	 * The IDs of the chat spaces
	 * </p>
	 */
	private List<String> roomId = new ArrayList<String>();

	/**
	 * <p>
	 * Gets the IDs of the chat spaces
	 * </p>
	 */
	public List<String> getRoomId()
	{
		// Returns the list itself, so adding to it changes this object. There is no copy.
		return roomId;
	}

	/**
	 * <p>
	 * Sets the IDs of the chat spaces
	 * </p>
	 */
	public void setRoomId(List<String> roomId)
	{
		this.roomId = roomId;
	}

	@Override
	public String toString()
	{
		// Prints the number of spaces, such as roomId=[2], not their ids. A null list set earlier
		// throws here.
		return "HangoutsChatInfo{" +
			"roomId=[" + roomId.size() + "]" +
			"}";
	}
}

/*
 * Flags whether a chat hold also covers rooms, defaulting to false. After setIncludeRooms(true),
 * toString renders HeldHangoutsChatQuery{includeRooms=true}.
 */
package com.ralravia.automate.utils.models.internal.vault.hold;

public class HeldHangoutsChatQuery {
	private boolean includeRooms;

	public HeldHangoutsChatQuery() {
		includeRooms = false;
	}

	public boolean getIncludeRooms() { return includeRooms; }

	public void setIncludeRooms(boolean includeRooms) { this.includeRooms = includeRooms; }

	@Override
	public String toString() {
		String str = "HeldHangoutsChatQuery{"
				+ "includeRooms=" + includeRooms;
		return str + '}';
	}
}

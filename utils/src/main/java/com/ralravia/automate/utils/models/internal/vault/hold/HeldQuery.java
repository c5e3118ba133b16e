/*
 * Bundles the optional per-service hold queries for drive, mail, groups, chat and voice. Any of
 * them may be null, and the setters store the given objects without copying.
 */
package com.ralravia.automate.utils.models.internal.vault.hold;

public class HeldQuery {
	private HeldDriveQuery driveQuery;
	private HeldMailQuery mailQuery;
	private HeldGroupsQuery groupsQuery;
	private HeldHangoutsChatQuery hangoutsChatQuery;
	private HeldVoiceQuery voiceQuery;

	public HeldDriveQuery getDriveQuery() {
		return driveQuery;
	}

	public void setDriveQuery(HeldDriveQuery driveQuery) {
		this.driveQuery = driveQuery;
	}

	public HeldMailQuery getMailQuery() {
		return mailQuery;
	}

	public void setMailQuery(HeldMailQuery mailQuery) {
		this.mailQuery = mailQuery;
	}

	public HeldGroupsQuery getGroupsQuery() { return groupsQuery; }

	public void setGroupsQuery(HeldGroupsQuery groupsQuery) { this.groupsQuery = groupsQuery; }

	public HeldHangoutsChatQuery getHangoutsChatQuery() { return hangoutsChatQuery; }

	public void setHangoutsChatQuery(HeldHangoutsChatQuery hangoutsChatQuery) { this.hangoutsChatQuery = hangoutsChatQuery; }

	public HeldVoiceQuery getVoiceQuery() { return voiceQuery; }

	public void setVoiceQuery(HeldVoiceQuery voiceQuery) { this.voiceQuery = voiceQuery; }

	@Override
	public String toString() {
		// Only the non-null parts are appended, one directly after another with nothing between
		// them. With drive and voice set, the result is
		// Query{driveQuery=HeldDriveQuery{includeSharedDriveFiles=false}voiceQuery=HeldVoiceQuery{}},
		// and with nothing set it is Query{}.
		String str = "Query{";
		if (driveQuery != null)
			str += "driveQuery=" + driveQuery;
		if (mailQuery != null)
			str += "mailQuery=" + mailQuery;
		if (groupsQuery != null)
			str += "groupsQuery=" + groupsQuery;
		if (hangoutsChatQuery != null)
			str += "hangoutsChatQuery=" + hangoutsChatQuery;
		if (voiceQuery != null)
			str += "voiceQuery=" + voiceQuery;
		return str + '}';
	}
}

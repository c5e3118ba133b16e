/*
 * Maps system-message kinds to two identifying strings and to display text. Each constant carries
 * an event-detail name, read through getEventName, and a short name that getType matches without
 * regard to case, falling back to GENERIC when nothing matches. getSystemMessageContent turns a
 * constant plus a numeric conversation level into a readable sentence, and a handful of kinds get
 * a scope word taken from that level as a prefix.
 */
package com.ralravia.automate.workflow.core.utils.cds;

/**
 * Constants are declared as (eventName, shortName), and declaration order matters because getType
 * returns the first match.
 */
public enum CdsSystemMessageType {
	SYSTEM_MESSAGE("systemMessageDetail", ""),
	CALL_ENDED("callEndedEventMessageDetail", ""),
	CALL_RECORDING("callRecordingEventMessageDetail", ""),
	CALL_STARTED("callStartedEventMessageDetail", ""),
	CALL_TRANSCRIPT("callTranscriptEventMessageDetail", ""),
	CHANNEL_ADDED("channelAddedEventMessageDetail", "SpaceThreadChannelAdded"),
	CHANNEL_DELETED("channelDeletedEventMessageDetail", "SpaceThreadChannelDeleted"),
	CHANNEL_DESCRIPTION_UPDATED("channelDescriptionUpdatedEventMessageDetail", "TopicDescriptionUpdated"),
	CHANNEL_RENAMED("channelRenamedEventMessageDetail", "SpaceThreadChannelRenamed"),
	CHANNEL_SHARED("channelSharingUpdatedEventMessageDetail", "ThreadShared"),
	CHANNEL_SET_AS_FAVOURITE("channelSetAsFavoriteByDefaultEventMessageDetail", "UpdateFavDefault"),
	CHANNEL_UNSET_AS_FAVOURITE("channelUnsetAsFavoriteByDefaultEventMessageDetail", ""),
	CHAT_RENAMED("chatRenamedEventMessageDetail", "TopicUpdate"),
	CONVERSATION_ROLE_MEMBER_UPDATED("conversationMemberRoleUpdatedEventMessageDetail", "RoleUpdate"),
	MEETING_POLICY_UPDATED("meetingPolicyUpdatedEventMessageDetail", "MeetingPolicyUpdated"),
	MEMBERS_ADDED("membersAddedEventMessageDetail", "AddMember"),
	MEMBERS_DELETED("membersDeletedEventMessageDetail", "DeleteMember"),
	MEMBERS_JOINED("membersJoinedEventMessageDetail", "MemberJoined"),
	MEMBERS_LEFT("membersLeftEventMessageDetail", "MemberLeft"),
	MESSAGE_PINNED("messagePinnedEventMessageDetail", "PinnedItemsUpdate"),
	MESSAGE_UNPINNED("messageUnpinnedEventMessageDetail", ""),
	TAB_UPDATED("tabUpdatedEventMessageDetail", "TabUpdated"),
	TEAM_CREATED("teamCreatedEventMessageDetail", ""),
	TEAM_ARCHIVED("teamArchivedEventMessageDetail", "ThreadArchivalUpdate"),
	TEAM_UNARCHIVED("teamUnarchivedEventMessageDetail", ""),
	TEAM_JOINING_ENABLED("teamJoiningEnabledEventMessageDetail", "JoiningEnabledUpdate"),
	TEAM_JOINING_DISABLED("teamJoiningDisabledEventMessageDetail", ""),
	TEAM_DESCRIPTION_UPDATED("teamDescriptionUpdatedEventMessageDetail", "SpaceDescriptionUpdated"),
	TEAM_RENAMED("teamRenamedEventMessageDetail", "SpaceTopicUpdated"),
	TEAMS_APP_INSTALLED("teamsAppInstalledEventMessageDetail", "AddCustomApp"),
	TEAMS_APP_REMOVED("teamsAppRemovedEventMessageDetail", "DeleteCustomApp"),
	TEAMS_APP_UPGRADED("teamsAppUpgradedEventMessageDetail", "UpgradeCustomApp"),
	GENERIC("unknownEventMessageDetail", "");

	/**
	 * Event-detail name, exposed through getEventName.
	 */
	String eventName;
	/**
	 * getType compares its argument against this value, ignoring case.
	 */
	String shortName;

	CdsSystemMessageType(String eventName, String shortName) {
		this.eventName = eventName;
		this.shortName = shortName;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose short name equals
	 * the argument ignoring case, so "addmember" yields MEMBERS_ADDED and an unmatched "Foo"
	 * yields GENERIC. The argument must be non-null, because equalsIgnoreCase is invoked on it and
	 * would throw NullPointerException.
	 */
	public static CdsSystemMessageType getType(String shortName) {
		for (CdsSystemMessageType type : CdsSystemMessageType.values()) {
			if (shortName.equalsIgnoreCase(type.shortName)) {
				return type;
			}
		}
		return GENERIC;
	}

	public static String getSystemMessageContent(CdsSystemMessageType type, int conversationLevel) {
		// Levels 0, 1 and 2 map to Team, Channel and Chat. Any other level leaves the scope empty,
		// so level 3 with MEMBERS_ADDED produces " members added" with a leading space.
		String scope = "";
		if (conversationLevel == 0) {
			scope = "Team";
		} else if (conversationLevel == 1) {
			scope = "Channel";
		} else if (conversationLevel == 2) {
			scope = "Chat";
		}

		// A null type throws NullPointerException here. Only the conversation role, members added
		// and deleted, tab and teams app cases use the scope, and the rest ignore the level:
		// MEMBERS_ADDED at level 1 gives "Channel members added", while MEMBERS_JOINED gives
		// "Members joined" at every level.
		switch (type) {

			case CALL_ENDED: {
				return "Call ended";
			}
			case CALL_RECORDING: {
				return "Call recording has started";
			}
			case CALL_STARTED: {
				return "Call started";
			}
			case CALL_TRANSCRIPT: {
				return "Call transcript generated";
			}
			case CHANNEL_ADDED: {
				return "Channel added";
			}
			case CHANNEL_DELETED: {
				return "Channel deleted";
			}
			case CHANNEL_DESCRIPTION_UPDATED: {
				return "Channel description updated";
			}
			case CHANNEL_RENAMED: {
				return "Channel renamed";
			}
			case CHANNEL_SET_AS_FAVOURITE: {
				return "Channel set as favourite";
			}
			case CHANNEL_SHARED: {
				return "Channel shared";
			}
			case CHANNEL_UNSET_AS_FAVOURITE: {
				return "Channel unset as favourite";
			}
			case CHAT_RENAMED: {
				return "Chat renamed";
			}
			case CONVERSATION_ROLE_MEMBER_UPDATED: {
				return scope + " conversation member role updated";
			}
			case MEETING_POLICY_UPDATED: {
				return "Meeting policy updated";
			}
			case MEMBERS_ADDED: {
				return scope + " members added";
			}
			case MEMBERS_DELETED: {
				return scope + " members deleted";
			}
			case MEMBERS_JOINED: {
				return "Members joined";
			}
			case MEMBERS_LEFT: {
				return "Members left";
			}
			case MESSAGE_PINNED: {
				return "Message pinned";
			}
			case MESSAGE_UNPINNED: {
				return "Message unpinned";
			}
			case TAB_UPDATED: {
				return scope + " tab updated";
			}
			case TEAM_ARCHIVED: {
				return "Team archived";
			}
			case TEAM_CREATED: {
				return "Team created";
			}
			case TEAM_DESCRIPTION_UPDATED: {
				return "Team description updated";
			}
			case TEAM_JOINING_DISABLED: {
				return "Team joining disabled";
			}
			case TEAM_JOINING_ENABLED: {
				return "Team joining enabled";
			}
			case TEAM_RENAMED: {
				return "Team renamed";
			}
			case TEAMS_APP_INSTALLED: {
				return scope + " teams app installed";
			}
			case TEAMS_APP_REMOVED: {
				return scope + " teams app removed";
			}
			case TEAMS_APP_UPGRADED: {
				return scope + " teams app upgraded";
			}
			case TEAM_UNARCHIVED: {
				return "Team unarchived";
			}

			// Reached by SYSTEM_MESSAGE and GENERIC, the two constants without a case of their
			// own. A new constant added without its own case also lands here.
			default:
				return "system message event";
		}
	}

	/**
	 * Returns the first constructor argument, such as "membersAddedEventMessageDetail" for
	 * MEMBERS_ADDED.
	 */
	public String getEventName() {
		return eventName;
	}
}

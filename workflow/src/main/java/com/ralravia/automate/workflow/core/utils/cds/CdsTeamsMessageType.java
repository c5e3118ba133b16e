/*
 * Lists the kinds of exported items, with each constant overriding toString to give a display
 * label, and groups the call-like kinds through isCall.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import java.util.Arrays;

/**
 * Because toString is overridden, labels such as "Teams Call" differ from name(). valueOf accepts
 * only the constant names, so valueOf("Teams Call") throws IllegalArgumentException while
 * valueOf("TEAMS_CALL") works.
 */
public enum CdsTeamsMessageType {
	TEAMS_CONVERSATION_ONE {
		@Override
		public String toString() {
			return "Teams Conversation (1:1)";
		}
	},
	TEAMS_CONVERSATION_MANY {
		@Override
		public String toString() {
			return "Teams Conversation (Many)";
		}
	},
	TEAMS_CHANNEL_CONVERSATION {
		@Override
		public String toString() {
			return "Teams Channel Conversation";
		}
	},
	TEAMS_CHAT_MESSAGE {
		@Override
		public String toString() {
			return "Teams Chat Message";
		}
	},
	TEAMS_CHAT_REACTION {
		@Override
		public String toString() {
			return "Teams Chat Reaction";
		}
	},
	TEAMS_CHANNEL_MESSAGE {
		@Override
		public String toString() {
			return "Teams Channel Message";
		}
	},
	TEAMS_SYSTEM_MESSAGE {
		@Override
		public String toString() {
			return "Teams System Message";
		}
	},
	COPILOT_CONVERSATION {
		@Override
		public String toString() {
			return "Copilot Conversation";
		}
	},
	COPILOT_ANSWER {
		@Override
		public String toString() {
			return "Copilot Answer";
		}
	},
	COPILOT_QUESTION {
		@Override
		public String toString() {
			return "Copilot Question";
		}
	},
	TEAMS_MEETING {
		@Override
		public String toString() {
			return "Teams Meeting";
		}
	},
	TEAMS_CALL {
		@Override
		public String toString() {
			return "Teams Call";
		}
	},
	TEAMS_SCREEN_SHARE {
		@Override
		public String toString() {
			return "Teams Screen Share";
		}
	},
	TEAMS_CALENDAR_EVENT {
		@Override
		public String toString() {
			return "Teams Calendar Event";
		}
	},
	TEAMS_TRANSCRIPT {
		@Override
		public String toString() {
			return "Teams Transcript";
		}
	},
	TEAMS_VIDEO_RECORDING {
		@Override
		public String toString() {
			return "Teams Video Recording";
		}
	},
	/**
	 * The kinds that follow are not Teams kinds: documents, email, attachments and Yammer items,
	 * with EMAIL_REACTION declared last.
	 */
	DOCUMENT {
		@Override
		public String toString() {
			return "Document";
		}
	},
	EMAIL {
		@Override
		public String toString() {
			return "Email";
		}
	},
	ATTACHMENT {
		@Override
		public String toString() {
			return "Attachment";
		}
	},
	YAMMER_CONVERSATION {
		@Override
		public String toString() {
			return "Yammer Conversation";
		}
	},
	YAMMER_QUESTION {
		@Override
		public String toString() {
			return "Yammer Question";
		}
	},
	YAMMER_MESSAGE {
		@Override
		public String toString() {
			return "Yammer Message";
		}
	},
	YAMMER_ANSWER {
		@Override
		public String toString() {
			return "Yammer Answer";
		}
	},
	EMAIL_REACTION {
		@Override
		public String toString() {
			return "Email Reaction";
		}
    };

	/**
	 * True only for TEAMS_CALL, TEAMS_MEETING and TEAMS_SCREEN_SHARE. Related kinds such as
	 * TEAMS_TRANSCRIPT and TEAMS_VIDEO_RECORDING return false.
	 */
	public boolean isCall() {
		// A fresh three-element list is built on each call and searched linearly, so adding a call
		// kind means extending this list.
		return Arrays.asList(TEAMS_CALL, TEAMS_MEETING, TEAMS_SCREEN_SHARE).contains(this);
	}
}

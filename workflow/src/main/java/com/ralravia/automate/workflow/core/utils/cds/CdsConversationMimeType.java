/*
 * Maps each Teams and Yammer content kind to its MIME type string and tells which kinds are single
 * messages.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import java.util.Arrays;

public enum CdsConversationMimeType {
    CHAT_CONVERSATION("application/vnd.microsoft.m365.teams.chat-conversation"),
    CHAT_MESSAGE("application/vnd.microsoft.m365.teams.chat-message"),
    CHANNEL("application/vnd.microsoft.m365.teams.channel"),
    CHANNEL_CONVERSATION("application/vnd.microsoft.m365.teams.channel-conversation"),
    CHANNEL_MESSAGE("application/vnd.microsoft.m365.teams.channel-message"),
    SYSTEM_MESSAGE("application/vnd.microsoft.m365.teams.system-message"),
    REACTION("application/vnd.microsoft.m365.message.reaction"),
    YAMMER_CONVERSATION("application/vnd.microsoft.m365.yammer.conversation"),
    YAMMER_MESSAGE("application/vnd.microsoft.m365.yammer.message"),
    YAMMER_QUESTION("application/vnd.microsoft.m365.yammer.question"),
    YAMMER_ANSWER("application/vnd.microsoft.m365.yammer.answer");

    /**
     * Package-visible, so code in this package can read it without the getter.
     */
    final String mimeType;

    CdsConversationMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isChatMessage() {
        // Seven kinds count as messages, reactions and system messages included; the four
        // conversation and channel containers do not. A new list is built on each call.
        return Arrays.asList(CHAT_MESSAGE, CHANNEL_MESSAGE, REACTION, SYSTEM_MESSAGE, YAMMER_MESSAGE, YAMMER_QUESTION, YAMMER_ANSWER).contains(this);
    }

    public String getMimeType() {
        return mimeType;
    }
}

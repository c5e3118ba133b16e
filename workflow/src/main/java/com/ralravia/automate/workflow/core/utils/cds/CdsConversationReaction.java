package com.ralravia.automate.workflow.core.utils.cds;

import jakarta.mail.internet.InternetAddress;

import org.joda.time.DateTime;

/**
 * A reaction (emoji) that a participant left on a conversation message.
 */
public class CdsConversationReaction {
    /**
     * All fields start null and are set through the setters. A reaction is kept only after
     * isValidReaction passes, and dateTime may stay null when its text does not parse.
     */
    private InternetAddress author;
    private String content;
    private DateTime dateTime;

    /**
     * A reaction is kept only when its author and its emoji are known; the date may be missing.
     */
    public boolean isValidReaction() {
        return author != null && content != null && !content.isEmpty();
    }

    public InternetAddress getAuthor() {
        return author;
    }

    public void setAuthor(InternetAddress author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }
}

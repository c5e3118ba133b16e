/*
 * Kinds of email the scheduler sends. Each constant overrides toString with a fixed English label.
 * SmtpEmail.buildTemplateHtmlMessage HTML-encodes that label into the template's {email_type}
 * slot, so editing a label changes the text of rendered mail. toLocalizedString takes a separate
 * route: it passes the constant and the SchedulerText resource name to LocalizableEnumUtils.
 */
package com.ralravia.automate.utils.models.api.smtp;

import com.ralravia.automate.utils.general.LocalizableEnumUtils;

public enum EmailType
{
    TEST
    {
        @Override
        public String toString() {
            return "Test";
        }
    },
    NOTIFICATION
    {
        @Override
        public String toString() {
            return "Notification";
        }
    },
    LOGIN_LINK_REFRESH
    {
        @Override
        public String toString() {
            return "Login Link Refresh";
        }
    },
    LEGAL_HOLD_ACTIVATED
    {
        @Override
        public String toString() {
            return "Legal Hold Activated";
        }
    },
    LEGAL_HOLD_RELEASED
    {
        @Override
        public String toString() {
            return "Legal Hold Released";
        }
    },
    LEGAL_HOLD_ARCHIVED
    {
        @Override
        public String toString() {
            return "Legal Hold Archived";
        }
    },
    HOLD_ISSUED
    {
        @Override
        public String toString() {
            return "Hold Issued";
        }
    },
    HOLD_RELEASED
    {
        @Override
        public String toString() {
            return "Hold Released";
        }
    },
    RESPONSE_SUBMITTED
    {
        @Override
        public String toString() {
            return "Response Submitted";
        }
    },
    NOTICE_SUBMISSION_RESET
    {
        @Override
        public String toString() {
            return "Notice Submission Reset";
        }
    },
    NOTICE_RECEIVED
    {
        @Override
        public String toString() {
            return "Notice Received";
        }
    },
    NOTICE_REISSUED
    {
        @Override
        public String toString() {
            return "Notice Reissued";
        }
    },
    /**
     * The label's word order differs from the constant name, so the display text can't be derived
     * from the name.
     */
    NOTICE_RECURRING
    {
        @Override
        public String toString() {
            return "Recurring Notice";
        }
    },
    COMMENT_ADDED
    {
        @Override
        public String toString(){
            return "Comment Added";
        }
    },
    ADMIN_NOTE_ADDED
    {
        @Override
        public String toString(){
            return "Admin Note Added";
        }
    };

    /**
     * Unlike toString, this looks up display text through LocalizableEnumUtils in SchedulerText.
     */
    public String toLocalizedString(){
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}

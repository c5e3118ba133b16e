/*
 * Maps each metadata field this package writes or reads to the exact label text used as its key,
 * which each constant returns from toString. The constant name and its label differ in form, so
 * code that stores or looks up a field must go through toString rather than name(). Most labels
 * are spaced title-case words such as "Conversation ID", but a few follow other shapes: two are
 * dotted lowercase keys ("native.holdsItemsText", "flag.deleted") and two are joined words with no
 * space ("FailureMessage", "FailureDetail"). The enum has no state or methods of its own beyond
 * these label overrides.
 */
package com.ralravia.automate.workflow.core.utils.cds;

public enum CdsCustomMetadata {
    MIME_TYPE {
        @Override public String toString() {
            return "MIME Type";
        }
    },
    /**
     * The label is the exact string "native.holdsItemsText" and cannot be rebuilt from the
     * constant name, which has no "S" after ITEM; any match on this key needs the literal text.
     */
    NATIVE_HOLDS_ITEM_TEXT {
        @Override public String toString() {
            return "native.holdsItemsText";
        }
    },
    CONVERSATION_ID {
        @Override public String toString() {
            return "Conversation ID";
        }
    },
    CHAT_ID {
        @Override public String toString() {
            return "Chat ID";
        }
    },
    REACTION_TYPE {
        @Override public String toString() {
            return "Reaction Type";
        }
    },
    /**
     * Covers participants of a communication, while CHAT_PARTICIPANTS further down is a separate
     * key with its own label, so the two are not interchangeable.
     */
    COMMUNICATION_PARTICIPANTS {
        @Override public String toString() {
            return "Communication Participants";
        }
    },
    COMMUNICATION_DATE {
        @Override public String toString() {
            return "Communication Date";
        }
    },
    FROM {
        @Override public String toString() {
            return "From";
        }
    },
    TO {
        @Override public String toString() {
            return "To";
        }
    },
    CONVERSATION_REFERENCE {
        @Override public String toString() {
            return "Conversation Reference";
        }
    },
    MESSAGE_REFERENCES {
        @Override public String toString() {
            return "Message References";
        }
    },
    SYSTEM_MESSAGE_ID {
        @Override public String toString() {
            return "System Message ID";
        }
    },
    MESSAGE_ID {
        @Override public String toString() {
            return "Message ID";
        }
    },
    CDS_FILE_TYPE {
        @Override public String toString() {
            return "CDS File Type";
        }
    },
    /**
     * Stored under its own label, apart from the participant lists, so the count and the lists are
     * written and read as two separate fields.
     */
    NUMBER_OF_PARTICIPANTS {
        @Override public String toString() {
            return "Number of Participants";
        }
    },
    SENDER {
        @Override public String toString() {
            return "Sender";
        }
    },
    SUBJECT_LINE {
        @Override public String toString() {
            return "Subject Line";
        }
    },
    ATTACHMENT_TYPE {
        @Override public String toString() {
            return "Attachment Type";
        }
    },
    /**
     * The label reads "Copilot Source Application" rather than repeating the constant's wording,
     * so lookups must use that full phrase.
     */
    COPILOT_APPLICATION {
        @Override public String toString() {
            return "Copilot Source Application";
        }
    },
    DELETED_DATE_TIME {
        @Override public String toString() {
            return "Deleted Date Time";
        }
    },
    /**
     * Like NATIVE_HOLDS_ITEM_TEXT, this uses a dotted lowercase key rather than a spaced label,
     * and must be matched exactly in that form.
     */
    FLAG_DELETED {
        @Override public String toString() {
            return "flag.deleted";
        }
    },
    ORIGINAL_MESSAGE_ID {
        @Override public String toString() {
            return "Original Message ID";
        }
    },
    MESSAGE_REVISION {
        @Override public String toString() {
            return "Message Revision";
        }
    },
    /**
     * The label adds "Date" that the constant name lacks, giving "Call Start Date Time";
     * CALL_END_TIME follows the same pattern.
     */
    CALL_START_TIME {
        @Override public String toString() {
            return "Call Start Date Time";
        }
    },
    CALL_END_TIME {
        @Override public String toString() {
            return "Call End Date Time";
        }
    },
    CALL_ID {
        @Override public String toString() {
            return "Call ID";
        }
    },
    CALL_DURATION {
        @Override public String toString() {
            return "Call Duration";
        }
    },
    RECORDING_URL {
        @Override public String toString() {
            return "Recording URL";
        }
    },
    TRANSCRIPT_URL {
        @Override public String toString() {
            return "Transcript URL";
        }
    },
    RECORDING_DURATION {
        @Override public String toString() {
            return "Recording Duration";
        }
    },
    RECORDING_EXPORT_URL {
        @Override public String toString() {
            return "Recording Export URL";
        }
    },
    RECORDING_NAME {
        @Override public String toString() {
            return "Recording Name";
        }
    },
    RECORDING_FILE_NAME {
        @Override public String toString() {
            return "Recording File Name";
        }
    },
    ITEM_DATE {
        @Override public String toString() {
            return "Item Date";
        }
    },
    CREATED_DATE_TIME {
        @Override public String toString() {
            return "Created Date Time";
        }
    },
    LAST_MODIFIED_DATE_TIME {
        @Override public String toString() {
            return "Last Modified Date Time";
        }
    },
    CHAT_PARTICIPANTS {
        @Override public String toString() {
            return "Chat Participants";
        }
    },
    /**
     * This label and FAILURE_DETAIL have no space between words, unlike most other labels, so a
     * lookup that inserts a space would miss them.
     */
    FAILURE_MESSAGE {
        @Override public String toString() {
            return "FailureMessage";
        }
    },
    FAILURE_DETAIL {
        @Override public String toString() {
            return "FailureDetail";
        }
    }
}

/*
 * Sorts an export record into one of four classes from its file class and item class strings, each
 * class printing a display label through toString. Matching ignores case on both inputs. Email
 * records whose item class shows they come from Teams are reclassified as conversations. Any file
 * class not recognised falls back to DOCUMENT.
 */
package com.ralravia.automate.workflow.core.utils.cds;

public enum CdsFileClassType {
    DOCUMENT {
        @Override public String toString() {
            return "Document";
        }
    },
    EMAIL {
        @Override public String toString() {
            return "Email";
        }
    },
    CONVERSATION {
        @Override public String toString() {
            return "Conversation";
        }
    },
    ATTACHMENT {
        @Override public String toString() {
            return "Attachment";
        }
    };

    /**
     * Kept in lowercase because item classes are lowercased before the prefix test.
     */
    private static final String teamsClass = "ipm.skypeteams.";

    public static CdsFileClassType getFileClassFromValue(String fileClass, String itemClass) {
        // A null fileClass throws NullPointerException here; itemClass is only read on the "email"
        // branch.
        switch (fileClass.toLowerCase()) {
            case "email":
                // For example, "Email" with "IPM.SkypeTeams.Message" gives CONVERSATION, while
                // "Email" with "IPM.Note" gives EMAIL.
                if (itemClass.equalsIgnoreCase("IPM.SkypeTeams.SystemMessage") || itemClass.toLowerCase().startsWith(teamsClass)) {
                    return CONVERSATION;
                }
                return EMAIL;
            case "conversation":
                return CONVERSATION;
            case "attachment":
                return ATTACHMENT;
            case "document":
            default:
                return DOCUMENT;
        }
    }
}

package com.ralravia.automate.workflow.core.utils.cds;

/**
 * Display names of the Microsoft 365 applications a Copilot conversation can come from; toString
 * supplies the label used in the sender name and address, not the constant name.
 */
public enum CdsCopilotApplication {
    WORD {
        @Override public String toString() {
            return "Word";
        }
    },
    EXCEL {
        @Override public String toString() {
            return "Excel";
        }
    },
    POWER_POINT {
        @Override public String toString() {
            return "PowerPoint";
        }
    },
    TEAMS {
        @Override public String toString() {
            return "Teams";
        }
    },
    LOOP_WORKSPACE {
        @Override public String toString() {
            return "Loop Workspace";
        }
    },
    BING {
        @Override public String toString() {
            return "Bing";
        }
    },
    FORMS {
        @Override public String toString() {
            return "Forms";
        }
    },
    ONE_NOTE {
        @Override public String toString() {
            return "OneNote";
        }
    },
    OUTLOOK {
        @Override public String toString() {
            return "Outlook";
        }
    },
    WHITEBOARD {
        @Override public String toString() {
            return "Whiteboard";
        }
    },
    MICROSOFT_365_APP {
        @Override public String toString() {
            return "Microsoft 365 App";
        }
    },
    UNKNOWN {
        @Override public String toString() {
            return "Unknown";
        }
    };

    /**
     * Standardizes Copilot SystemMessage "send by" e-mail address when processing a Conversation with this application within CDS exports.
     * @param type the CdsCopilotApplication type for this Copilot conversation
     * @return the "from" e-mail address as a String
     */
    public static String getCopilotEmailAddress(CdsCopilotApplication type) {
        // A null type throws NullPointerException here; UNKNOWN yields "Copilot in Unknown".
        String bot = "Copilot in " + type.toString();
        return bot + " <" + bot.replace(" ", "").toLowerCase() + "@teams.microsoft.com>";
    }

    /**
     * Determines the Microsoft 365 Copilot application from the item class.
     * @param itemClass the "ItemClass" value from the CdsRecord
     * @return the CdsCopilotApplication type for use with processing of CDS Copilot conversations
     */
    public static CdsCopilotApplication fromItemClass(String itemClass) {
        // Matching is exact and case-sensitive, and a null itemClass throws NullPointerException;
        // any other value, including other Teams classes, maps to UNKNOWN.
        switch (itemClass) {
            case "IPM.SkypeTeams.Message.Copilot.Excel":
                return EXCEL;
            case "IPM.SkypeTeams.Message.Copilot.Loop":
                return LOOP_WORKSPACE;
            case "IPM.SkypeTeams.Message.Copilot.M365App":
                return MICROSOFT_365_APP;
            // BizChat is reported as BING.
            case "IPM.SkypeTeams.Message.Copilot.BizChat":
                return BING;
            case "IPM.SkypeTeams.Message.Copilot.Forms":
                return FORMS;
            case "IPM.SkypeTeams.Message.Copilot.OneNote":
                return ONE_NOTE;
            case "IPM.SkypeTeams.Message.Copilot.Outlook":
                return OUTLOOK;
            case "IPM.SkypeTeams.Message.Copilot.PowerPoint":
                return POWER_POINT;
            case "IPM.SkypeTeams.Message.Copilot.Teams":
                return TEAMS;
            case "IPM.SkypeTeams.Message.Copilot.Whiteboard":
                return WHITEBOARD;
            case "IPM.SkypeTeams.Message.Copilot.Word":
                return WORD;
            default:
                return UNKNOWN;
        }
    }
}

// Stand-in for the document engine API (a host program not available here).
package com.ralravia.filetype;

/**
 * The kinds that the document engine sorts item types into, by the ID the engine gives them.
 */
public enum MimeTypeKind {
    EMAIL("email"),
    CALENDAR("calendar"),
    CONTACT("contact"),
    DOCUMENT("document"),
    SPREADSHEET("spreadsheet"),
    PRESENTATION("presentation"),
    IMAGE("image"),
    DRAWING("drawing"),
    OTHER_DOCUMENT("other-document"),
    MULTIMEDIA("multimedia"),
    DATABASE("database"),
    CONTAINER("container"),
    SYSTEM("system"),
    NO_DATA("no-data"),
    UNRECOGNISED("unrecognised"),
    UNSUPPORTED("unsupported"),
    LOG("log"),
    CHAT_CONVERSATION("chat-conversation"),
    CHAT_MESSAGE("chat-message");

    private final String id;

    MimeTypeKind(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the kind with this ID, or null when there is none
     */
    public static MimeTypeKind fromId(String id) {
        for (MimeTypeKind kind : values()) {
            if (kind.id.equals(id)) {
                return kind;
            }
        }
        return null;
    }
}

// Stand-in for the document engine API (a host program not available here).
package com.ralravia.filetype;

/**
 * Item types of the document engine, by mime type, each with the kind it belongs to.
 */
public enum MimeType {
    MESSAGE_RFC822("message/rfc822", MimeTypeKind.EMAIL),
    APPLICATION_VND_MS_OUTLOOK_NOTE("application/vnd.ms-outlook-note", MimeTypeKind.EMAIL),
    APPLICATION_VND_MS_OUTLOOK_MIME("application/vnd.ms-outlook-mime", MimeTypeKind.EMAIL),
    APPLICATION_VND_LOTUS_NOTES_DOCUMENT("application/vnd.lotus-notes-document", MimeTypeKind.EMAIL),
    APPLICATION_VND_MS_EXCHANGE_MESSAGE("application/vnd.ms-exchange-message", MimeTypeKind.EMAIL),
    TEXT_CALENDAR("text/calendar", MimeTypeKind.CALENDAR),
    APPLICATION_VND_MS_OUTLOOK_APPOINTMENT("application/vnd.ms-outlook-appointment", MimeTypeKind.CALENDAR),
    TEXT_VCARD("text/vcard", MimeTypeKind.CONTACT),
    APPLICATION_VND_MS_OUTLOOK_CONTACT("application/vnd.ms-outlook-contact", MimeTypeKind.CONTACT),
    APPLICATION_PDF("application/pdf", MimeTypeKind.DOCUMENT),
    TEXT_PLAIN("text/plain", MimeTypeKind.DOCUMENT),
    TEXT_HTML("text/html", MimeTypeKind.DOCUMENT),
    APPLICATION_XML("application/xml", MimeTypeKind.DOCUMENT),
    APPLICATION_RTF("application/rtf", MimeTypeKind.DOCUMENT),
    APPLICATION_MSWORD("application/msword", MimeTypeKind.DOCUMENT),
    APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_WORDPROCESSINGML_DOCUMENT("application/vnd.openxmlformats-officedocument.wordprocessingml.document", MimeTypeKind.DOCUMENT),
    APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT("application/vnd.oasis.opendocument.text", MimeTypeKind.DOCUMENT),
    APPLICATION_VND_MS_WORKS("application/vnd.ms-works", MimeTypeKind.DOCUMENT),
    APPLICATION_VND_WORDPERFECT("application/vnd.wordperfect", MimeTypeKind.DOCUMENT),
    TEXT_CSV("text/csv", MimeTypeKind.SPREADSHEET),
    APPLICATION_VND_MS_EXCEL("application/vnd.ms-excel", MimeTypeKind.SPREADSHEET),
    APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_SPREADSHEETML_SHEET("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", MimeTypeKind.SPREADSHEET),
    APPLICATION_VND_MS_EXCEL_SHEET_MACROENABLED_12("application/vnd.ms-excel.sheet.macroenabled.12", MimeTypeKind.SPREADSHEET),
    APPLICATION_VND_OASIS_OPENDOCUMENT_SPREADSHEET("application/vnd.oasis.opendocument.spreadsheet", MimeTypeKind.SPREADSHEET),
    APPLICATION_VND_MS_POWERPOINT("application/vnd.ms-powerpoint", MimeTypeKind.PRESENTATION),
    APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_PRESENTATIONML_PRESENTATION("application/vnd.openxmlformats-officedocument.presentationml.presentation", MimeTypeKind.PRESENTATION),
    APPLICATION_VND_OASIS_OPENDOCUMENT_PRESENTATION("application/vnd.oasis.opendocument.presentation", MimeTypeKind.PRESENTATION),
    IMAGE_JPEG("image/jpeg", MimeTypeKind.IMAGE),
    IMAGE_PNG("image/png", MimeTypeKind.IMAGE),
    IMAGE_GIF("image/gif", MimeTypeKind.IMAGE),
    IMAGE_BMP("image/bmp", MimeTypeKind.IMAGE),
    IMAGE_TIFF("image/tiff", MimeTypeKind.IMAGE),
    IMAGE_WEBP("image/webp", MimeTypeKind.IMAGE),
    IMAGE_HEIC("image/heic", MimeTypeKind.IMAGE),
    IMAGE_X_ICON("image/x-icon", MimeTypeKind.IMAGE),
    IMAGE_SVG_XML("image/svg+xml", MimeTypeKind.DRAWING),
    APPLICATION_VND_VISIO("application/vnd.visio", MimeTypeKind.DRAWING),
    APPLICATION_POSTSCRIPT("application/postscript", MimeTypeKind.DRAWING),
    IMAGE_VND_DWG("image/vnd.dwg", MimeTypeKind.DRAWING),
    APPLICATION_VND_MS_PROJECT("application/vnd.ms-project", MimeTypeKind.OTHER_DOCUMENT),
    APPLICATION_VND_MS_ONENOTE("application/vnd.ms-onenote", MimeTypeKind.OTHER_DOCUMENT),
    APPLICATION_X_FONT_TTF("application/x-font-ttf", MimeTypeKind.OTHER_DOCUMENT),
    AUDIO_MPEG("audio/mpeg", MimeTypeKind.MULTIMEDIA),
    AUDIO_WAV("audio/wav", MimeTypeKind.MULTIMEDIA),
    AUDIO_MP4("audio/mp4", MimeTypeKind.MULTIMEDIA),
    VIDEO_MP4("video/mp4", MimeTypeKind.MULTIMEDIA),
    VIDEO_QUICKTIME("video/quicktime", MimeTypeKind.MULTIMEDIA),
    VIDEO_X_MSVIDEO("video/x-msvideo", MimeTypeKind.MULTIMEDIA),
    VIDEO_X_MS_WMV("video/x-ms-wmv", MimeTypeKind.MULTIMEDIA),
    APPLICATION_VND_MS_ACCESS("application/vnd.ms-access", MimeTypeKind.DATABASE),
    APPLICATION_X_SQLITE3("application/x-sqlite3", MimeTypeKind.DATABASE),
    APPLICATION_ZIP("application/zip", MimeTypeKind.CONTAINER),
    APPLICATION_X_7Z_COMPRESSED("application/x-7z-compressed", MimeTypeKind.CONTAINER),
    APPLICATION_X_RAR_COMPRESSED("application/x-rar-compressed", MimeTypeKind.CONTAINER),
    APPLICATION_X_TAR("application/x-tar", MimeTypeKind.CONTAINER),
    APPLICATION_GZIP("application/gzip", MimeTypeKind.CONTAINER),
    APPLICATION_VND_MS_OUTLOOK("application/vnd.ms-outlook", MimeTypeKind.CONTAINER),
    APPLICATION_VND_MS_OUTLOOK_PST("application/vnd.ms-outlook-pst", MimeTypeKind.CONTAINER),
    APPLICATION_VND_MS_OUTLOOK_OST("application/vnd.ms-outlook-ost", MimeTypeKind.CONTAINER),
    APPLICATION_MBOX("application/mbox", MimeTypeKind.CONTAINER),
    APPLICATION_VND_LOTUS_NOTES("application/vnd.lotus-notes", MimeTypeKind.CONTAINER),
    APPLICATION_X_ISO9660_IMAGE("application/x-iso9660-image", MimeTypeKind.CONTAINER),
    APPLICATION_X_DIRECTORY("application/x-directory", MimeTypeKind.CONTAINER),
    APPLICATION_VND_MS_OUTLOOK_FOLDER("application/vnd.ms-outlook-folder", MimeTypeKind.CONTAINER),
    APPLICATION_X_EXECUTABLE("application/x-executable", MimeTypeKind.SYSTEM),
    APPLICATION_X_MSDOWNLOAD("application/x-msdownload", MimeTypeKind.SYSTEM),
    APPLICATION_X_SHAREDLIB("application/x-sharedlib", MimeTypeKind.SYSTEM),
    APPLICATION_JAVA_ARCHIVE("application/java-archive", MimeTypeKind.SYSTEM),
    APPLICATION_X_EMPTY("application/x-empty", MimeTypeKind.NO_DATA),
    FILESYSTEM_X_EMPTY("filesystem/x-empty", MimeTypeKind.NO_DATA),
    APPLICATION_OCTET_STREAM("application/octet-stream", MimeTypeKind.UNRECOGNISED),
    APPLICATION_X_UNSUPPORTED("application/x-unsupported", MimeTypeKind.UNSUPPORTED),
    TEXT_X_LOG("text/x-log", MimeTypeKind.LOG),
    APPLICATION_X_WINDOWS_EVENT_LOG("application/x-windows-event-log", MimeTypeKind.LOG),
    APPLICATION_VND_MS_TEAMS_CHAT("application/vnd.ms-teams-chat", MimeTypeKind.CHAT_CONVERSATION),
    APPLICATION_VND_SLACK_CONVERSATION("application/vnd.slack-conversation", MimeTypeKind.CHAT_CONVERSATION),
    APPLICATION_VND_MS_TEAMS_CHAT_MESSAGE("application/vnd.ms-teams-chat-message", MimeTypeKind.CHAT_MESSAGE),
    APPLICATION_VND_SLACK_MESSAGE("application/vnd.slack-message", MimeTypeKind.CHAT_MESSAGE);

    private final String mimeType;
    private final MimeTypeKind kind;

    MimeType(String mimeType, MimeTypeKind kind) {
        this.mimeType = mimeType;
        this.kind = kind;
    }

    public MimeTypeKind getKind() {
        return kind;
    }

    /**
     * @return the mime type, for example "application/pdf"
     */
    @Override
    public String toString() {
        return mimeType;
    }

    /**
     * @return the item type with this mime type, or null when there is none
     */
    public static MimeType fromString(String mimeType) {
        for (MimeType type : values()) {
            if (type.mimeType.equals(mimeType)) {
                return type;
            }
        }
        return null;
    }
}

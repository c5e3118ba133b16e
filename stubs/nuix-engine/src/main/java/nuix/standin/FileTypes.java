// Stand-in for the document engine API (a host program not available here): the item types and kinds it knows.
package nuix.standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nuix.ItemKind;
import nuix.ItemType;

/**
 * The table of item types (MIME types) the stand-in recognises by file extension, each with its
 * kind, display name and preferred extension.
 */
public final class FileTypes {
    public static final String DIRECTORY = "filesystem/directory";
    public static final String EVIDENCE = "application/vnd.nuix-evidence";
    public static final String UNKNOWN = "application/octet-stream";

    private static final Map<String, Type> TYPES = new LinkedHashMap<>();
    private static final Map<String, Type> BY_EXTENSION = new LinkedHashMap<>();
    private static final Map<String, Kind> KINDS = new LinkedHashMap<>();

    static {
        add(EVIDENCE, "container", "Evidence", null, false);
        add(DIRECTORY, "container", "Directory", null, false);
        add("text/plain", "document", "Plain Text Document", "txt", true, "txt", "text", "log");
        add("text/csv", "spreadsheet", "Comma Separated Values", "csv", true, "csv");
        add("text/markdown", "document", "Markdown Document", "md", true, "md");
        add("text/html", "document", "HTML Document", "html", true, "html", "htm");
        add("application/xml", "document", "XML Document", "xml", true, "xml");
        add("application/json", "document", "JSON Document", "json", true, "json");
        add("message/rfc822", "email", "RFC822 Email Message", "eml", true, "eml");
        add("application/vnd.ms-outlook-msg", "email", "Microsoft Outlook Message", "msg", false, "msg");
        add("application/pdf", "document", "Portable Document Format", "pdf", false, "pdf");
        add("application/msword", "document", "Microsoft Word Document", "doc", false, "doc");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "document", "Microsoft Word Document", "docx", false, "docx");
        add("application/vnd.ms-excel", "spreadsheet", "Microsoft Excel Spreadsheet", "xls", false, "xls");
        add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "spreadsheet", "Microsoft Excel Spreadsheet", "xlsx", false, "xlsx");
        add("application/vnd.ms-powerpoint", "presentation", "Microsoft PowerPoint Presentation", "ppt", false, "ppt");
        add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "presentation", "Microsoft PowerPoint Presentation", "pptx", false, "pptx");
        add("image/jpeg", "image", "JPEG Image", "jpg", false, "jpg", "jpeg");
        add("image/png", "image", "PNG Image", "png", false, "png");
        add("image/gif", "image", "GIF Image", "gif", false, "gif");
        add("image/tiff", "image", "TIFF Image", "tif", false, "tif", "tiff");
        add("image/bmp", "image", "Bitmap Image", "bmp", false, "bmp");
        add("audio/mpeg", "multimedia", "MPEG Audio", "mp3", false, "mp3");
        add("audio/wav", "multimedia", "Waveform Audio", "wav", false, "wav");
        add("video/mp4", "multimedia", "MPEG-4 Video", "mp4", false, "mp4");
        add("application/zip", "container", "ZIP Archive", "zip", false, "zip");
        add(UNKNOWN, "unrecognised", "Unrecognised", null, false);
    }

    private FileTypes() {
    }

    private static void add(String mimeType, String kind, String localisedName, String preferredExtension, boolean text, String... extensions) {
        Kind itemKind = KINDS.computeIfAbsent(kind, Kind::new);
        Type type = new Type(mimeType, itemKind, localisedName, preferredExtension, text);
        itemKind.types.add(type);
        TYPES.put(mimeType, type);
        for (String extension : extensions) {
            BY_EXTENSION.put(extension, type);
        }
    }

    public static Type forFileName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return TYPES.get(UNKNOWN);
        }
        Type type = BY_EXTENSION.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? TYPES.get(UNKNOWN) : type;
    }

    public static Type forMimeType(String mimeType) {
        Type type = TYPES.get(mimeType);
        return type == null ? TYPES.get(UNKNOWN) : type;
    }

    public static Set<ItemType> allTypes() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(TYPES.values()));
    }

    public static Set<ItemKind> allKinds() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(KINDS.values()));
    }

    public static final class Type implements ItemType {
        private final String name;
        private final Kind kind;
        private final String localisedName;
        private final String preferredExtension;
        private final boolean text;

        Type(String name, Kind kind, String localisedName, String preferredExtension, boolean text) {
            this.name = name;
            this.kind = kind;
            this.localisedName = localisedName;
            this.preferredExtension = preferredExtension;
            this.text = text;
        }

        @Override
        public ItemKind getKind() {
            return kind;
        }

        @Override
        public String getLocalisedName() {
            return localisedName;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPreferredExtension() {
            return preferredExtension;
        }

        /** Whether files of this type are read as text when processed. */
        public boolean isText() {
            return text;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final class Kind implements ItemKind {
        private final String name;
        private final Set<ItemType> types = new LinkedHashSet<>();

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLocalisedName() {
            return Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('-', ' ');
        }

        @Override
        public Set<ItemType> getTypes() {
            return Collections.unmodifiableSet(types);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

/**
 * This class collects methods that are useful when interacting with the File Library.
 */
public class FileLibraryUtils {

    private static FileLibraryUtils instance;

    /**
     * Returns <code>FileLibraryUtils</code> instance.
     *
     * @return <code>FileLibraryUtils</code> instance
     */
    public static FileLibraryUtils getInstance() {

        if (instance == null) {
            instance = new FileLibraryUtils();
        }

        return instance;
    }

    /**
     * Obtains the specific {@link LibraryNuixFileType} of a specific {@link FileLibraryFile} avoiding declaring them all
     * either manually and continuously updating for each new {@link LibraryNuixFileType} added in the file library.
     *
     * @param libraryFile {@link FileLibraryFile} which you want to get its {@link LibraryNuixFileType}
     * @return corresponding {@link LibraryNuixFileType}
     */
    public LibraryNuixFileType getNuixFileType(FileLibraryFile libraryFile) {
        // Any failure while decoding or parsing, such as data that is not valid Base64 or a null
        // name or data, is swallowed so the file falls through to the extension checks below.
        try {
            // Only these extensions are inspected by content, because profiles share the ".xml"
            // extension and only the root tag tells them apart.
            if (libraryFile.getName().toLowerCase().endsWith(".profile") || libraryFile.getName().toLowerCase().endsWith(".xml") || libraryFile.getName().toLowerCase().endsWith(".npf") || libraryFile.getName().toLowerCase().endsWith(".yml")) {
                String fileData = new String(Base64.getDecoder().decode(libraryFile.getData()), StandardCharsets.UTF_8);
                // Splitting on "\n" leaves a trailing "\r" on CRLF lines, which the trim in the
                // line parser removes.
                String[] lines = fileData.split("\n");
                LibraryNuixFileType fileType = parseNuixFileTypeFromFileLines(lines);

                if (fileType != null) {
                    return fileType;
                }
            }
        } catch (Exception e) {
            // Do Nothing
        }

        // Scripts are typed by extension alone; a profile-like file whose content matched nothing
        // also ends up here and becomes CUSTOM_FILE.
        if (libraryFile.getName().toLowerCase().endsWith(".py")) {
            return LibraryNuixFileType.PYTHON_SCRIPT;
        } else if (libraryFile.getName().toLowerCase().endsWith(".rb")) {
            return LibraryNuixFileType.RUBY_SCRIPT;
        } else if (libraryFile.getName().toLowerCase().endsWith(".js")) {
            return LibraryNuixFileType.JS_SCRIPT;
        } else if (libraryFile.getName().toLowerCase().endsWith(".ps1")) {
            return LibraryNuixFileType.POWERSHELL_SCRIPT;
        }

        return LibraryNuixFileType.CUSTOM_FILE;
    }

    /**
     * Determines whether two FileLibraryFiles should be treated as the same file,
     * comparing their names and data.
     *
     * @param first  The first {@link FileLibraryFile} to compare.
     * @param second The second {@link FileLibraryFile} to compare.
     * @return <code>true</code> if the two files have equal name and data.
     */
    public boolean isSameFile(FileLibraryFile first, FileLibraryFile second) {
        // Objects.equals makes two null names or two null data values count as equal, so two empty
        // files with the same name are the same file.
        return Objects.equals(first.getName(), second.getName()) && Objects.equals(first.getData(), second.getData());
    }

    /**
     * Determines whether the provided {@link FileLibraryFile} is a Scripted file.
     *
     * @param file The {@link FileLibraryFile} for which the file type is to be determined.
     * @return <code>true</code> if the {@link FileLibraryFile} is a scripted file; <code>false</code> otherwise.
     */
    public boolean isScriptedFile(FileLibraryFile file) {
        // This reads the type already stored on the file rather than recomputing it from the name
        // or data.
        LibraryNuixFileType type = file.getNuixFileType();
        return type == LibraryNuixFileType.PYTHON_SCRIPT
                || type == LibraryNuixFileType.RUBY_SCRIPT
                || type == LibraryNuixFileType.JS_SCRIPT
                || type == LibraryNuixFileType.POWERSHELL_SCRIPT;
    }

    /**
     * Parse {@link LibraryNuixFileType} from file lines content.
     *
     * @param fileLines file lines to parse
     * @return matched {@link LibraryNuixFileType}
     */
    public LibraryNuixFileType parseNuixFileTypeFromFileLines(String[] fileLines) {
        return parseNuixFileTypeFromFileLines(fileLines, null);
    }

    /**
     * Parse {@link LibraryNuixFileType} from file lines content.
     *
     * @param fileLines file lines to parse
     * @param expectedType expected {@link LibraryNuixFileType}
     * @return matched {@link LibraryNuixFileType}
     */
    public LibraryNuixFileType parseNuixFileTypeFromFileLines(String[] fileLines, LibraryNuixFileType expectedType) {
        // Only the first six lines are scanned, so a root tag placed after a long header or
        // comment block is not recognised.
        for (int i = 0; i < fileLines.length && i < 6; ++i) {
            if (fileLines[i] == null) {
                continue;
            }

            // The first space-separated token is the tag, so "<processing-profile version=\"1\">"
            // yields "<processing-profile"; a tag written without a space before ">", like
            // "<preferences>", does not match.
            String xmlTag = fileLines[i].trim().split(" ")[0];
            LibraryNuixFileType fileType = parseNuixFileTypeFromXmlTag(xmlTag);

            // With an expected type, other recognised tags are skipped and scanning continues, so
            // a mismatch within six lines returns null.
            if (fileType != null && (expectedType == null || fileType == expectedType)) {
                return fileType;
            }
        }

        return null;
    }

    /**
     * Parse {@link LibraryNuixFileType} from xml tag.
     *
     * @param xmlTag xml tag to parse
     * @return matched {@link LibraryNuixFileType}
     */
    public LibraryNuixFileType parseNuixFileTypeFromXmlTag(String xmlTag) {
        // A null tag throws NullPointerException here; the match ignores case.
        switch (xmlTag.toLowerCase()) {
            case "<processing-profile":
                return LibraryNuixFileType.PROCESSING_PROFILE;
            case "<metadata-profile":
                return LibraryNuixFileType.METADATA_PROFILE;
            case "<metadata-import-profile":
                return LibraryNuixFileType.METADATA_IMPORT_PROFILE;
            // Playbooks are YAML, so their marker is a top-level key rather than an XML tag.
            case "playbook:":
                return LibraryNuixFileType.PLAYBOOK;
            case "<ocr-profile":
                return LibraryNuixFileType.OCR_PROFILE;
            case "<production-profile":
                return LibraryNuixFileType.PRODUCTION_PROFILE;
            case "<preferences":
                return LibraryNuixFileType.CONFIGURATION_PROFILE;
            case "<imaging-profile":
                return LibraryNuixFileType.IMAGING_PROFILE;
            default:
                return null;
        }
    }

    /**
     * Return file extension according to {@link LibraryNuixFileType}.
     *
     * @param nuixFileType present file type
     * @return corresponding file extension according to {@link LibraryNuixFileType}
     */
    public String getExtension(LibraryNuixFileType nuixFileType) {
        // A null type throws NullPointerException; script and custom types get an empty string, so
        // the caller must supply their extension.
        switch (nuixFileType) {
            case CONFIGURATION_PROFILE:
                return ".npf";
            case METADATA_PROFILE:
                return ".profile";
            case METADATA_IMPORT_PROFILE:
            case OCR_PROFILE:
            case IMAGING_PROFILE:
            case PROCESSING_PROFILE:
            case PRODUCTION_PROFILE:
                return ".xml";
            case PLAYBOOK:
                return ".yml";
            default:
                return "";
        }
    }

}

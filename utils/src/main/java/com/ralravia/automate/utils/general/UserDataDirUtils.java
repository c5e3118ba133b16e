/*
 * Works out the name and type of a profile file stored under a user data directory. The first
 * folder of the path relative to that directory selects an expected type through
 * getExpectedProfileType. The file content is then read as lines and passed with that type to
 * FileLibraryUtils, whose result is returned. Files with other extensions, or outside the known
 * folders, give null.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class UserDataDirUtils {

    /**
     * Drops the first path component (the type folder) and the extension, and uses forward
     * slashes; e.g. "Processing Profiles/sub/Default.xml" gives "sub/Default". A single-component
     * path gives just its file name without extension.
     */
    public static String getNuixProfileName(Path relativePath) {
        int nameCount = relativePath.getNameCount();
        Path profileName;
        if (nameCount > 1) {
            profileName = relativePath.subpath(1, nameCount);
        } else {
            profileName = relativePath.getFileName();
        }
        String name = FilenameUtils.removeExtension(profileName.toString());
        return FilenameUtils.separatorsToUnix(name);
    }

    /**
     * Takes the path relative to the user data directory and the file content already in memory.
     * Accepts .profile, .xml, .npf and .yml names, case-insensitively.
     */
    public static LibraryNuixFileType parseNuixProfileType(Path relativePath, byte[] fileBytes) throws IOException {
        String fileName = relativePath.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".profile") || fileName.endsWith(".xml") || fileName.endsWith(".npf") ||
                fileName.endsWith(".yml")) {
            // only if it follows the expected path
            LibraryNuixFileType expectedType = getExpectedProfileType(relativePath);
            if (expectedType != null) {
                // Decodes the bytes as UTF-8 and collects every line up to the end.
                try (
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                new ByteArrayInputStream(fileBytes), StandardCharsets.UTF_8))
                ) {
                    List<String> fileLines = new ArrayList<>();
                    while (true) {
                        String line = reader.readLine();
                        if (line != null) {
                            fileLines.add(line);
                        } else {
                            break;
                        }
                    }
                    return FileLibraryUtils.getInstance()
                            .parseNuixFileTypeFromFileLines(fileLines.toArray(new String[0]), expectedType);
                }
            }
        }
        return null;
    }

    /**
     * Reads the file from disk instead. Accepts only .profile, .xml and .npf names, and
     * relativizes absPath against userDataDirPath to find the type folder.
     */
    public static LibraryNuixFileType parseNuixProfileType(Path userDataDirPath, Path absPath) throws IOException {
        String fileName = absPath.getFileName().toString().toLowerCase();
        if (fileName.endsWith(".profile") || fileName.endsWith(".xml") || fileName.endsWith(".npf")) {
            Path relativePath = userDataDirPath.relativize(absPath);
            LibraryNuixFileType expectedType = getExpectedProfileType(relativePath);
            if (expectedType != null) {
                // Files.readAllLines decodes as UTF-8; content it cannot decode raises IOException
                // to the caller.
                String[] fileLines = Files.readAllLines(absPath)
                        .toArray(new String[0]);
                return FileLibraryUtils.getInstance().parseNuixFileTypeFromFileLines(fileLines, expectedType);
            }
        }
        return null;
    }

    /**
     * Matches the first path component, lowercased, against the known folder names, so "Processing
     * Profiles" and "processing profiles" both map to PROCESSING_PROFILE. Any other folder gives
     * null.
     */
    private static LibraryNuixFileType getExpectedProfileType(Path relativePath) {
        String rootFolder = relativePath.getName(0).toString().toLowerCase();
        switch (rootFolder) {
            case "profiles":
                return LibraryNuixFileType.CONFIGURATION_PROFILE;
            case "processing profiles":
                return LibraryNuixFileType.PROCESSING_PROFILE;
            case "production profiles":
                return LibraryNuixFileType.PRODUCTION_PROFILE;
            case "metadata profiles":
                return LibraryNuixFileType.METADATA_PROFILE;
            case "metadata import profiles":
                return LibraryNuixFileType.METADATA_IMPORT_PROFILE;
            case "playbooks":
                return LibraryNuixFileType.PLAYBOOK;
            case "imaging profiles":
                return LibraryNuixFileType.IMAGING_PROFILE;
            case "ocr profiles":
                return LibraryNuixFileType.OCR_PROFILE;
            default:
                return null;
        }
    }
}

/*
 * Reads a CDS export that has been unpacked into a directory on disk. The folder's last path
 * segment becomes the export name, and the loadfile is found by scanning the folder's direct
 * children. Files are then opened by name relative to the folder. Size and CRC are not available
 * here and come back as null, so callers must be able to handle null from both.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class CdsExportFolder extends CdsExportFile {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CdsExportFolder.class);

    public CdsExportFolder(Path path) {
        setName(path.getFileName().toString());
        setPath(path);
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        // Lookups are resolved relative to the export folder; a directory or a missing path
        // returns null after logging, so callers must null-check rather than expect an exception.
        Path filePath = FileUtils.safeResolveParent(getPath(), fileName);
        if (!Files.isDirectory(filePath) && Files.exists(filePath)) {
            return Files.newInputStream(filePath);
        }
        // missing files are logged and reported as null
        LOGGER.error("Export does not contain file: " + fileName);
        return null;
    }

    /**
     * A folder has no stored entry sizes or checksums, so this and getCrc return null.
     */
    @Override
    public Long getSize(String filename) throws IOException {
        //no-op
        return null;
    }

    @Override
    public Long getCrc(String filename) throws IOException {
        //no-op
        return null;
    }

    @Override
    public void findAndSetLoadfile(String loadfileRegex) {
        // Only direct children are scanned, in whatever order the directory stream yields them, so
        // when several files match the regex the choice among them is not fixed.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(getPath())) {
            for (Path filePath : dirStream) {
                if (!Files.isDirectory(filePath)) {
                    LOGGER.debug("Detected path entry: " + filePath);
                    // The regex is matched against the bare file name, not the full path, and must
                    // match the whole name.
                    if (filePath.getFileName().toString().matches(loadfileRegex)) {
                        setLoadfileName(filePath.getFileName().toString());
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // Read errors are logged and swallowed, so the caller sees no exception; a failure
            // shows only as a loadfile name that is still null.
            LOGGER.error("Error reading path: " + getPath(), e);
        }
        if (getLoadfileName() == null) {
            LOGGER.error("Failed to set loadfile name with regex: " + loadfileRegex);
        }
    }

    @Override
    public FileTime getFileTime() throws IOException {
        // Requires a loadfile name already set by findAndSetLoadfile; the timestamp comes from the
        // file's creation and last-modified attributes, whichever is earlier.
        Path loadfilePath = getPath().resolve(getLoadfileName());
        BasicFileAttributes attr = Files.readAttributes(loadfilePath, BasicFileAttributes.class);
        FileTime creationTime = attr.creationTime();
        FileTime lastModifiedTime = attr.lastModifiedTime();
        return getEarliestFileTime(creationTime, lastModifiedTime);
    }
}

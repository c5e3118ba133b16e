/*
 * Reads a report stored as a plain directory. findAndSetLoadfileName fills loadfileNames by
 * matching the directory's file names against a regex. getLoadfileInputStreams and getFileTime
 * then work from those names. Item content, size and CRC are delegated to a
 * PurviewItemsZipHandler.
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
import java.util.ArrayList;
import java.util.List;

public class PurviewReportFolder extends PurviewReportFile {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewReportFolder.class);

    public PurviewReportFolder(final Path path) throws IOException {
        super(path);
        // Items are resolved from the report's parent directory, so item files sit beside this
        // report folder rather than inside it.
        this.itemsHandler = new PurviewItemsZipHandler(path.getParent());
    }

    @Override
    public InputStream getInputStream(final CdsItem cdsItem) throws IOException {
        return this.itemsHandler.getItemInputStream(cdsItem);
    }

    @Override
    public Long getCrc(final CdsItem cdsItem) throws IOException {
        return this.itemsHandler.getCrc(cdsItem);
    }

    @Override
    public Long getSize(final CdsItem cdsItem) throws IOException {
        return this.itemsHandler.getSize(cdsItem);
    }

    @Override
    public List<InputStream> getLoadfileInputStreams() throws IOException {
        List<InputStream> inputStreams = new ArrayList<>();

        for (String loadfileName : this.loadfileNames) {
            // A missing loadfile yields a null entry, so the list keeps one slot per name, in
            // loadfileNames order.
            inputStreams.add(this.getInternalInputStream(loadfileName));
        }
        return inputStreams;
    }

    @Override
    public InputStream getInternalInputStream(final String fileName) throws IOException {
        final Path filePath = FileUtils.safeResolveParent(getPath(), fileName);
        if (!Files.isDirectory(filePath) && Files.exists(filePath)) {
            return Files.newInputStream(filePath);
        }
        LOGGER.error("Export does not contain file: " + fileName);
        return null;
    }

    @Override
    public void findAndSetLoadfileName(final String purviewReportItemsRegex) {
        // Only direct entries are scanned, not subfolders. The directory stream gives no defined
        // order, so which name ends up first can vary by file system.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(getPath())) {
            for (Path filePath : dirStream) {
                if (!Files.isDirectory(filePath)) {
                    LOGGER.debug("Detected path entry: " + filePath);
                    // String.matches needs the whole file name to match, e.g. Items.*\.csv accepts
                    // Items_0.csv but not old_Items_0.csv.
                    if (filePath.getFileName().toString().matches(purviewReportItemsRegex)) {
                        loadfileNames.add(filePath.getFileName().toString());
                    }
                }
            }
        } catch (IOException e) {
            // The error is logged, not thrown, and any names added before the failure are kept.
            LOGGER.error("Error reading path: " + getPath(), e);
        }
        if (this.getLoadfileNames().isEmpty()) {
            LOGGER.error("Failed to set loadfile name with regex: " + purviewReportItemsRegex);
        }
    }

    @Override
    public FileTime getFileTime() throws IOException {
        // Here a missing loadfile makes readAttributes throw, whereas the zip variant returns
        // null.
        Path loadfilePath = this.getPath().resolve(this.getFirstLoadfileName());
        BasicFileAttributes attr = Files.readAttributes(loadfilePath, BasicFileAttributes.class);
        FileTime creationTime = attr.creationTime();
        FileTime lastModifiedTime = attr.lastModifiedTime();
        return getEarliestFileTime(creationTime, lastModifiedTime);
    }
}

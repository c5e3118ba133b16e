/*
 * Serves item content from an export that has been unpacked into a directory. getInputStream and
 * hasItem map an item's native export path to a file under this folder in the same way, and accept
 * it only if it exists and is not a directory, so both agree on which items are present. When the
 * file is absent, getInputStream logs an error and returns null, while hasItem returns false. Size
 * and CRC are not computed and come back as null.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class PurviewExportFolder extends PurviewExportFile {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewExportFolder.class);

    /**
     * The name is the last segment of the path, e.g. a folder at /data/exports/case1 gets the name
     * case1.
     */
    public PurviewExportFolder(final Path path) throws IOException {
        this.setName(path.getFileName().toString());
        this.setPath(path);
    }

    @Override
    public InputStream getInputStream(final CdsItem cdsItem) throws IOException {
        String fileName = cdsItem.getNativeExportPath();
        if (fileName == null) {
            return null;
        }

        // The first segment of the split native path is dropped and the rest is joined with the
        // platform separator, e.g. segments [export, docs, a.pdf] give docs/a.pdf, resolved under
        // this folder.
        List<String> pathSplit = CdsUtils.getPathSplit(fileName);
        String itemPath = String.join(File.separator, pathSplit.subList(1, pathSplit.size()));

        final Path filePath = FileUtils.safeResolveParent(getPath(), itemPath);
        if (!Files.isDirectory(filePath) && Files.exists(filePath)) {
            return Files.newInputStream(filePath);
        }
        LOGGER.error("Export does not contain file: " + cdsItem.getNativeExportPath());
        return null;
    }

    @Override
    public Long getSize(final CdsItem cdsItem) throws IOException {
        // Not implemented for PurviewExportFolder
        return null;
    }

    @Override
    public Long getCrc(final CdsItem cdsItem) throws IOException {
        // Not implemented for PurviewExportFolder
        return null;
    }

    /**
     * Checks whether this Purview export contains the given item by validating its native file path.
     *
     * @param cdsItem the CDS item to check
     * @return true if the item has a native file present in the export; false otherwise
     */
    @Override
    public boolean hasItem(final CdsItem cdsItem) {
        try {
            String fileName = cdsItem.getNativeExportPath();
            if (fileName == null) {
                return false;
            }

            List<String> pathSplit = CdsUtils.getPathSplit(fileName);
            String itemPath = String.join(File.separator, pathSplit.subList(1, pathSplit.size()));

            final Path filePath = FileUtils.safeResolveParent(getPath(), itemPath);
            return !Files.isDirectory(filePath) && Files.exists(filePath);
        } catch (Exception e) {
            // Any failure is logged at debug and reported as absent. This includes a split with no
            // segments, where subList(1, 0) throws.
            LOGGER.debug("Error reading file: " + cdsItem.getNativeExportPath(), e);
            return false;
        }
    }
}

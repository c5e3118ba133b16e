/*
 * Reads a report packaged as a zip archive, which is opened in the constructor and held until
 * close(). Loadfile names come from matching each non-directory entry name against a regex.
 * getLoadfileInputStreams then streams each one from the archive through getInternalInputStream,
 * which also tries the name with .html appended. Item content, size and CRC are not read from this
 * archive; they go to a PurviewItemsZipHandler rooted at the zip's parent directory. getFileTime
 * takes its times from the first loadfile's entry.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PurviewReportZip extends PurviewReportFile {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewReportZip.class);

    // Closing the ZipFile also closes every stream returned by getInternalInputStream, so loadfile
    // streams must be consumed before close().
    protected ZipFile zipFile;

    public PurviewReportZip(final Path path) throws IOException {
        super(path);
        // The zip stays open until close() because entries are read lazily.
        this.zipFile = new ZipFile(path.toFile());
        this.itemsHandler = new PurviewItemsZipHandler(path.getParent());
    }

    @Override
    public void close() throws IOException {
        // The archive is released before the superclass cleanup runs.
        zipFile.close();
        super.close();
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
            // A name with no matching entry adds a null to the list rather than being skipped.
            inputStreams.add(this.getInternalInputStream(loadfileName));
        }
        return inputStreams;
    }

    @Override
    public FileTime getFileTime() throws IOException {
        // The lookup uses the exact name, with no .html fallback. ZipEntry creation time is null
        // when the archive stores none, and it is passed on as is.
        ZipEntry cdsLoadfile = zipFile.getEntry(this.getFirstLoadfileName());
        if (cdsLoadfile != null) {
            FileTime creationTime = cdsLoadfile.getCreationTime();
            FileTime lastModifiedTime = cdsLoadfile.getLastModifiedTime();
            return getEarliestFileTime(creationTime, lastModifiedTime);
        }
        return null;
    }

    @Override
    public InputStream getInternalInputStream(final String fileName) throws IOException {
        ZipEntry entry = zipFile.getEntry(fileName);
        if (entry != null) {
            return zipFile.getInputStream(entry);
        }

        // Attempt patch for case when Purview appends a .html extension to the file name
        String purviewPatchedFileName = fileName + ".html";
        entry = zipFile.getEntry(purviewPatchedFileName);
        if (entry != null) {
            LOGGER.debug("Detected native " + fileName + " with .html suffix");
            return zipFile.getInputStream(entry);
        }

        LOGGER.warn("ZipFile does not contain entry: " + fileName);
        return null;
    }

    @Override
    public void findAndSetLoadfileName(final String purviewReportItemsRegex) throws IOException {
        // Entry names include any folder prefix inside the zip, so the regex must match the full
        // in-archive path, e.g. reports/Items_0.csv, not just the file name.
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                LOGGER.debug("Detected zip entry " + entry.getName());

                if (entry.getName().matches(purviewReportItemsRegex)) {
                    loadfileNames.add(entry.getName());
                }
            }
        }
        // A failed match is only logged; callers see an empty list rather than an exception.
        if (loadfileNames.isEmpty()) {
            LOGGER.error("Failed to set loadfile name with regex: " + purviewReportItemsRegex);
        }
    }
}

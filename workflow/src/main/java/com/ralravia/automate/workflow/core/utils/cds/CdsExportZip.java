/*
 * Reads a CDS export packed as a single zip archive, opened when the object is built and kept open
 * until close. Files are looked up as zip entries by name, with a second try that appends ".html"
 * when the exact name is missing. The same two-step lookup feeds the stream, size and CRC methods.
 * The loadfile is the first entry in archive order whose full entry name matches the regex, and
 * its timestamp comes from that entry's metadata. Lombok generates the getter and setter for the
 * zip handle.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import lombok.Getter;
import lombok.Setter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Getter
@Setter
public class CdsExportZip extends CdsExportFile {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CdsExportZip.class);

    private ZipFile zipFile;

    public CdsExportZip(Path path) throws IOException {
        setName(path.getFileName().toString());
        setPath(path);
        // The archive is opened here, so an unreadable or invalid zip makes construction throw
        // IOException; the handle stays open until close is called.
        zipFile = new ZipFile(path.toFile());
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
        // Tries the exact entry name first; for "native/a.docx" the fallback below looks up
        // "native/a.docx.html". If neither exists it logs a warning and returns null.
        ZipEntry entry = zipFile.getEntry(fileName);
        if (entry != null) {
            return zipFile.getInputStream(entry);
        }

        // patch for Purview exports where .html extension was incorrectly appended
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
    public Long getSize(String filename) throws IOException {
        // ZipEntry.getSize returns -1 when the archive does not record the uncompressed size, so
        // callers can get -1 as well as null.
        ZipEntry entry = zipFile.getEntry(filename);
        if (entry != null) {
            return entry.getSize();
        }

        // patch for Purview exports where .html extension was incorrectly appended
        String purviewPatchedFileName = filename + ".html";
        entry = zipFile.getEntry(purviewPatchedFileName);
        if (entry != null) {
            LOGGER.debug("Detected native " + filename + " with .html suffix");
            return entry.getSize();
        }

        LOGGER.warn("ZipFile does not contain entry: " + filename);
        return null;
    }

    @Override
    public Long getCrc(String filename) throws IOException {
        // ZipEntry.getCrc returns -1 when no CRC is recorded, alongside the null returned for a
        // missing entry.
        ZipEntry entry = zipFile.getEntry(filename);
        if (entry != null) {
            return entry.getCrc();
        }

        // patch for Purview exports where .html extension was incorrectly appended
        String purviewPatchedFileName = filename + ".html";
        entry = zipFile.getEntry(purviewPatchedFileName);
        if (entry != null) {
            LOGGER.debug("Detected native " + filename + " with .html suffix");
            return entry.getCrc();
        }

        LOGGER.warn("ZipFile does not contain entry: " + filename);
        return null;
    }

    @Override
    public void findAndSetLoadfile(String loadfileRegex) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            LOGGER.debug("Detected zip entry " + entry.getName());
            // Matches the full entry name including any directory prefix, unlike the folder
            // version, which matches only the file name; a regex written for a bare name will miss
            // an entry stored under a subfolder.
            if (entry.getName().matches(loadfileRegex)) {
                setLoadfileName(entry.getName());
                break;
            }
        }
        if (getLoadfileName() == null) {
            LOGGER.error("Failed to set loadfile name with regex: " + loadfileRegex);
        }
    }

    @Override
    public FileTime getFileTime() {
        // Returns null when the loadfile entry is absent; zip entries often carry no creation
        // time, in which case getEarliestFileTime falls back to the last-modified time.
        ZipEntry cdsLoadfile = zipFile.getEntry(getLoadfileName());
        if (cdsLoadfile != null) {
            FileTime creationTime = cdsLoadfile.getCreationTime();
            FileTime lastModifiedTime = cdsLoadfile.getLastModifiedTime();
            return getEarliestFileTime(creationTime, lastModifiedTime);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        // The null check allows close to run even when the handle was cleared through the
        // generated setter.
        if (zipFile != null) {
            zipFile.close();
        }
    }
}

package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip-backed export whose entries are found by an item's native export path with its first segment
 * dropped. Holds the zip open from construction until close().
 */
public class PurviewExportZip extends PurviewExportFile{

    private final static LoggerWrapper LOGGER    = LogManagerUtils.getLogger(PurviewExportZip.class);
    private ZipFile zipFile;

    public PurviewExportZip(Path path) throws IOException 
    {
        setName(path.getFileName().toString());
        setPath(path);
        // Opening here means a missing or unreadable file fails construction with IOException, so
        // callers never get a half-built export.
        zipFile = new ZipFile(path.toFile());
    }


    @Override
    public InputStream getInputStream(CdsItem cdsItem) throws IOException 
    {
        String fileName = cdsItem.getNativeExportPath();
        if (fileName == null) {
            return null;
        }
        List<String> pathSplit = CdsUtils.getPathSplit(fileName);
        //An item from Purview will have a custom prefix that differentiates it from
        //the original item, so a matching lookup with the zip entry requires stripping the item's prefix
        String containerPath = String.join("/", pathSplit.subList(1, pathSplit.size()));
        final ZipEntry entry =  zipFile.getEntry(containerPath);
        //attempt to find entry as is
        if (entry != null) {
            return zipFile.getInputStream(entry);
        }
        //some purview natives may need a .html suffix appended to match entry
        String purviewPatchedFileName = containerPath + ".html";
        // Tried only after the exact name misses, so an entry stored under both names resolves to
        // the unsuffixed one.
        final ZipEntry zipEntry = zipFile.getEntry(purviewPatchedFileName);
        if (zipEntry != null ) {
            LOGGER.debug("Detected native " + containerPath + " with .html suffix");
            return zipFile.getInputStream(zipEntry);
        } else {
            LOGGER.warn("ZipFile does not contain entry: " + containerPath);
            // Null rather than an exception, so callers must treat null as "not in this export".
            return null;
        }
    }

    @Override
    public Long getSize(CdsItem cdsItem) throws IOException
    {
        String fileName = cdsItem.getNativeExportPath();
        if (fileName == null) {
            return null;
        }
        List<String> pathSplit = CdsUtils.getPathSplit(fileName);
        //An item from Purview will have a custom prefix that differentiates it from
        //the original item, so a matching lookup with the zip entry requires stripping the item's prefix
        String containerPath = String.join("/", pathSplit.subList(1, pathSplit.size()));
        final ZipEntry entry =  zipFile.getEntry(containerPath);
        //attempt to find entry as is
        if (entry != null) {
            // May be -1 when the zip does not record the uncompressed size for this entry.
            return entry.getSize();
        }
        //some purview natives may need a .html suffix appended to match entry
        String purviewPatchedFileName = containerPath + ".html";
        final ZipEntry zipEntry = zipFile.getEntry(purviewPatchedFileName);
        if (zipEntry != null ) {
            LOGGER.debug("Detected native " + containerPath + " with .html suffix");
            return zipEntry.getSize();
        } else {
            LOGGER.warn("ZipFile does not contain entry: " + containerPath);
            return null;
        }
    }

    @Override
    public Long getCrc(CdsItem cdsItem) throws IOException
    {
        String fileName = cdsItem.getNativeExportPath();
        if (fileName == null) {
            return null;
        }
        List<String> pathSplit = CdsUtils.getPathSplit(fileName);
        //An item from Purview will have a custom prefix that differentiates it from
        //the original item, so a matching lookup with the zip entry requires stripping the item's prefix
        String containerPath = String.join("/", pathSplit.subList(1, pathSplit.size()));
        final ZipEntry entry =  zipFile.getEntry(containerPath);
        //attempt to find entry as is
        if (entry != null) {
            // May be -1 when the entry carries no CRC.
            return entry.getCrc();
        }
        //some purview natives may need a .html suffix appended to match entry
        String purviewPatchedFileName = containerPath + ".html";
        final ZipEntry zipEntry = zipFile.getEntry(purviewPatchedFileName);
        if (zipEntry != null ) {
            LOGGER.debug("Detected native " + containerPath + " with .html suffix");
            return zipEntry.getCrc();
        } else {
            LOGGER.warn("ZipFile does not contain entry: " + containerPath);
            return null;
        }
    }

    @Override
    public boolean hasItem(CdsItem cdsItem)
    {
        String fileName = cdsItem.getNativeExportPath();
        if (fileName == null) {
            return false;
        }
        List<String> pathSplit = CdsUtils.getPathSplit(fileName);
        //An item from Purview will have a custom prefix that differentiates it from
        //the original item, so a matching lookup with the zip entry requires stripping the item's prefix
        String containerPath = String.join("/", pathSplit.subList(1, pathSplit.size()));
        // Checks the exact name and then the .html retry, matching getInputStream, getSize and getCrc.
        return zipFile.getEntry(containerPath) != null
                || zipFile.getEntry(containerPath + ".html") != null;
    }

    @Override
    public void close() throws IOException {
        if (zipFile != null) {
            // Any stream already returned by getInputStream is invalid after this.
            zipFile.close();
        }
    }

    
}

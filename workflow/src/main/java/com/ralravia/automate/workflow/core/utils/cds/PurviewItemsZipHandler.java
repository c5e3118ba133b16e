package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps lower-cased export file names found under one directory tree to their opened export, and
 * routes item lookups by the first segment of the item's export path.
 */
public class PurviewItemsZipHandler {
    private final static LoggerWrapper LOGGER    = LogManagerUtils.getLogger(PurviewItemsZipHandler.class);
    private Map<String, PurviewExportFile> purviewExports;
    private Path exportPath;

    public PurviewItemsZipHandler(Path exportPath) {
        this.exportPath = exportPath;
        this.purviewExports = new HashMap<String, PurviewExportFile>();
    }

    /**
     * Errors on single files are logged and skipped, and a walk failure is logged too, so the scan
     * never throws and may leave the map partly filled.
     */
    public void scanForPurviewExports(String itemsRegex, String pstRegex ) {

        try {
            // The stream from Files.walk is not closed here, and subdirectories are scanned too.
            Files.walk(exportPath)
                .filter(candidate -> Files.isRegularFile(candidate))
                .forEach(file ->  {
                    String fileName = file.getFileName().toString();
                    PurviewExportFile exportFile = null;
                    if (fileName.matches(itemsRegex) && fileName.toLowerCase().endsWith(".zip")) {
                        try {
                            exportFile = new PurviewExportZip(file);
                            LOGGER.info("Found new ZIP export: " + fileName);
                        } catch (IOException e) {
                            LOGGER.error("Cannot handle Purview export ZIP", e);
                        } 
                    }
                    // Not an else: a name matching both regexes replaces the zip export with a PST
                    // export. If the PST open fails, exportFile keeps the zip export.
                    if (fileName.matches(pstRegex) && fileName.toLowerCase().endsWith(".zip")) {
                        try {
                            exportFile = new PurviewExportPst(file);
                            LOGGER.info("Found new PST export: " + fileName);
                        } catch (IOException e) {
                            LOGGER.error("Cannot handle Purview export PST", e);
                        }
                    }
                    //Add to list of exports if applicable
                    if (exportFile != null) {
                        // Keys are lower-cased to match the lower-cased first path segment in the
                        // lookups. A later file with the same name in another folder replaces the
                        // earlier one.
                        purviewExports.put(fileName.toLowerCase(), exportFile);
                    }
            });
        } catch (IOException e1) {
            LOGGER.error("Error scanning for Purview exports", e1);
        }
    }

    /**
     * HashMap order is unspecified, so when several PST exports hold the item, which key is
     * returned is not fixed.
     */
    private String checkPstContainers(CdsItem cdsItem)
    {
        for (String containerKey : purviewExports.keySet()) {
            //return the first PST container key whose export holds this item
            if (containerKey.toLowerCase().startsWith("pst")) {
                if ((purviewExports.get(containerKey)).hasItem(cdsItem)) {
                    return containerKey;
                }
            }
        }
        return null;
    }

    public InputStream getItemInputStream(CdsItem cdsItem) throws IOException
    {
        // Assumes a non-null native export path with at least one segment; otherwise this throws
        // before any lookup.
        List<String> pathSplit = CdsUtils.getPathSplit(cdsItem.getNativeExportPath());
        //the first element of the export path is used as the export container key
        String exportContainerKey = pathSplit.get(0).toLowerCase();
        if (purviewExports.containsKey(exportContainerKey)) {
            return purviewExports.get(exportContainerKey).getInputStream(cdsItem);
        } else {
            //if the corresponding key in the exports is not present, check all pst content for a match
            String pstContainerKey = checkPstContainers(cdsItem);
            if (pstContainerKey != null) {
                return purviewExports.get(pstContainerKey).getInputStream(cdsItem);    
            }
        }
        // Null when neither the named container nor any PST export holds the item.
        return null;
    }

    public Long getCrc(CdsItem cdsItem) throws IOException
    {
        List<String> pathSplit = CdsUtils.getPathSplit(cdsItem.getNativeExportPath());
        //the first element of the export path is used as the export container key
        String exportContainerKey = pathSplit.get(0).toLowerCase();
        if (purviewExports.containsKey(exportContainerKey)) {
            return purviewExports.get(exportContainerKey).getCrc(cdsItem);
        } else {
            //if the corresponding key in the exports is not present, check all pst content for a match
            String pstContainerKey = checkPstContainers(cdsItem);
            if (pstContainerKey != null) {
                return purviewExports.get(pstContainerKey).getCrc(cdsItem);    
            }
        }
        return null;
    }

    public Long getSize(CdsItem cdsItem) throws IOException
    {
        List<String> pathSplit = CdsUtils.getPathSplit(cdsItem.getNativeExportPath());
        //the first element of the export path is used as the export container key
        String exportContainerKey = pathSplit.get(0).toLowerCase();
        if (purviewExports.containsKey(exportContainerKey)) {
            return purviewExports.get(exportContainerKey).getSize(cdsItem);
        } else {
            //if the corresponding key in the exports is not present, check all pst content for a match
            String pstContainerKey = checkPstContainers(cdsItem);
            if (pstContainerKey != null) {
                return purviewExports.get(pstContainerKey).getSize(cdsItem);    
            }
        }
        return null;
    }

    public Map<String, PurviewExportFile> getPurviewExports()
    {
        return purviewExports;
    }

    public Path getExportPath()
    {
        return exportPath;
    }

    public void setPurviewExports(Map<String, PurviewExportFile> purviewExports)
    {
        this.purviewExports = purviewExports;
    }

    public void setExportPath(Path exportPath)
    {
        this.exportPath = exportPath;
    }
}

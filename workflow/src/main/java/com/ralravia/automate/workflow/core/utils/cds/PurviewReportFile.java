/*
 * Wraps a Purview report ZIP: it locates the loadfile entry by regex, reads that CSV's header row,
 * custodians and record count, and reports a timestamp for the loadfile. Native items are not read
 * from this ZIP; those lookups go to a PurviewItemsZipHandler that scans the report's parent
 * directory. findAndSetLoadfileName must run before getLoadfileInputStream,
 * populateHeadersAndCustodians or getFileTime, since they all use loadfileName. scanForItemExports
 * must run before getInputStream, getCrc or getSize; until then the handler's map is empty and
 * lookups yield null.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import au.com.bytecode.opencsv.CSVReader;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//Represents a Purview ZIP container of a loadfile, with access to the natives
//in the item exports found next to it
public class PurviewReportFile implements Closeable {
    private final static LoggerWrapper LOGGER    = LogManagerUtils.getLogger(PurviewReportFile.class);
    private Path path;
    /**
     * The constructor leaves name null; only setName assigns it.
     */
    private String name;
    private String loadfileName;
    private List<String> headers;
    private Set<String> custodians;
    /**
     * Incremented once per data row by populateHeadersAndCustodians and not reset there, so each
     * call adds to the running total.
     */
    private long recordCount;
    private ZipFile zipFile;
    private PurviewItemsZipHandler itemsHandler;
    
    // Note that a PReport is a ZIP container, and this class will return InputStreams to its internal files, if any
    public PurviewReportFile(Path path) throws IOException 
    {
        this.path = path;
        this.custodians = new HashSet<String>();
        this.recordCount = 0;
        this.zipFile = new ZipFile(path.toFile());
        // Item exports are expected as files in the same directory tree as the report ZIP, since
        // the handler walks from the parent path.
        this.itemsHandler = new PurviewItemsZipHandler(path.getParent());
    }

    public void scanForItemExports(String itemRegex, String pstRegex) 
    {
        // Fills the handler's export map; the three item lookups below find nothing until this has
        // run.
        itemsHandler.scanForPurviewExports(itemRegex, pstRegex);
    }

    public InputStream getInputStream(CdsItem cdsItem) throws IOException
    {
        return itemsHandler.getItemInputStream(cdsItem);
    }

    public Long getCrc(CdsItem cdsItem) throws IOException
    {
        return itemsHandler.getCrc(cdsItem);
    }

    public Long getSize(CdsItem cdsItem) throws IOException
    {
        return itemsHandler.getSize(cdsItem);
    }

    public InputStream getLoadfileInputStream() throws IOException
    {
        // Returns null, with a warning logged, when the loadfile entry is absent under its name
        // and under the name plus ".html".
        return getInternalInputStream(loadfileName);
    }

    public InputStream getInternalInputStream(String fileName) throws IOException
    {
        final ZipEntry entry = zipFile.getEntry(fileName);
        //attempt to find entry as is
        if (entry != null) {
            return zipFile.getInputStream(entry);
        }
        //some purview natives may need a .html suffix appended to match entry
        String purviewPatchedFileName = fileName + ".html";
        final ZipEntry zipEntry = zipFile.getEntry(purviewPatchedFileName);
        if (zipEntry != null ) {
            LOGGER.debug("Detected native " + fileName + " with .html suffix");
            return zipFile.getInputStream(zipEntry);
        } else {
            LOGGER.warn("ZipFile does not contain entry: " + fileName);
            return null;
        }
        
       
    }

    public void findAndSetLoadfileName(String purviewReportItemsRegex)
    {
        final Enumeration<? extends ZipEntry> entries = zipFile.entries();
        //iterate through all zip entries to find the one that matches the regex
        while(entries.hasMoreElements()){
            // The first non-directory entry whose full name matches wins, in the ZIP's entry
            // order, so later matches are ignored.
            final ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            LOGGER.debug("Detected zip entry " + entry.getName());
            // String.matches needs the regex to cover the whole entry name, folders included, so
            // "reports/items.csv" is not matched by "items\.csv".
            if (entry.getName().matches(purviewReportItemsRegex)) {
                setLoadfileName(entry.getName());
                break;
            }
        }
        // On failure loadfileName stays null, and the loadfile-based methods cannot find their
        // entry.
        if (getLoadfileName() == null) {
            LOGGER.error("Failed to set loadfile name with regex: " + purviewReportItemsRegex);
        }
    }

    public void populateHeadersAndCustodians(String custodianColumnName) throws IOException
    {
        // We use try-with-resources here to ensure we get the resource 
        // closed no matter what, such as in case of an exception
        try(CSVReader csvReader = CdsUtils.buildCsvReader(getLoadfileInputStream())){
            //read the first row, which are the column headers
            headers = Arrays.asList(csvReader.readNext());
            custodians = new HashSet<String>();
            // When the custodian column is absent the index is -1, no data rows are read,
            // custodians stays empty and recordCount is left unchanged.
            int custodianColumnIndex = headers.indexOf(custodianColumnName);
            if (custodianColumnIndex >= 0) {
                String[] row;
                while( (row = csvReader.readNext()) != null ) {
                    //maintain count of records as we go along, as well.
                    recordCount++;
                    String custodian = row[custodianColumnIndex];
                    if (custodian != null) {
                        custodians.add(custodian);
                    }
                }
            }
        }
    }

    protected FileTime getEarliestFileTime(FileTime creationTime, FileTime lastModifiedTime)
    {
        //return the earliest time
        if (lastModifiedTime != null && (creationTime == null || creationTime.compareTo(lastModifiedTime) >= 0)) {
            return lastModifiedTime;
        } else {
            return creationTime;
        }
    }

    public FileTime getFileTime() 
    {
        //look up the loadfile entry and use the earliest of its timestamps
        ZipEntry cdsLoadfile = zipFile.getEntry(getLoadfileName());
        // A null return means the loadfile entry was not found in this ZIP.
        if (cdsLoadfile != null) {
            FileTime creationTime = cdsLoadfile.getCreationTime();
            FileTime lastModifiedTime = cdsLoadfile.getLastModifiedTime();
            return getEarliestFileTime(creationTime, lastModifiedTime);
        } else {
            return null;
        }
    }

    @Override
    public void close() throws IOException
    {
        // Only the report ZIP is closed here; the export files held by itemsHandler are not closed
        // by this method.
        if (zipFile != null) {
            zipFile.close();
        }
    }

    public Path getPath()
    {
        return path;
    }

    public String getName()
    {
        return name;
    }

    public String getLoadfileName()
    {
        return loadfileName;
    }

    public List<String> getHeaders()
    {
        return headers;
    }

    public Set<String> getCustodians()
    {
        return custodians;
    }

    public long getRecordCount()
    {
        return recordCount;
    }

    public ZipFile getZipFile()
    {
        return zipFile;
    }

    public PurviewItemsZipHandler getItemsHandler()
    {
        return itemsHandler;
    }

    public void setPath(Path path)
    {
        this.path = path;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLoadfileName(String loadfileName)
    {
        this.loadfileName = loadfileName;
    }

    public void setHeaders(List<String> headers)
    {
        this.headers = headers;
    }

    public void setCustodians(Set<String> custodians)
    {
        this.custodians = custodians;
    }

    public void setRecordCount(long recordCount)
    {
        this.recordCount = recordCount;
    }

    public void setZipFile(ZipFile zipFile)
    {
        this.zipFile = zipFile;
    }

    public void setItemsHandler(PurviewItemsZipHandler itemsHandler)
    {
        this.itemsHandler = itemsHandler;
    }
}

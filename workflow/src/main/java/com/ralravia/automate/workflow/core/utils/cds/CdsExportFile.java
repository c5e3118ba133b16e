/*
 * Base type for one CDS export container, whether a folder or a zip, that finds a CSV loadfile
 * inside it and reads its header row, custodian values and record count. Subclasses supply access
 * by name to files in the container (stream, size, CRC), the loadfile search and the loadfile
 * timestamp, while this class holds the shared state they set. findAndSetLoadfile must run first,
 * since loadfileName starts null and both getLoadfileInputStream and populateHeadersAndCustodians
 * read through it. close does nothing here and is overridden by containers that hold an open
 * resource.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CdsExportFile implements Closeable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CdsExportFile.class);

    private Path path;
    private String name;
    private String loadfileName;
    private List<String> headers;
    private Set<String> custodians;
    private long recordCount;

    public CdsExportFile() {
    }

    /**
     * Returns a stream over the named file inside the container; the subclasses shown return null
     * rather than throwing when the file is absent.
     */
    public abstract InputStream getInputStream(String fileName) throws IOException;

    public abstract Long getSize(String fileName) throws IOException;

    public abstract Long getCrc(String fileName) throws IOException;

    /**
     * Implementations pick the first entry whose name fully matches the regex, as String.matches
     * requires, and store it with setLoadfileName; on no match the name stays null.
     */
    public abstract void findAndSetLoadfile(String loadfileRegex) throws IOException;

    public abstract FileTime getFileTime() throws IOException;

    public InputStream getLoadfileInputStream() throws IOException {
        return getInputStream(loadfileName);
    }

    /**
     * Reads the loadfile once: the first CSV row becomes the header list, and every later row adds
     * its value in the custodian column to a set, so repeated custodians collapse to one entry.
     */
    public void populateHeadersAndCustodians(String custodianColumnName) throws IOException {
        try (CSVReader csvReader = CdsUtils.buildCsvReader(getLoadfileInputStream())) {
            this.headers = Arrays.asList(csvReader.readNext());
            this.custodians = new HashSet<>();
            // indexOf returns -1 when the column name is absent, so the data rows are then never
            // read: custodians stays an empty set and recordCount is not increased.
            int custodianColumnIndex = headers.indexOf(custodianColumnName);
            if (custodianColumnIndex >= 0) {
                String[] row;
                while ((row = csvReader.readNext()) != null) {
                    // recordCount is incremented and not reset here, so it counts data rows only
                    // after the header; three data rows give 3.
                    recordCount++;
                    String custodian = row[custodianColumnIndex];
                    if (custodian != null) {
                        this.custodians.add(custodian);
                    }
                }
            }
        }
    }

    /**
     * Picks the earlier of two timestamps while tolerating nulls. With creation 10:00 and modified
     * 09:00 it returns 09:00; with creation 08:00 and modified 09:00 it returns 08:00; equal times
     * return lastModifiedTime; with one value null it returns the other, and with both null it
     * returns null.
     */
    protected FileTime getEarliestFileTime(FileTime creationTime, FileTime lastModifiedTime) {
        if (lastModifiedTime != null) {
            if (creationTime == null || creationTime.compareTo(lastModifiedTime) >= 0) {
                return lastModifiedTime;
            }
        }
        return creationTime;
    }

    @Override
    public void close() throws IOException {
        // no op
    }

    public Path getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public String getLoadfileName() {
        return this.loadfileName;
    }

    public List<String> getHeaders() {
        return this.headers;
    }

    public Set<String> getCustodians() {
        return this.custodians;
    }

    public long getRecordCount() {
        return this.recordCount;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoadfileName(String loadfileName) {
        this.loadfileName = loadfileName;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public void setCustodians(Set<String> custodians) {
        this.custodians = custodians;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }
}

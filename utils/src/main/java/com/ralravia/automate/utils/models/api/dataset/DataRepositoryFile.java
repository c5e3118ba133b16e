/*
 * Describes one entry in a repository file listing: either a single file or directory read from
 * disk through the Path constructor, or an aggregate built with the no-argument constructor whose
 * totals grow with each addFile call. generateName sets a localized name from the file count, so
 * it belongs after the last addFile.
 */
package com.ralravia.automate.utils.models.api.dataset;

import com.ralravia.automate.utils.general.InternationalizationUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class DataRepositoryFile  {

    /**
     * One shared lookup for localized text, used only by generateName.
     */
    private static final transient InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    
    private String path;
    private String name;
    private long lastModified;
    private Long size;
    private int fileCount;
    private boolean directory;
    private boolean aggregate;

    public DataRepositoryFile() {
        
    }
    
    public DataRepositoryFile(Path path) throws IOException {
        
        // Throws IOException when the attributes cannot be read, so no instance is produced.
        BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
        
        this.path = path.toAbsolutePath().toString();
        // The path needs a file name element; a root path has none.
        this.name = path.getFileName().toString();
        this.lastModified = attr.lastModifiedTime().toMillis();
        this.directory = attr.isDirectory();
        // Directories keep a null size and a file count of zero.
        if (!this.directory) {
            this.size = attr.size();
        }
        
    }
    
    /**
     * Keeps the newest modification time and sums sizes. Starting empty, adding a 10-byte file
     * modified at 100 and a 5-byte file modified at 50 gives size 15, lastModified 100 and
     * fileCount 2.
     */
    public void addFile(BasicFileAttributes attr) {
        if (attr.lastModifiedTime().toMillis() > this.lastModified) {
            this.lastModified = attr.lastModifiedTime().toMillis();
        }
        
        if (this.size == null) {
            this.size = attr.size();
        } else {
            this.size += attr.size();
        }
        
        this.fileCount++;
    }
    
    public void generateName() {
        this.name = iu.getNumeralString("DataRepositoryResource.AggregateFileName", this.fileCount);
    }
    
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    public Long getSize() {
        return size;
    }
    
    public void setSize(Long size) {
        this.size = size;
    }

    public int getFileCount() {
        return fileCount;
    }
    
    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }
    
    public boolean getDirectory() {
        return directory;
    }
    
    public void setDirectory(boolean directory) {
        this.directory = directory;
    }
    
    public boolean getAggregate() {
        return aggregate;
    }
    
    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }
    
}

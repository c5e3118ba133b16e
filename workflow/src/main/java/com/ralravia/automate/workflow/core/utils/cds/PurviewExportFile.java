package com.ralravia.automate.workflow.core.utils.cds;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * One export of Purview items (a folder, a zip or a zip of PSTs) from which the natives of CDS
 * items are read.
 */
public abstract class PurviewExportFile implements Closeable {
    private Path path;
    private String name;

    public PurviewExportFile() {
    }

    /**
     * The subclasses return null rather than throwing when the item is not in this export.
     */
    public abstract InputStream getInputStream(CdsItem cdsItem) throws IOException;

    public abstract Long getSize(CdsItem cdsItem) throws IOException;

    public abstract Long getCrc(CdsItem cdsItem) throws IOException;

    public abstract boolean hasItem(CdsItem cdsItem);

    /**
     * This does nothing, so a subclass holding an open zip must override it.
     */
    @Override
    public void close() throws IOException {
        // no op
    }

    public Path getPath() {
        return this.path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }
}

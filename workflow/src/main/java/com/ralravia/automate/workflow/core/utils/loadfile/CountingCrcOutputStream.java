/*
 * Tracks how many bytes pass through and their CRC-32, and may forward every byte to a wrapped
 * stream. With the no-argument constructor the bytes are only counted and checksummed, then
 * dropped.
 */
package com.ralravia.automate.workflow.core.utils.loadfile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

public class CountingCrcOutputStream extends OutputStream {

    private long size = 0;
    private final CRC32 crc = new CRC32();
    private final OutputStream buffer;

    public CountingCrcOutputStream() {
        this.buffer = null;
    }

    public CountingCrcOutputStream(OutputStream buffer) {
        this.buffer = buffer;
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low eight bits of b are counted and checksummed, as CRC32.update(int) uses just
        // those.
        size++;
        crc.update(b);
        if(buffer != null) buffer.write(b);
    }

    @Override
    public void write(@NotNull byte[] b) throws IOException {
        size += b.length;
        crc.update(b, 0, b.length);
        if(buffer != null) buffer.write(b, 0, b.length);
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        size += len;
        crc.update(b, off, len);
        if(buffer != null) buffer.write(b, off, len);
    }

    /**
     * Holds the CRC-32 over all bytes written so far, in order, and reading it does not reset the
     * checksum.
     */
    public long getCrc() {
        return crc.getValue();
    }

    public long getSize() {
        return size;
    }
}

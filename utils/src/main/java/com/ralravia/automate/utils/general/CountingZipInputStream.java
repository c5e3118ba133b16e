package com.ralravia.automate.utils.general;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.input.CountingInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts what is read and throws IllegalStateException when the entry count, total uncompressed
 * size, or per-entry compression ratio passes a limit. A threshold of 0 or less turns that check
 * off.
 */
public class CountingZipInputStream extends ZipInputStream {
    private static final int DEFAULT_COMPRESSION_RATIO_THRESHOLD = 1032;
    private static final int DEFAULT_TOTAL_ENTRIES_THRESHOLD = 1024 * 1024;
    /**
     * 1 TiB of uncompressed data.
     */
    private static final long DEFAULT_TOTAL_SIZE_THRESHOLD = 1024L * 1024 * 1024 * 1024;

    private int entriesThreshold;
    private long sizeThreshold;
    private double compressionRatioThreshold;
    private int totalEntriesRead;
    private long totalSizeRead;
    private long totalEntrySizeRead;

    private ZipEntry currentEntry;

    /**
     * Creates a counting and limiting ZipInputStream that reads from the specified
     * InputStream
     *
     * @param in the actual input stream
     */
    public CountingZipInputStream(@NotNull final InputStream in) {
        this(in, StandardCharsets.UTF_8);
    }

    /**
     * Creates a counting zip stream that restricts processing to 1 TB and 1,048,576 entries.
     *
     * @param in      the actual input stream
     * @param charset The character set used to decode entry file names
     */
    public CountingZipInputStream(@NotNull final InputStream in, @NotNull final Charset charset) {
        this(in, charset, DEFAULT_TOTAL_ENTRIES_THRESHOLD, DEFAULT_TOTAL_SIZE_THRESHOLD);
    }

    /**
     * Creates a counting zip stream that restricts processing of a zip file to the specified limits
     *
     * @param in               the actual input stream
     * @param entriesThreshold total number of entries to process within the zip file
     * @param sizeThreshold    total size of all entries in the zip file to process
     */
    public CountingZipInputStream(@NotNull final InputStream in,
                                  final int entriesThreshold, final long sizeThreshold) {
        this(in, StandardCharsets.UTF_8, entriesThreshold, sizeThreshold);
    }

    /**
     * Creates a counting zip stream that restricts processing of a zip file to the specified limits
     *
     * @param in               the actual input stream
     * @param charset          The character set used to decode entry file names
     * @param entriesThreshold total number of entries to process within the zip file
     * @param sizeThreshold    total size of all entries in the zip file to process
     */
    public CountingZipInputStream(@NotNull final InputStream in, @NotNull final Charset charset,
                                  final int entriesThreshold, final long sizeThreshold) {
        super(new CountingInputStream(in), charset);
        this.entriesThreshold = entriesThreshold;
        this.sizeThreshold = sizeThreshold;
        this.compressionRatioThreshold = DEFAULT_COMPRESSION_RATIO_THRESHOLD;
    }

    @Nullable
    public ZipEntry getNextEntry() throws IOException {
        if (entriesThreshold > 0) {
            // The post-increment compares the old count, so one call beyond the threshold still
            // succeeds before the exception is thrown.
            if (totalEntriesRead++ > entriesThreshold) {
                throw new IllegalStateException(
                        "Zip surpassed total entries threshold of " + entriesThreshold);
            }

        }
        currentEntry = super.getNextEntry();
        // The per-entry count resets here, so the compression ratio is measured for each entry
        // separately.
        totalEntrySizeRead = 0;
        return currentEntry;
    }

    public int read(@NotNull final byte[] b, final int off, final int len) throws IOException {
        final int count = super.read(b, off, len);
        // At end of entry the count is -1, which lowers both totals by one.
        totalSizeRead += count;
        totalEntrySizeRead += count;
        if (sizeThreshold > 0 && (totalSizeRead > sizeThreshold)) {
            throw new IllegalStateException("Zip surpassed total size threshold of " + sizeThreshold);
        }
        if (compressionRatioThreshold > 0) {
            // Example: 2064 bytes read from an entry whose compressed size is 2 gives 1032, which
            // is exactly the default limit and still passes. An unknown compressed size (-1) is
            // replaced by the compressed bytes consumed so far for that entry.
            long compressedSize = currentEntry.getCompressedSize();
            if (compressedSize < 0) {
                compressedSize = inf.getBytesRead();
            }
            double compressionRatio = (double)totalEntrySizeRead/compressedSize;
            if (compressionRatio > compressionRatioThreshold) {
                throw new IllegalStateException("Zip entry surpassed compression threshold of " + compressionRatioThreshold);
            }
        }
        return count;
    }

    /**
     * Skipped bytes count toward the totals but are not checked against the limits here.
     */
    public long skip(final long n) throws IOException {
        final long skip = super.skip(n);
        totalSizeRead += skip;
        totalEntrySizeRead += skip;
        return skip;
    }

    public void setEntriesThreshold(int entriesThreshold) {
        this.entriesThreshold = entriesThreshold;
    }

    public void setSizeThreshold(long sizeThreshold) {
        this.sizeThreshold = sizeThreshold;
    }

    public void setCompressionRatioThreshold(double compressionRatioThreshold) {
        this.compressionRatioThreshold = compressionRatioThreshold;
    }

    /**
     * These setters let callers reset or restore the counters, for example when reusing limits
     * across streams.
     */
    public void setTotalEntriesRead(int totalEntriesRead) {
        this.totalEntriesRead = totalEntriesRead;
    }

    public void setTotalSizeRead(long totalSizeRead) {
        this.totalSizeRead = totalSizeRead;
    }

    public void setTotalEntrySizeRead(long totalEntrySizeRead) {
        this.totalEntrySizeRead = totalEntrySizeRead;
    }

    public void setCurrentEntry(ZipEntry currentEntry) {
        this.currentEntry = currentEntry;
    }

    public int getEntriesThreshold() {
        return entriesThreshold;
    }

    public long getSizeThreshold() {
        return sizeThreshold;
    }

    public double getCompressionRatioThreshold() {
        return compressionRatioThreshold;
    }

    public int getTotalEntriesRead() {
        return totalEntriesRead;
    }

    public long getTotalSizeRead() {
        return totalSizeRead;
    }

    public long getTotalEntrySizeRead() {
        return totalEntrySizeRead;
    }

    public ZipEntry getCurrentEntry() {
        return currentEntry;
    }
}

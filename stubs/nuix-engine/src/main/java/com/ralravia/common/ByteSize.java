// Stand-in for the document engine API (a host program not available here).
package com.ralravia.common;

/**
 * A size in bytes, as the engine reports sizes in item metadata.
 */
public class ByteSize {
    private final long value;

    public ByteSize(long value) {
        this.value = value;
    }

    /**
     * @return the size in bytes
     */
    public long getValue() {
        return value;
    }
}

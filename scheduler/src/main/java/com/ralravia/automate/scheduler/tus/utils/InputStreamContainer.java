package com.ralravia.automate.scheduler.tus.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The body of a PATCH request, counting the bytes read from it so that progress can be observed
 * from another thread while the bytes are being stored.
 */
public class InputStreamContainer {

    /**
     * An AtomicLong lets another thread read progress without locking while the storing thread is
     * still counting.
     */
    private final AtomicLong bytesRead = new AtomicLong();
    private final InputStream contentInputStream;

    public InputStreamContainer(InputStream inputStream) {
        this.contentInputStream = new FilterInputStream(inputStream) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                // At end of stream read() returns -1, which must not be counted.
                if (b >= 0) {
                    bytesRead.incrementAndGet();
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                int n = super.read(buffer, off, len);
                // A result of -1 at end of stream, or 0, adds nothing. Adding -1 would lower the
                // count.
                if (n > 0) {
                    bytesRead.addAndGet(n);
                }
                return n;
            }

            @Override
            public long skip(long n) throws IOException {
                long skipped = super.skip(n);
                // Skipped bytes count as read, so the total follows the position in the body
                // rather than the bytes copied.
                bytesRead.addAndGet(skipped);
                return skipped;
            }
        };
    }

    public InputStream getContentInputStream() {
        return contentInputStream;
    }

    public long getBytesRead() {
        return bytesRead.get();
    }
}

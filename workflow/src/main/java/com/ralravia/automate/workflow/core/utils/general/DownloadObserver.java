/*
 * Tracks the progress of a download read through a BoundedInputStream and is meant to be polled by
 * calling run repeatedly. Each poll adds the bytes read since the previous poll to the shared
 * sizeWritten counter. It interrupts the thread that built the observer when a stop is requested,
 * or when no bytes arrive for longer than throwAfterNSecondsFrozen seconds. finish performs a
 * final poll without the frozen check and marks the observer done.
 */
package com.ralravia.automate.workflow.core.utils.general;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.input.BoundedInputStream;

public class DownloadObserver {
    private final AtomicLong sizeWritten;
    private final AtomicBoolean stopRequested;
    private final BoundedInputStream downloadInputStream;
    /**
     * Captured at construction, so the observer must be created on the writing thread, which is
     * the one interrupted.
     */
    private final Thread writeThread = Thread.currentThread();
    private long count;
    private boolean done;
    private final long throwAfterNSecondsFrozen;
    private long lastReadUpdateMillis;
    private String error;

    public DownloadObserver(BoundedInputStream cin, AtomicLong sizeWritten, AtomicBoolean stopRequested, long throwAfterNSecondsFrozen) {
        this.downloadInputStream = cin;
        this.sizeWritten = sizeWritten;
        this.stopRequested = stopRequested;
        this.throwAfterNSecondsFrozen = throwAfterNSecondsFrozen;
    }

    public long run() {
        return run(true);
    }

    /**
     * Returns the bytes read since the previous call.
     */
    public long run(boolean interruptWriteThreadIfFrozen) {
        //check if stop requested.
        if (stopRequested.get()) {
            this.writeThread.interrupt();
            return 0;
        }

        //calculate bytes written since last observation
        long prevCount = this.count;
        this.count = this.downloadInputStream.getCount();
        long read = this.count - prevCount;

        //update sizeWritten value
        sizeWritten.getAndUpdate(prev -> prev + read);

        //check if write failed because of frozen download
        final long currentMillis = System.currentTimeMillis();
        // A lastReadUpdateMillis of zero means there has been no poll yet, so a first poll with no
        // bytes starts the clock instead of counting as frozen.
        if (read == 0 && this.lastReadUpdateMillis != 0) {
            // Integer division: with a limit of 30, 30999 ms of silence gives 30, which is not
            // greater than 30, so the interrupt comes at 31000 ms.
            if (interruptWriteThreadIfFrozen && (currentMillis - this.lastReadUpdateMillis) / 1000 > this.throwAfterNSecondsFrozen) {
                this.writeThread.interrupt();
                // This key is what getErrorKey returns after a frozen download.
                error = "DownloadObserver.Warning.DetectedFrozenFileProgress";
            }
        } else {
            this.lastReadUpdateMillis = currentMillis;
        }

        return read;
    }

    public void finish() {
        this.run(false);
        this.done = true;
    }

    public long getCount() {
        return this.count;
    }

    public boolean getDone() {
        return this.done;
    }

    public String getErrorKey() {
        return this.error;
    }
}

package com.ralravia.automate.scheduler.tus.upload.scheduler;

import com.ralravia.automate.scheduler.tus.exception.TusException;
import com.ralravia.automate.scheduler.tus.exception.UploadAlreadyLockedException;
import com.ralravia.automate.scheduler.tus.upload.UploadLock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * One reentrant lock per upload id. The thread that acquired it must release it, because
 * ReentrantLock.unlock throws for any other thread.
 */
public class SchedulerLock implements UploadLock {

    private final Lock lock;
    private final String uploadUri;
    private final long createdMillis;

    public SchedulerLock(String uploadUri) {
        lock = new ReentrantLock();
        this.uploadUri = uploadUri;
        createdMillis = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    /**
     * Tries to obtain a lock on the uploadURI of the current lock. It gives up
     * after 5 seconds if the lock is not otherwise not obtained.
     *
     * @throws TusException in case it was not possible to obtain the lock.
     */
    public void tryToObtainLock() throws TusException {

        try {
            // Waits at most 5 seconds, then reports the upload as already locked instead of
            // blocking the request.
            if (!lock.tryLock(5, TimeUnit.SECONDS)) {
                throw new UploadAlreadyLockedException("The upload " + getUploadUri() + " is already locked");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is not restored here; the failure is reported as a 423 (Locked)
            // error.
            throw new TusException(423, "Interrupted while waiting for lock: " + uploadUri, e);
        }
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    /**
     * Tries to obtain the lock on the lock. If a lock is obtained, then the lock was not
     * held by any other process, thus this method considers the resource not locked and
     * it returns false. This method instantaneously gives up if no lock is obtained
     * without waiting to avoid deadlocks.
     */
    public boolean isLocked() {
        // From the owning thread this reports false, because a reentrant lock can be acquired
        // again by its holder.
        if (lock.tryLock()) {
            lock.unlock();
            return false;
        }
        return true;
    }

    /**
     * @return the upload URI associated with this lock
     */
    @Override
    public String getUploadUri() {
        return uploadUri;
    }

    /**
     * Releases the lock held.
     */
    @Override
    public void release() {
        lock.unlock();
    }

    @Override
    public void close() {
        release();
    }
}

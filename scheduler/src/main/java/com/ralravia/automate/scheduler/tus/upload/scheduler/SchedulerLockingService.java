package com.ralravia.automate.scheduler.tus.upload.scheduler;

import com.ralravia.automate.scheduler.tus.exception.TusException;
import com.ralravia.automate.scheduler.tus.upload.UploadId;
import com.ralravia.automate.scheduler.tus.upload.UploadIdFactory;
import com.ralravia.automate.scheduler.tus.upload.UploadLock;
import com.ralravia.automate.scheduler.tus.upload.UploadLockingService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Locks live only in this process's memory, so they do not coordinate separate instances.
 */
public class SchedulerLockingService implements UploadLockingService {
    private final Map<String, SchedulerLock> idLocks;
    private UploadIdFactory idFactory;

    public SchedulerLockingService() {
        idLocks = new ConcurrentHashMap<>();
    }

    public void terminateLock(UploadId id) {
        if (id != null) {
            idLocks.remove(id.toString());
        }
    }

    @Override
    public UploadLock lockUploadByUri(String requestURI) throws TusException, IOException {
        UploadId id = idFactory.readUploadId(requestURI);

        if (id != null) {
            // computeIfAbsent makes concurrent callers share one lock object. The URI is recorded
            // only by whichever call creates the entry.
            return obtainLock(id, requestURI);
        }

        return null;
    }

    @Override
    public UploadLock lockUploadById(UploadId id) throws TusException, IOException {
        if (id != null) {
            // Locks created by id have a null upload URI.
            return obtainLock(id, null);
        }

        return null;
    }

    /**
     * The wait for the lock happens outside the monitor, so one busy upload does not hold up the
     * others. A lock that cleanupStaleLocks removed before it was obtained is released and looked
     * up again.
     */
    private SchedulerLock obtainLock(UploadId id, String uploadUri) throws TusException {
        for (; ; ) {
            SchedulerLock lock = idLocks.computeIfAbsent(id.toString(), key -> new SchedulerLock(uploadUri));
            lock.tryToObtainLock();
            synchronized (idLocks) {
                if (idLocks.get(id.toString()) == lock) {
                    return lock;
                }
            }
            lock.release();
        }
    }

    @Override
    public void cleanupStaleLocks() throws IOException {
        // remove obsolete locks
        synchronized (idLocks) {
            idLocks.values().removeIf(lock -> {
                // check if lock can be obtained
                if (!lock.isLocked()) {
                    // check if more than 10 seconds have passed since the lock was created
                    return DateTime.now(DateTimeZone.UTC).getMillis() - lock.getCreatedMillis() > 10000;
                }
                return false;
            });
        }
    }

    @Override
    public boolean isLocked(UploadId id) {
        // Throws NullPointerException for a null id, unlike the lock methods, which accept null.
        SchedulerLock lock = idLocks.get(id.toString());
        if (lock != null) {
            return lock.isLocked();
        }
        return false;
    }

    @Override
    public void setIdFactory(UploadIdFactory idFactory) {
        this.idFactory = idFactory;
    }
}

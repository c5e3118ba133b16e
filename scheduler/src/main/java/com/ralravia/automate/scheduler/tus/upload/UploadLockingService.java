package com.ralravia.automate.scheduler.tus.upload;

import com.ralravia.automate.scheduler.tus.exception.TusException;

import java.io.IOException;

public interface UploadLockingService {

    /**
     * Returns null when no upload id can be read from the URI; otherwise the returned lock is held
     * and must be released by the caller.
     */
    UploadLock lockUploadByUri(String requestURI) throws TusException, IOException;

    /**
     * Returns null for a null id; otherwise the returned lock is held and must be released by the
     * caller.
     */
    UploadLock lockUploadById(UploadId id) throws TusException, IOException;

    /**
     * Drops lock entries that are no longer needed so the lock table does not grow without bound.
     */
    void cleanupStaleLocks() throws IOException;

    /**
     * Checks whether the upload lock associated with the specified UUID
     * is locked or not. This is mainly used by upload storage service and concatenation
     * service implementations to verify whether an upload lock is consistent before/after
     * any time consuming operation like prepending/appending bytes to the file.
     *
     * @param id of the upload
     * @return whether the upload is locked
     */
    boolean isLocked(UploadId id);

    /**
     * Must be set before lockUploadByUri is called, since that method reads the upload id through
     * this factory.
     */
    void setIdFactory(UploadIdFactory idFactory);


}

package com.ralravia.automate.scheduler.tus.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * Another request holds the lock on the upload.
 */
public class UploadAlreadyLockedException extends TusException {
    public UploadAlreadyLockedException(String message) {
        // HttpServletResponse has no constant for 423 Locked, so the number is used.
        super(423, message);
    }
}

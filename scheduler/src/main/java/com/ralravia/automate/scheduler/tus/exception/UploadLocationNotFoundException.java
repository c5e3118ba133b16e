package com.ralravia.automate.scheduler.tus.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * The upload has no place on disk (any more): it has no upload location, or its bytes were removed.
 */
public class UploadLocationNotFoundException extends TusException {
    public UploadLocationNotFoundException(String message) {
        // Answered with 404, the same status as an upload that was not found.
        super(HttpServletResponse.SC_NOT_FOUND, message);
    }
}

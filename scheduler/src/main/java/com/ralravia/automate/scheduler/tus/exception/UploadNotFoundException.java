package com.ralravia.automate.scheduler.tus.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * The upload named by the request does not exist (or belongs to another owner).
 */
public class UploadNotFoundException extends TusException {
    /**
     * Passes 404 Not Found as the status code this exception carries.
     */
    public UploadNotFoundException(String message) {
        super(HttpServletResponse.SC_NOT_FOUND, message);
    }
}

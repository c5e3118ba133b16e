package com.ralravia.automate.scheduler.tus.exception;

import javax.servlet.http.HttpServletResponse;

/**
 * The bytes stored for an upload do not match its recorded offset.
 */
public class InvalidUploadOffsetException extends TusException {
    public InvalidUploadOffsetException(String message) {
        // Answered with 500: a server-side mismatch, not a client error.
        super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }
}

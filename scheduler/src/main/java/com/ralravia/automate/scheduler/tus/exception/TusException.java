package com.ralravia.automate.scheduler.tus.exception;

/**
 * A failure of a tus upload request, with the HTTP status the client is answered with.
 */
public class TusException extends Exception {
    private final int status;

    public TusException(int status, String message) {
        this(status, message, null);
    }

    /**
     * The status travels with the exception so process can answer with it. The cause may be null.
     */
    public TusException(int status, String message, Throwable e) {
        super(message, e);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

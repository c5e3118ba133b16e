/*
 * A GenAiException subtype with an optional wait before retrying. The timed constructors append it
 * to the message, e.g. "Timeout, Retryable in 500ms".
 */
package com.ralravia.automate.workflow.core.utils.genAi;

public class RetryableGenAiException extends GenAiException {
    /**
     * Null when the message-only constructor was used, so callers of getMsToWait must check for
     * null before unboxing.
     */
    Long msToWait;

    public RetryableGenAiException(String message, long msToWait, Throwable cause) {
        super(message + ", Retryable in " + msToWait + "ms", cause);
        this.msToWait = msToWait;
    }

    public RetryableGenAiException(String message, long msToWait) {
        super(message + ", Retryable in " + msToWait + "ms");
        this.msToWait = msToWait;
    }

    public RetryableGenAiException(String message) {
        super(message);
    }

    public Long getMsToWait() {
        return msToWait;
    }
}

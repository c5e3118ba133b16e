/*
 * A GenAiException subtype that adds no state; each constructor passes its arguments straight to
 * the matching GenAiException constructor, so callers can catch this type apart from other GenAI
 * errors.
 */
package com.ralravia.automate.workflow.core.utils.genAi;

public class InvalidModelGenAiException extends GenAiException {
    public InvalidModelGenAiException(String message, String errorCode, String errorType) {
        super(message, errorCode, errorType);
    }

    public InvalidModelGenAiException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidModelGenAiException(String message) {
        super(message);
    }

    public InvalidModelGenAiException(Throwable cause) {
        super(cause);
    }
}

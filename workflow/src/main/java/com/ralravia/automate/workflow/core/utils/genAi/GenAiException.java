package com.ralravia.automate.workflow.core.utils.genAi;

import java.io.IOException;

/**
 * A failure reported by a GenAI provider or raised while preparing a GenAI request.
 */
public class GenAiException extends IOException {
    /**
     * Set only by the three argument constructor; the others leave errorCode and errorType null.
     * As an IOException, it is caught by any IOException handler.
     */
    private String errorCode;
    private String errorType;

    public GenAiException(String message, String errorCode, String errorType) {
        super(message);
        this.errorCode = errorCode;
        this.errorType = errorType;
    }

    public GenAiException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenAiException(String message) {
        super(message);
    }

    public GenAiException(Throwable cause) {
        super(cause);
    }
}

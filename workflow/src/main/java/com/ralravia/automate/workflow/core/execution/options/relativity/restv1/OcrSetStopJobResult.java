package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for the answer to an OCR job stop request: whether it succeeded and the server's
 * message.
 */
public class OcrSetStopJobResult {
    /**
     * This is a primitive boolean, so a missing Success key reads as false, the same as a failed
     * stop.
     */
    @SerializedName("Success")
    private boolean success;
    @SerializedName("Message")
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}

package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for the answer to an imaging job stop request: whether it succeeded and, if not,
 * the server's error message.
 */
public class ImagingJobStopResult {
    @SerializedName("Success")
    private Boolean success;
    @SerializedName("ErrorMessage")
    private String errorMessage;

    /**
     * This is a boxed Boolean that is null when the response has no Success key, so check it
     * before unboxing.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for the answer to an OCR set run request: the id of the job it started.
 */
public class OcrSetJobResult {
    @SerializedName("JobId")
    private Long jobId;

    /**
     * This is boxed, so it is null when the response carries no JobId.
     */
    public Long getJobId() {
        return jobId;
    }
}

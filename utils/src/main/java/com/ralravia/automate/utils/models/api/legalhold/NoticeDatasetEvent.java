/*
 * Pairs a dataset ID with the label of a notice form; both fields start null and are set only
 * through the setters, since the class has no constructor other than the default one.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

public class NoticeDatasetEvent {
    @Schema(description = "Dataset ID", example = "11111111-1111-1111-1111-111111111111")
    private String datasetId;
    @Schema(description = "Notice Form Label", example = "Calls and Recordings")
    private String formLabel;

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getFormLabel() {
        return formLabel;
    }

    public void setFormLabel(String formLabel) {
        this.formLabel = formLabel;
    }
}

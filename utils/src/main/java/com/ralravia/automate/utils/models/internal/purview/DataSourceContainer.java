/*
 * Adds container state to a Graph object: whether it is active or released, its hold status, and
 * its release time in epoch milliseconds.
 */
package com.ralravia.automate.utils.models.internal.purview;

import com.ralravia.automate.utils.models.internal.graphapi.MicrosoftGraphObject;

import io.swagger.v3.oas.annotations.media.Schema;

public class DataSourceContainer extends MicrosoftGraphObject {
    @Schema(description = "Status")
    private DataSourceContainerStatus status;

    @Schema(description = "Hold Status")
    private DataSourceHoldStatus holdStatus;

    @Schema(description = "Released Date (Epoch)", example = "1641034800000")
    private Long releasedDate;

    public DataSourceContainerStatus getStatus() {
        return status;
    }

    public void setStatus(DataSourceContainerStatus status) {
        this.status = status;
    }

    public DataSourceHoldStatus getHoldStatus() {
        return holdStatus;
    }

    public void setHoldStatus(DataSourceHoldStatus holdStatus) {
        this.holdStatus = holdStatus;
    }

    public Long getReleasedDate() {
        return releasedDate;
    }

    public void setReleasedDate(Long releasedDate) {
        this.releasedDate = releasedDate;
    }

    /**
     * Converts a release date-time string with the inherited parseDateTime. It overwrites any
     * value set through setReleasedDate, because the two setters share one field.
     */
    public void setReleasedDateTime(String releasedDateTime) {
        this.releasedDate = parseDateTime(releasedDateTime);
    }
}

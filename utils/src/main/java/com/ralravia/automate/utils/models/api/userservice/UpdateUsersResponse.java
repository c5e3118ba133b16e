/*
 * Tallies the outcome of a user update into three counters: added, skipped and invalid. Each
 * starts at zero and is raised by its increment method, while the setters overwrite a count
 * outright.
 */
package com.ralravia.automate.utils.models.api.userservice;

import io.swagger.v3.oas.annotations.media.Schema;

public class UpdateUsersResponse {
    @Schema(description = "Count of Users Added", example = "0")
    private Integer usersAdded = 0;

    @Schema(description = "Count of Users Skipped", example = "0")
    private Integer usersSkipped = 0;

    @Schema(description = "Count of invalid entries", example = "0")
    private Integer invalidEntries = 0;

    public void incrementUsersAdded() {
        // Unboxes, adds one and reboxes the value. If a setter has stored null, this throws
        // NullPointerException.
        this.usersAdded++;
    }

    public void incrementUsersSkipped() {
        this.usersSkipped++;
    }

    public void incrementInvalidEntries() {
        this.invalidEntries++;
    }

    /**
     * Replaces the running total, so any increments made before this call are discarded.
     */
    public void setUsersAdded(Integer usersAdded) {
        this.usersAdded = usersAdded;
    }

    public void setUsersSkipped(Integer usersSkipped) {
        this.usersSkipped = usersSkipped;
    }

    public void setInvalidEntries(Integer invalidEntries) {
        this.invalidEntries = invalidEntries;
    }

    public Integer getUsersAdded() {
        return usersAdded;
    }

    public Integer getUsersSkipped() {
        return usersSkipped;
    }

    public Integer getInvalidEntries() {
        return invalidEntries;
    }

}

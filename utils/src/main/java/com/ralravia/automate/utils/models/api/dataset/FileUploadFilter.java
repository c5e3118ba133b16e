package com.ralravia.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Filter for file upload histories. A null or empty set filters nothing; dates are epoch
 * milliseconds and may be null.
 */
public class FileUploadFilter implements Serializable {
    /**
     * The only set holding names; the other sets hold IDs.
     */
    @Schema(description = "Usernames")
    private Set<String> usernames;
    @Schema(description = "Client IDs")
    private Set<String> clientIds;
    @Schema(description = "Matter IDs")
    private Set<String> matterIds;
    @Schema(description = "Dataset IDs")
    private Set<String> datasetIds;
    @Schema(description = "Data Repository IDs")
    private Set<String> dataRepositoryIds;
    /**
     * A Long rather than a long, so an absent bound stays null instead of reading as 0.
     */
    @Schema(description = "Uploaded after (Epoch)", example = "1641034800000")
    private Long afterDate;
    @Schema(description = "Uploaded before (Epoch)", example = "1641034800000")
    private Long beforeDate;

    public Set<String> getUsernames() {
        return usernames;
    }

    public void setUsernames(Set<String> usernames) {
        // Keeps the caller's set as given; it is not copied.
        this.usernames = usernames;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getMatterIds() {
        return matterIds;
    }

    public void setMatterIds(Set<String> matterIds) {
        this.matterIds = matterIds;
    }

    public Set<String> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(Set<String> datasetIds) {
        this.datasetIds = datasetIds;
    }

    public Set<String> getDataRepositoryIds() {
        return dataRepositoryIds;
    }

    public void setDataRepositoryIds(Set<String> dataRepositoryIds) {
        this.dataRepositoryIds = dataRepositoryIds;
    }

    public Long getAfterDate() {
        return afterDate;
    }

    public void setAfterDate(Long afterDate) {
        this.afterDate = afterDate;
    }

    public Long getBeforeDate() {
        return beforeDate;
    }

    public void setBeforeDate(Long beforeDate) {
        this.beforeDate = beforeDate;
    }
}

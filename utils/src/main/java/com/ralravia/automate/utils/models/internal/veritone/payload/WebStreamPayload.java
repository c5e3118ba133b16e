package com.ralravia.automate.utils.models.internal.veritone.payload;

/**
 * Defines the Web Stream properties to supply to the task payload when create a job
 */
public class WebStreamPayload extends TaskPayload {

    /**
     * The size of the web stream chunk
     */
    private Integer chunkSize;

    /**
     * The parameter name says seconds, but the field stores the number unchanged with no unit
     * conversion.
     */
    public void setChunkSize(Integer chunkSizeInSeconds) {
        this.chunkSize = chunkSizeInSeconds;
    }
    public Integer getChunkSize() {
        return this.chunkSize;
    }
}

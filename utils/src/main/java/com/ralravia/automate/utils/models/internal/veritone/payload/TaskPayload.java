package com.ralravia.automate.utils.models.internal.veritone.payload;

/**
 * Defines the properties to supply to the task payload when creating a job: the url the task reads
 * its input from.
 */
public class TaskPayload {
    /**
     * Null until set. Nothing here checks that it is a well-formed URL.
     */
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}

package com.ralravia.automate.utils.models.internal.googleapi;

import java.util.List;

/**
 * Base for paged results. A null or empty nextPageToken is the caller's cue to stop.
 */
public abstract class PagedResponse<T> {
    private String nextPageToken;

    /**
     * Child classes will need to implement this and return the actual values.
     */
    public abstract List<T> getValue();

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
}

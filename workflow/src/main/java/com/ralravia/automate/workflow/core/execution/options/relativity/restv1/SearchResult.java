package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson holder for an object manager query response: the number of matching objects and the
 * objects returned.
 */
public class SearchResult {
    /**
     * TotalCount counts every match of the query, so it can exceed the size of the Objects page.
     */
    @SerializedName("TotalCount")
    private long totalCount;
    @SerializedName("Objects")
    private List<RelativityObject> objects;

    public long getTotalCount() {
        return totalCount;
    }

    public List<RelativityObject> getObjects() {
        return objects;
    }
}

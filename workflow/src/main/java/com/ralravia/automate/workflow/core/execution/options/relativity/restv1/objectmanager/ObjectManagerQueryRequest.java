package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an object manager query call: the query and the page to return, as a 1-based start
 * index and a page length.
 */
public class ObjectManagerQueryRequest {
    @SerializedName("request")
    private ObjectManagerQuery request;
    @SerializedName("start")
    private int start;
    @SerializedName("length")
    private int length;

    public ObjectManagerQueryRequest(ObjectManagerQuery request, int start, int length) {
        this.request = request;
        this.start = start;
        this.length = length;
    }

    public ObjectManagerQuery getRequest() {
        return request;
    }

    /**
     * Moves the start past the given number of objects already received.
     */
    public void setNextPage(int receivedObjects) {
        // With start 1 and 100 objects received, the next page starts at 101. Passing 0 leaves
        // start unchanged.
        this.start += receivedObjects;
    }
}

package com.ralravia.automate.workflow.core.utils.brainspace;

import java.util.List;

/**
 * One page of a Brainspace list or search: the results of this page, how many they are, and how
 * many there are in all.
 */
public class BrainspaceTypedSearchResponse<T> {
    /**
     * count covers this page only and totalResults covers every page, e.g. count 50 of
     * totalResults 120.
     */
    private long count;
    private long totalResults;
    private List<T> results;

    public long getCount() {
        return count;
    }

    public long getTotalResults() {
        return totalResults;
    }

    public List<T> getResults() {
        return results;
    }
}

package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.List;

/**
 * One page of a query: the number of objects in this page, the total the query matches, and the
 * returned objects.
 */
public class EligibleSearchResult {
    /**
     * The counts are primitive longs, so a missing count reads as 0. Results stays null until it
     * is set, so check it before iterating.
     */
    private long resultCount;
    private long totalCount;
    private List<EligibleResult> results;

    public long getResultCount() {
        return resultCount;
    }

    public void setResultCount(long resultCount) {
        this.resultCount = resultCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<EligibleResult> getResults() {
        return results;
    }

    public void setResults(List<EligibleResult> results) {
        this.results = results;
    }
}

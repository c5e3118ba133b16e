package com.ralravia.automate.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of results from the Relativity API: the number of results in it, the results, and
 * the location of the next page (null on the last page).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PagedResponse<T> {
    //region Properties
    @SerializedName("ResultCount")
    private long resultCount;

    /**
     * Erasure hides T from Gson. Elements parse as T only when a full TypeToken is passed,
     * otherwise as generic maps.
     */
    @SerializedName("Results")
    private List<T> results;

    /**
     * Callers keep fetching pages until this is null.
     */
    @SerializedName("NextPage")
    private String nextPage;
    //endregion

    //region Getters & Setters
    public long getResultCount() {
        return resultCount;
    }

    public List<T> getResults() {
        return results;
    }

    public String getNextPage() {
        return nextPage;
    }
    //endregion
}

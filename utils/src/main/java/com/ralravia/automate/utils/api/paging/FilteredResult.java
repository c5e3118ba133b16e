package com.ralravia.automate.utils.api.paging;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * The first results up to a limit, and how many more there were.
 */
public class FilteredResult<T> {
    /**
     * Left out of JSON, so the output carries only the kept items and the remaining count.
     */
    @JsonIgnore
    private final int limit;
    private List<T> result = new ArrayList<>();
    private int remaining;

    public FilteredResult(int limit) {
        this.limit = limit;
    }

    /**
     * Keeps the item while fewer than limit are kept, otherwise counts it as remaining.
     */
    public void add(T item) {
        // With a limit of 2 and five adds, two items are kept and remaining is 3; a limit of 0 or
        // less keeps nothing and counts every item.
        if (result.size() < limit) {
            result.add(item);
        } else {
            remaining++;
        }
    }

    public List<T> getResult() {
        return result;
    }
    public void setResult(List<T> result) {
        this.result = result;
    }
    public int getRemaining() {
        return remaining;
    }
    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }
}

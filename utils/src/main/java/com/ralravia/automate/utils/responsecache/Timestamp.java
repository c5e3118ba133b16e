package com.ralravia.automate.utils.responsecache;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class for a cache entry's timestamp together with its lock objects.
 */
public class Timestamp {
    private Long time;
    /**
     * The list is mutable and getLocks hands it out directly, so callers share one list and change
     * it in place.
     */
    private List<Object> locks;

    public Timestamp(Long time) {
        this.time = time;
        this.locks = new ArrayList<>();
    }

    public Long getTime() {
        return time;
    }

    public List<Object> getLocks() {
        return locks;
    }

}

package com.ralravia.automate.utils.models.internal.lock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named lock and the jobs that hold or wait for it, in order: the first job holds it.
 */
public class Lock implements Serializable {
    private String name;
    private List<String> jobIds;

    /**
     * Starts with no job ids, so no job holds a new lock.
     */
    public Lock(String name) {
        this.name = name;
        this.jobIds = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, and its order is the queue. Adding or removing ids here changes which
     * job holds the lock.
     */
    public List<String> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<String> jobIds) {
        this.jobIds = jobIds;
    }
}

package com.ralravia.automate.utils.ecc.responses.jobs;

import java.util.List;

/**
 * One page of jobs; next is the endpoint of the following page, null on the last one.
 */
public class Jobs {
    private List<Job> jobs;
    private String next;

    /**
     * Null until set; paging ends on the page whose next is null.
     */
    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}

/*
 * Per-computer part of a collection response that holds the computer's name and id with its list
 * of CollectionJob entries. The jobs list is stored and returned as given. toString embeds it
 * through the list's own toString, which prints each job through its toString, or prints null when
 * no list was set.
 */
package com.ralravia.automate.utils.ecc.responses.collections;

import java.util.List;

public class CollectionComputer {
    private String computerName;
    private String computerId;
    private List<CollectionJob> jobs;

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getComputerId() {
        return computerId;
    }

    public void setComputerId(String computerId) {
        this.computerId = computerId;
    }

    public List<CollectionJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<CollectionJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public String toString() {
        return "CollectionComputer{" +
                "computerName='" + computerName + '\'' +
                ", computerId='" + computerId + '\'' +
                ", jobs=" + jobs +
                '}';
    }
}

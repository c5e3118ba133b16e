package com.ralravia.automate.utils.ecc.responses.jobs;

import com.ralravia.automate.utils.ecc.responses.tasks.TaskType;

/**
 * Representation of a job from ECC API. bytesCollected is boxed so an absent value stays null.
 */
public class Job {
    private int id;
    private JobStatus status;
    private TaskType taskType;
    private Long bytesCollected;
    private long bytesToCollect;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public Long getBytesCollected() {
        return bytesCollected;
    }

    public void setBytesCollected(Long bytesCollected) {
        this.bytesCollected = bytesCollected;
    }

    public long getBytesToCollect() {
        return bytesToCollect;
    }

    public void setBytesToCollect(long bytesToCollect) {
        this.bytesToCollect = bytesToCollect;
    }
}

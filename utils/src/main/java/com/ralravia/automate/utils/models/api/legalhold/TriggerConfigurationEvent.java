/*
 * Records one firing of a trigger configuration on a legal hold: the job ID, the users involved,
 * the notice event, when it fired, the trigger type and a status. The user set and the status are
 * created on first read, so callers can add to them without checking for null.
 */
package com.ralravia.automate.utils.models.api.legalhold;

import com.ralravia.automate.utils.api.response.Status;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashSet;
import java.util.Set;

public class TriggerConfigurationEvent implements Cloneable {
    @Schema(description = "ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Legal Hold ID", example = "11111111-1111-1111-1111-111111111111")
    private String legalHoldId;
    @Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
    private String jobId;
    @Schema(description = "User IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> userIds;
    @Schema(description = "Trigger Configuration ID", example = "11111111-1111-1111-1111-111111111111")
    private String triggerConfigurationId;
    @Schema(description = "Notice Event ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeEventId;
    /**
     * This is a primitive long, so it reads 0 until set rather than null.
     */
    @Schema(description = "Trigger Date (Epoch)", example = "1641034800000")
    private long triggeredDate;
    @Schema(description = "Job Trigger")
    private JobTriggerType triggerType;
    @Schema(description = "Trigger Job Event Status")
    private Status status;

    /**
     * The copy is shallow. If userIds or status already exist, the clone and the original share
     * the same set and Status object; if they are still null, each object creates its own on first
     * read.
     */
    @Override
    public TriggerConfigurationEvent clone() {
        try {
            return (TriggerConfigurationEvent) super.clone();
        } catch(CloneNotSupportedException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Creates and stores an empty HashSet on the first call, so the returned set is never null and
     * additions to it stay in this event; after setUserIds(null), the next call creates a new set.
     */
    public Set<String> getUserIds() {
        if (userIds == null) {
            userIds = new HashSet<>();
        }
        return userIds;
    }

    public void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }

    public String getTriggerConfigurationId() {
        return triggerConfigurationId;
    }

    public void setTriggerConfigurationId(String triggerConfigurationId) {
        this.triggerConfigurationId = triggerConfigurationId;
    }

    public String getNoticeEventId() {
        return noticeEventId;
    }

    public void setNoticeEventId(String noticeEventId) {
        this.noticeEventId = noticeEventId;
    }

    public long getTriggeredDate() {
        return triggeredDate;
    }

    public void setTriggeredDate(long triggeredDate) {
        this.triggeredDate = triggeredDate;
    }

    public JobTriggerType getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(JobTriggerType triggerType) {
        this.triggerType = triggerType;
    }

    /**
     * Works like getUserIds: it creates a default Status on first read and keeps it, so later
     * calls return the same object.
     */
    public Status getStatus() {
        if (status == null) {
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}

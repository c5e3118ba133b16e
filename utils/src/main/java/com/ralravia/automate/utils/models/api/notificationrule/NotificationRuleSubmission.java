/*
 * Carries the name, description, triggers and rule type of a notification rule as a plain bean.
 * Unlike NotificationRule it does not extend UserPermissionModel, so it holds no user permissions.
 */
package com.ralravia.automate.utils.models.api.notificationrule;

import com.ralravia.automate.utils.models.internal.job.JobEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.SortedSet;

/**
 * Excludes some properties - id, status
 * Those are not modifiable via a submission.
 */
public class NotificationRuleSubmission implements Serializable, Cloneable {
    @Schema(description="Notification Rule Name", example = "Notify submitters")
    private String name;

    @Schema(description="Notification Rule Description", example = "Send a notification to submitters when the job finishes")
    private String description;

    /**
     * Stored exactly as the caller supplies it, including null; nothing here sorts, copies or
     * validates it.
     */
    @Schema(description="Notification Rule Triggers")
    private SortedSet<JobEvent> triggers;

    @Schema(description = "Notification Rule Type")
    private RuleType ruleType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SortedSet<JobEvent> getTriggers() {
        return triggers;
    }

    public void setTriggers(SortedSet<JobEvent> triggers) {
        this.triggers = triggers;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }
}

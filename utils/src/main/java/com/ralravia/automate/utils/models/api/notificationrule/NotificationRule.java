/*
 * Holds the data every notification rule shares: id, name, description, a sorted set of trigger
 * job events, rule type and status, plus user permissions from UserPermissionModel. The email and
 * webhook rule classes extend it. setDefaults fills in null properties, clone gives a copy with
 * its own trigger set, and cloneLimited gives a reduced copy.
 */
package com.ralravia.automate.utils.models.api.notificationrule;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.models.internal.job.JobEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

public class NotificationRule extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description="Notification Rule ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description="Notification Rule Name", example = "Notify submitters")
    private String name;

    @Schema(description="Notification Rule Description", example = "Send a notification to submitters when the job finishes")
    private String description;

    @Schema(description="Notification Rule Triggers")
    private SortedSet<JobEvent> triggers;

    @Schema(description = "Notification Rule Type")
    private RuleType ruleType;

    @Schema(description = "Notification Rule Status")
    private Status status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    /**
     * Takes the field copy from super.clone(), then swaps in a fresh TreeSet so that adding or
     * removing triggers on the copy leaves the original alone. The JobEvent objects themselves are
     * shared. The new set sorts by JobEvent natural ordering whatever comparator the source used,
     * and a null source set yields an empty set rather than null.
     */
    @Override
    public NotificationRule clone() {
        NotificationRule clonedObject = (NotificationRule)super.clone();
        clonedObject.triggers = new TreeSet<>();
        if (triggers != null){
            clonedObject.triggers.addAll(triggers);
        }

        return clonedObject;
    }

    /**
     * Creates and stores an empty Status on the first call when none is set, so callers never get
     * null, but a read can change the object.
     */
    public Status getStatus() {
        if(status == null){
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Sets defaults for properties that have them that are currently null
     */
    public void setDefaults() {
        // With a null id the default name becomes "Notification null", because string
        // concatenation prints null.
        if(getName() == null){
            setName("Notification "+getId());
        }

        if(getDescription() == null){
            setDescription("");
        }

        if(getTriggers() == null){
            setTriggers(new TreeSet<>());
        }

        if(getRuleType() == null) {
            setRuleType(RuleType.WEBHOOK);
        }
    }

    /**
     * Always builds a plain NotificationRule, so subclass fields such as the URL or SMTP settings
     * are dropped, and triggers come back empty. Status stays null when this rule has none,
     * because the field is read directly rather than through getStatus.
     */
    public NotificationRule cloneLimited() {
        NotificationRule limited = new NotificationRule();
        limited.id = id;
        limited.name = name;
        limited.description = description;
        limited.ruleType = getRuleType();
        limited.setUserPermissions(cloneUserPermissions());
        if (status != null) limited.setStatus(status.cloneLimited());

        limited.triggers = new TreeSet<>();
        return limited;
    }
}

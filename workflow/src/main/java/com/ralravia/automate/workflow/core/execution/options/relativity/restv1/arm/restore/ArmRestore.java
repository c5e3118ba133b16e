/*
 * Describes one restore job request as a Gson-mapped object. Top-level values such as the archive
 * path, priority and start time sit beside nested option objects for destination, migrator
 * servers, file handling, user and group mapping, and notifications. A caller fills it through
 * setters, and Gson writes the whole tree as one JSON body, with each field under the key in its
 * annotation. Every field starts null, and getters hand back the stored references, so editing a
 * returned nested object changes this request in place.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmNotificationOptions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive.ArmPriority;

import java.util.List;

public class ArmRestore {
    @SerializedName("ArchivePath")
    private String archivePath;
    @SerializedName("JobPriority")
    private ArmPriority jobPriority;
    @SerializedName("ScheduledStartTime")
    private String scheduledStartTime;
    @SerializedName("ExistingTargetDatabase")
    private String existingTargetDatabase;
    @SerializedName("DestinationOptions")
    private ArmDestinationOptions destinationOptions;
    @SerializedName("MigratorsDestinationOptions")
    private ArmMigratorsDestinationOptions migratorsDestinationOptions;
    @SerializedName("AdvancedFileOptions")
    private ArmAdvancedFileOptions advancedFileOptions;
    @SerializedName("UserMapping")
    private ArmUserMapping userMapping;
    @SerializedName("GroupMapping")
    private ArmGroupMapping groupMapping;
    /**
     * Untyped list: Gson writes whatever element objects are put in, and on reading turns JSON
     * objects into maps and JSON numbers into Double.
     */
    @SerializedName("Applications")
    private List<Object> applications = null;
    @SerializedName("NotificationOptions")
    private ArmNotificationOptions notificationOptions;
    /**
     * Boxed so that leaving it null omits the key under Gson defaults instead of sending false.
     */
    @SerializedName("UiJobActionsLocked")
    private Boolean uiJobActionsLocked;


    public String getArchivePath() {
        return archivePath;
    }
    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public ArmPriority getJobPriority() {
        return jobPriority;
    }
    public void setJobPriority(ArmPriority jobPriority) {
        this.jobPriority = jobPriority;
    }

    public String getScheduledStartTime() {
        return scheduledStartTime;
    }
    public void setScheduledStartTime(String scheduledStartTime) {
        this.scheduledStartTime = scheduledStartTime;
    }

    public String getExistingTargetDatabase() {
        return existingTargetDatabase;
    }
    public void setExistingTargetDatabase(String existingTargetDatabase) {
        this.existingTargetDatabase = existingTargetDatabase;
    }

    /**
     * Returns the held object itself, not a copy.
     */
    public ArmDestinationOptions getDestinationOptions() { return destinationOptions; }
    public void setDestinationOptions(ArmDestinationOptions destinationOptions) {
        this.destinationOptions = destinationOptions;
    }

    public ArmMigratorsDestinationOptions getMigratorsDestinationOptions() {
        return migratorsDestinationOptions;
    }
    public void setMigratorsDestinationOptions(ArmMigratorsDestinationOptions migratorsDestinationOptions) {
        this.migratorsDestinationOptions = migratorsDestinationOptions;
    }

    public ArmAdvancedFileOptions getAdvancedFileOptions() {
        return advancedFileOptions;
    }
    public void setAdvancedFileOptions(ArmAdvancedFileOptions advancedFileOptions) {
        this.advancedFileOptions = advancedFileOptions;
    }

    public ArmUserMapping getUserMapping() {
        return userMapping;
    }
    public void setUserMapping(ArmUserMapping userMapping) {
        this.userMapping = userMapping;
    }

    public ArmGroupMapping getGroupMapping() {
        return groupMapping;
    }

    public void setGroupMapping(ArmGroupMapping groupMapping) {
        this.groupMapping = groupMapping;
    }

    public List<Object> getApplications() {
        return applications;
    }
    public void setApplications(List<Object> applications) {
        this.applications = applications;
    }

    public ArmNotificationOptions getNotificationOptions() {
        return notificationOptions;
    }
    public void setNotificationOptions(ArmNotificationOptions notificationOptions) {
        this.notificationOptions = notificationOptions;
    }

    public Boolean getUiJobActionsLocked() {
        return uiJobActionsLocked;
    }
    public void setUiJobActionsLocked(Boolean uiJobActionsLocked) {
        this.uiJobActionsLocked = uiJobActionsLocked;
    }
}

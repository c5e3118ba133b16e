/*
 * Models the request body for an archive job: the workspace, target directory, priority and
 * optional start time, plus nested option objects for migrator, file, processing, extended
 * workspace data and notification settings. Gson turns the whole tree into JSON using each
 * SerializedName key, so the Java field names never reach the wire. The object is a plain bean
 * that checks nothing, and callers fill it through its setters before serializing.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.archive;

import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.ArmNotificationOptions;

public class ArmArchive {
    /**
     * A Long rather than a long, so an unset workspace ID stays null and, with Gson's default
     * settings, drops out of the JSON instead of being sent as 0.
     */
    @SerializedName("WorkspaceID")
    private Long workspaceID;
    @SerializedName("ArchiveDirectory")
    private String archiveDirectory;
    /**
     * Serialized as the "Low", "Medium" or "High" string from ArmPriority's annotations.
     */
    @SerializedName("JobPriority")
    private ArmPriority jobPriority;
    /**
     * Stored as text and passed into the JSON unchanged; no format check or parsing happens here.
     */
    @SerializedName("ScheduledStartTime")
    private String scheduledStartTime;
    /**
     * Each nested options object becomes a JSON object under its key; leaving one null omits that
     * whole block under Gson's default settings.
     */
    @SerializedName("MigratorOptions")
    private ArmMigratorOptions migratorOptions;
    @SerializedName("FileOptions")
    private ArmFileOptions fileOptions;
    @SerializedName("ProcessingOptions")
    private ArmProcessingOptions processingOptions;
    @SerializedName("ExtendedWorkspaceDataOptions")
    private ArmExtendedWorkspaceDataOptions extendedWorkspaceDataOptions;
    @SerializedName("NotificationOptions")
    private ArmNotificationOptions notificationOptions;
    @SerializedName("UiJobActionsLocked")
    private Boolean uiJobActionsLocked;
    /**
     * Nothing here ties this flag to archiveDirectory; both can be set at once, and the JSON
     * carries whatever the caller supplied.
     */
    @SerializedName("UseDefaultArchiveDirectory")
    private Boolean useDefaultArchiveDirectory;

    public Long getWorkspaceID() {
        return workspaceID;
    }
    public void setWorkspaceID(Long workspaceID) {
        this.workspaceID = workspaceID;
    }
    public String getArchiveDirectory() {
        return archiveDirectory;
    }
    public void setArchiveDirectory(String archiveDirectory) {
        this.archiveDirectory = archiveDirectory;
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
    public ArmMigratorOptions getMigratorOptions() {
        return migratorOptions;
    }
    public void setMigratorOptions(ArmMigratorOptions migratorOptions) {
        this.migratorOptions = migratorOptions;
    }
    public ArmFileOptions getFileOptions() {
        return fileOptions;
    }
    public void setFileOptions(ArmFileOptions fileOptions) {
        this.fileOptions = fileOptions;
    }
    public ArmProcessingOptions getProcessingOptions() {
        return processingOptions;
    }
    public void setProcessingOptions(ArmProcessingOptions processingOptions) {
        this.processingOptions = processingOptions;
    }
    public ArmExtendedWorkspaceDataOptions getExtendedWorkspaceDataOptions() {
        return extendedWorkspaceDataOptions;
    }
    public void setExtendedWorkspaceDataOptions(ArmExtendedWorkspaceDataOptions extendedWorkspaceDataOptions) {
        this.extendedWorkspaceDataOptions = extendedWorkspaceDataOptions;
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
    public Boolean getUseDefaultArchiveDirectory() {
        return useDefaultArchiveDirectory;
    }
    public void setUseDefaultArchiveDirectory(Boolean useDefaultArchiveDirectory) {
        this.useDefaultArchiveDirectory = useDefaultArchiveDirectory;
    }
}

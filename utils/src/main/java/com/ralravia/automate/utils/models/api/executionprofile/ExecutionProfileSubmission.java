/*
 * Serializable bean holding the settable fields of an execution profile as plain get/set pairs
 * that store and return values unchanged. Compared with ExecutionProfile it has no id or status,
 * and it adds the engine account password. It types nuixProfiles and additionalFiles as
 * NuixProfiles and AdditionalFiles objects instead of String maps. None of its getters trims,
 * normalizes or replaces null, so what a caller sets is exactly what it reads back.
 */
package com.ralravia.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ExecutionProfileSubmission implements Serializable, Cloneable {

    @Schema(description = "Execution Profile Name", example = "Default Profile")
    private String name;

    @Schema(description = "Execution Profile Description", example = "2GB memory and standard flags")
    private String description;

    @Schema(description = "Engine Account Username", example = "EXAMPLE\\serviceaccount")
    private String engineAccountUsername;

    /**
     * ExecutionProfile declares no matching field, so this is the only model here that carries the
     * engine account password.
     */
    @Schema(description = "Engine Account Password", example = "EXAMPLE\\PASSWORD_PLACEHOLDER")
    private String engineAccountPassword;

    @Schema(description = "Engine Command-Line Parameters", example = "-Xmx2g -Duser.language=en -Duser.country=US")
    private String engineCommandLineParameters;

    /**
     * Stored as given, so names are neither normalized nor filtered by length as in
     * ExecutionProfile.setWorkflowParameters, and the field may be null.
     */
    @Schema(description = "Workflow parameters", ref = "#/components/schemas/ParametersValue")
    private Map<String, String> workflowParameters;

    @Schema(description = "Engine Log Folder", example = "\\\\Storage\\Logs")
    private String engineLogFolder;

    @Schema(description = "Nuix Engine Folder", example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private String nuixEngineFolder;

    @Schema(description = "Java Folder", example = "C:\\Program Files\\AdoptOpenJDK\\jdk-hotspot\\bin")
    private String javaFolder;

    @Schema(description = "Notification Rule IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private List<String> notificationRuleIds;

    /**
     * The settings objects here and below are held by reference and may be null.
     */
    @Schema(description = "Job Progress Settings")
    private JobProgressSettings jobProgressSettings;

    @Schema(description = "Job Timeout Settings")
    private JobTimeoutSettings jobTimeoutSettings;

    /**
     * A structured NuixProfiles object here, while ExecutionProfile holds its profiles as a Map of
     * String to String.
     */
    @Schema(description = "Nuix Profiles")
    private NuixProfiles nuixProfiles;

    /**
     * An AdditionalFiles object with separate files and fileParameters maps, while
     * ExecutionProfile holds additional files as a single Map of String to String.
     */
    @Schema(description = "Additional Files")
    private AdditionalFiles additionalFiles;

    @Schema(description = "Scheduler URL", example = "https://automate.example.com")
    private String schedulerUrl;

    @Schema(description = "Worker Temp Folder", example = "C:\\Temp\\Nuix\\Automate\\Worker")
    private String workerTempFolder;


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

    public String getEngineAccountUsername() {
        return engineAccountUsername;
    }

    public void setEngineAccountUsername(String engineAccountUsername) {
        this.engineAccountUsername = engineAccountUsername;
    }

    public String getEngineAccountPassword() {
        return engineAccountPassword;
    }

    public void setEngineAccountPassword(String engineAccountPassword) {
        this.engineAccountPassword = engineAccountPassword;
    }

    public String getEngineCommandLineParameters() {
        return engineCommandLineParameters;
    }

    public void setEngineCommandLineParameters(String engineCommandLineParameters) {
        this.engineCommandLineParameters = engineCommandLineParameters;
    }

    /**
     * Returns the stored map itself, null included, rather than the empty-map default that
     * ExecutionProfile gives.
     */
    public Map<String, String> getWorkflowParameters() {
        return workflowParameters;
    }

    public void setWorkflowParameters(Map<String, String> workflowParameters) {
        this.workflowParameters = workflowParameters;
    }

    public String getEngineLogFolder() {
        return engineLogFolder;
    }

    public void setEngineLogFolder(String engineLogFolder) {
        this.engineLogFolder = engineLogFolder;
    }

    /**
     * Returns the path untrimmed, unlike ExecutionProfile.getNuixEngineFolder, so surrounding
     * whitespace survives.
     */
    public String getNuixEngineFolder() {

        return nuixEngineFolder;

    }

    public void setNuixEngineFolder(String nuixEngineFolder) {
        this.nuixEngineFolder = nuixEngineFolder;
    }

    public String getJavaFolder() {
        return javaFolder;
    }

    public void setJavaFolder(String javaFolder) {
        this.javaFolder = javaFolder;
    }

    public String getSchedulerUrl() {
        return schedulerUrl;
    }

    public void setSchedulerUrl(String schedulerUrl) {
        this.schedulerUrl = schedulerUrl;
    }

    public String getWorkerTempFolder() {
        return workerTempFolder;
    }

    public void setWorkerTempFolder(String workerTempFolder) {
        this.workerTempFolder = workerTempFolder;
    }

    public List<String> getNotificationRuleIds() {
        return notificationRuleIds;
    }

    public void setNotificationRuleIds(List<String> notificationRuleIds) {
        this.notificationRuleIds = notificationRuleIds;
    }

    public JobTimeoutSettings getJobTimeoutSettings() {
        return jobTimeoutSettings;
    }

    public void setJobTimeoutSettings(JobTimeoutSettings jobTimeoutSettings) {
        this.jobTimeoutSettings = jobTimeoutSettings;
    }

    public NuixProfiles getNuixProfiles() {
        return nuixProfiles;
    }

    public void setNuixProfiles(NuixProfiles nuixProfiles) {
        this.nuixProfiles = nuixProfiles;
    }

    /**
     * Returns the stored object itself, so changes to its maps are seen by this submission; its
     * clone gives an independent files map.
     */
    public AdditionalFiles getAdditionalFiles() {
        return additionalFiles;
    }

    public void setAdditionalFiles(AdditionalFiles additionalFiles) {
        this.additionalFiles = additionalFiles;
    }

    public JobProgressSettings getJobProgressSettings() {
        return jobProgressSettings;
    }

    public void setJobProgressSettings(JobProgressSettings jobProgressSettings) {
        this.jobProgressSettings = jobProgressSettings;
    }

}

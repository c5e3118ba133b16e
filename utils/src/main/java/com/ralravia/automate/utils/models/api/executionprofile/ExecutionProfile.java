/*
 * Models an execution profile for the API on top of the user permissions it inherits, and is built
 * either empty or from an ExecutionProfileModel. Besides the setters there are two copy paths:
 * clone gives the copy fresh collections, while cloneLimited keeps only identity, permissions and
 * a limited status. Several getters adjust values on read: the two engine folder getters trim,
 * getWorkflowParameters replaces null with an empty map, and getStatus creates and stores a Status
 * on first use. Only setWorkflowParameters normalizes parameter names; the model constructor
 * copies them as given.
 */
package com.ralravia.automate.utils.models.api.executionprofile;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.workflow.StaticParameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExecutionProfile extends UserPermissionModel implements Serializable, Cloneable {

    @Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Execution Profile Name", example = "Default Profile")
    private String name;

    @Schema(description = "Execution Profile Description", example = "2GB memory and standard flags")
    private String description;

    @Schema(description = "Engine Account Username", example = "EXAMPLE\\serviceaccount")
    private String engineAccountUsername;

    @Schema(description = "Engine Command-Line Parameters", example = "-Xmx2g -Duser.language=en -Duser.country=US")
    private String engineCommandLineParameters;

    /**
     * Every path in this class that builds this map uses a LinkedHashMap, so keys keep insertion
     * order.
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

    @Schema(description = "Execution Profile Status", example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private Status status;

    @Schema(description = "Job Progress Settings")
    private JobProgressSettings jobProgressSettings;

    @Schema(description = "Job Timeout Settings")
    private JobTimeoutSettings jobTimeoutSettings;

    /**
     * nuixProfiles and additionalFiles are plain String maps here, unlike the NuixProfiles and
     * AdditionalFiles objects on ExecutionProfileSubmission.
     */
    @Schema(description = "Nuix Profiles")
    private Map<String, String> nuixProfiles;

    @Schema(description = "Additional Files")
    private Map<String, String> additionalFiles;

    @Schema(description = "Scheduler URL", example = "https://automate.example.com")
    private String schedulerUrl;

    @Schema(description = "Worker Temp Folder", example = "C:\\Temp\\Nuix\\Automate\\Worker")
    private String workerTempFolder;

    public ExecutionProfile() { }

    /**
     * Copies scalar fields and the status and settings references from the model.
     * workflowParameters and notificationRuleIds get new collections, which are empty when the
     * model's are null. nuixProfiles and additionalFiles share the model's maps and stay null when
     * those are null.
     */
    public ExecutionProfile(ExecutionProfileModel ep) {

        this.id = ep.getId();
        this.name = ep.getName();
        this.description = ep.getDescription();
        this.engineAccountUsername = ep.getEngineAccountUsername();
        this.engineCommandLineParameters = ep.getEngineCommandLineParameters();

        // Keys are copied as they are, without the name normalization and length filter that
        // setWorkflowParameters applies.
        workflowParameters = new LinkedHashMap<>();
        if(ep.getWorkflowParameters() != null) {
            for (Map.Entry<String, String> entry : ep.getWorkflowParameters().entrySet()) {
                new StaticParameter(entry.getKey(), entry.getValue());
                workflowParameters.put(entry.getKey(), entry.getValue());
            }
        }
        this.engineLogFolder = ep.getEngineLogFolder();
        this.nuixEngineFolder = ep.getNuixEngineFolder();
        this.javaFolder = ep.getJavaFolder();
        this.schedulerUrl = ep.getSchedulerUrl();
        this.workerTempFolder = ep.getWorkerTempFolder();

        this.notificationRuleIds = new ArrayList<>();
        if (ep.getNotificationRuleIds() != null) {
            this.notificationRuleIds.addAll(ep.getNotificationRuleIds());
        }

        this.status = ep.getStatus();

        this.jobTimeoutSettings = ep.getJobTimeoutSettings();

        this.jobProgressSettings = ep.getJobProgressSettings();

        if (ep.getNuixProfiles() != null) {
            this.nuixProfiles = ep.getNuixProfiles();
        }

        if (ep.getAdditionalFiles() != null) {
            this.additionalFiles = ep.getAdditionalFiles();
        }

    }

    /**
     * Gives the copy its own workflowParameters and notificationRuleIds and new HashMaps for
     * nuixProfiles and additionalFiles. A null source collection becomes an empty one rather than
     * null. status, jobTimeoutSettings and jobProgressSettings are not copied here.
     */
    @Override
    public ExecutionProfile clone() {

        ExecutionProfile clonedObject = (ExecutionProfile) super.clone();

        clonedObject.workflowParameters = new LinkedHashMap<>();
        if (this.workflowParameters != null) {
            clonedObject.workflowParameters.putAll(this.workflowParameters);
        }

        clonedObject.notificationRuleIds = new ArrayList<>();
        if (this.notificationRuleIds != null) {
            clonedObject.notificationRuleIds.addAll(this.notificationRuleIds);
        }

        // A HashMap does not keep the source's key order, unlike the LinkedHashMap used for
        // workflowParameters.
        clonedObject.nuixProfiles = new HashMap<>();
        if (this.nuixProfiles != null) {
            clonedObject.nuixProfiles.putAll(this.nuixProfiles);
        }

        clonedObject.additionalFiles = new HashMap<>();
        if (this.additionalFiles != null) {
            clonedObject.additionalFiles.putAll(this.additionalFiles);
        }

        return clonedObject;

    }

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

    public String getEngineAccountUsername() {
        return engineAccountUsername;
    }

    public void setEngineAccountUsername(String engineAccountUsername) {
        this.engineAccountUsername = engineAccountUsername;
    }

    public String getEngineCommandLineParameters() {
        return engineCommandLineParameters;
    }

    public void setEngineCommandLineParameters(String engineCommandLineParameters) {
        this.engineCommandLineParameters = engineCommandLineParameters;
    }

    /**
     * When the field is null, this returns a new empty map that is not stored, so entries put into
     * it are lost. Once the field is set, the stored map itself is returned and writes to it reach
     * this object.
     */
    public Map<String, String> getWorkflowParameters() {
        if (this.workflowParameters != null){
            return workflowParameters;
        }
        else {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Stores a normalized copy rather than the given map; null becomes an empty map.
     */
    public void setWorkflowParameters(Map<String, String> workflowParameters) {
        this.workflowParameters = normalizeParameterNamesStrict(workflowParameters);
    }

    /**
     * Builds a new ordered map, passing each key through FormattingUtils.normalizeParameterName
     * and dropping any whose normalized form has two characters or fewer, so three is the shortest
     * length kept. If two keys normalize to the same name, the later value wins and the entry
     * keeps the first key's position.
     */
    private Map<String, String> normalizeParameterNamesStrict(Map<String, String> parameters) {

        Map<String, String> normalizedParameters = new LinkedHashMap<>();

        if (parameters == null) {
            parameters = new LinkedHashMap<>();
        }

        for (String parameterName : parameters.keySet()) {
            String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
            if (normalizedParameterName.length() > 2) {
                normalizedParameters.put(normalizedParameterName, parameters.get(parameterName));
            }
        }

        return normalizedParameters;
    }

    public Map<String, String> getNuixProfiles() {
        return nuixProfiles;
    }

    public void setNuixProfiles(Map<String, String> nuixProfiles) {
        this.nuixProfiles = nuixProfiles;
    }

    public Map<String, String> getAdditionalFiles() {
        return additionalFiles;
    }

    public void setAdditionalFiles(Map<String, String> additionalFiles) {
        this.additionalFiles = additionalFiles;
    }

    /**
     * Trims on read only, so the stored value keeps its whitespace and null stays null; for
     * example " C:\Logs " is returned as "C:\Logs".
     */
    public String getEngineLogFolder() {

        if(engineLogFolder != null) {
            return engineLogFolder.trim();
        }
        else {
            return engineLogFolder;
        }
    }

    public void setEngineLogFolder(String engineLogFolder) {
        this.engineLogFolder = engineLogFolder;
    }

    /**
     * Follows the same trim-on-read rule as getEngineLogFolder.
     */
    public String getNuixEngineFolder() {

        if(nuixEngineFolder != null) {
            return nuixEngineFolder.trim();
        }
        else {
            return nuixEngineFolder;
        }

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

    /**
     * If FormattingUtils.getShortId throws for this id and length 8, the id part becomes N/A. A
     * null name prints as "null" through string concatenation.
     */
    @Override
    public String toString() {

        try {
            return "executionProfile " + this.getName() + " (" + FormattingUtils.getShortId(this.id, 8) + ")";
        }
        catch (Exception ignored) {
            return "executionProfile " + this.getName() + " (N/A)";
        }
    }

    /**
     * Lazily creates and stores an empty Status, so reading a profile that has no status changes
     * it, and later calls return that same instance.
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

    public JobTimeoutSettings getJobTimeoutSettings() {
        return jobTimeoutSettings;
    }

    public void setJobTimeoutSettings(JobTimeoutSettings jobTimeoutSettings) {
        this.jobTimeoutSettings = jobTimeoutSettings;
    }

    /**
     * Builds a fresh profile with only id, name, description, permissions from
     * cloneUserPermissions and a limited status. Every other field stays null, although
     * getWorkflowParameters and getStatus still return non-null values for it.
     */
    public ExecutionProfile cloneLimited () {

        ExecutionProfile limited = new ExecutionProfile();

        limited.id = this.id;
        limited.name = this.name;
        limited.description = this.description;
        limited.setUserPermissions(this.cloneUserPermissions());
        // Reads the field rather than getStatus so that no Status is created here; a source
        // without one yields a copy whose status stays null until getStatus is called.
        if (this.status != null) {
            limited.setStatus(this.status.cloneLimited());
        }

        return limited;

    }

    public JobProgressSettings getJobProgressSettings() {
        return jobProgressSettings;
    }

    public void setJobProgressSettings(JobProgressSettings jobProgressSettings) {
        this.jobProgressSettings = jobProgressSettings;
    }
}

/*
 * Holds an execution profile's settings (engine account, command line, folders, workflow
 * parameters, notification rule ids, profile and file maps, scheduler address and job settings) as
 * a bean whose fields are described to the API docs through Schema annotations. Cloning gives the
 * copy its own collections. Every set of the workflow parameters normalizes their names. The
 * status and workflow parameter getters never return null. setDefaults reads the getters and
 * builds the default name from the id, so it should run after the id is set.
 */
package com.ralravia.automate.utils.models.internal.executionprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SystemUtils;
import com.ralravia.automate.utils.models.api.executionprofile.JobProgressSettings;
import com.ralravia.automate.utils.models.api.executionprofile.JobTimeoutSettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The model containing Execution Profile information for use internally by Automate
 */
public class ExecutionProfileModel extends UserPermissionModel implements Serializable, Cloneable {

    public static final String UPDATE_V1 = "UPDATE_V1";

    @Schema(description = "Execution Profile ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Execution Profile Name",
            example = "Default Profile")
    private String name;
    @Schema(description = "Execution Profile Description",
            example = "2GB memory and standard flags")
    private String description;
    @Schema(description = "Engine Account Username",
            example = "EXAMPLE\\serviceaccount")
    private String engineAccountUsername;
    @Schema(description = "Engine Account Password",
            example = "I7zG7gm1O8EGIbv8bpRA2qYZkJsCBUMM")
    private String engineAccountPassword;
    @Schema(description = "Engine Command-Line Parameters",
            example = "-Xmx2g -Duser.language=en -Duser.country=US")
    private String engineCommandLineParameters;
    /**
     * Holds keys only in normalized form, because the setter replaces the given map, and keeps
     * insertion order as a LinkedHashMap.
     */
    @Schema(description = "Workflow parameters",
            ref = "#/components/schemas/ParametersValue")
    private LinkedHashMap<String, String> workflowParameters;
    @Schema(description = "Engine Log Folder",
            example = "\\\\Storage\\Logs")
    private String engineLogFolder;
    @Schema(description = "Nuix Engine Folder",
            example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private String nuixEngineFolder;
    @Schema(description = "Java Folder",
            example = "C:\\Program Files\\AdoptOpenJDK\\jdk-hotspot\\bin")
    private String javaFolder;
    @Schema(description = "Notification Rule IDs",
            example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private List<String> notificationRuleIds;
    @Schema(description = "Execution Profile Status",
            example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private Status status;
    @Schema(description = "Job Progress Settings")
    private JobProgressSettings jobProgressSettings;
    @Schema(description = "Job Timeout Settings")
    private JobTimeoutSettings jobTimeoutSettings;
    @Schema(description = "Nuix Profiles",
            ref = "#/components/schemas/ProfileIds")
    private Map<String, String> nuixProfiles;
    @Schema(description = "Nuix Profiles",
            ref = "#/components/schemas/FileParameterIds")
    private Map<String, String> additionalFiles;
    @Schema(description = "Scheduler URL",
            example = "https://automate.example.com")
    private String schedulerUrl;
    @Schema(description = "Scheduler Certificate Fingerprint (SHA-512)",
            example = "e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24")
    private String schedulerCertFingeprint;

    @Schema(description = "Worker Temp Folder",
            example = "C:\\Temp\\Nuix\\Automate\\Worker")
    private String workerTempFolder;
    private String duplicateReferenceId;

    private String reference;

    private String referenceVersion;
    /**
     * A primitive, so unlike the other fields it is false until set and cannot be null.
     */
    private boolean readOnly;

    /**
     * Gives the copy four new collections filled from this model's, so adding or removing entries
     * on one side does not affect the other; the entries are shared, and every other field is as
     * super.clone() leaves it. A null collection here becomes an empty one in the copy, so
     * clone().getNotificationRuleIds() is never null even when the source's is.
     */
    @Override
    public ExecutionProfileModel clone(){
        ExecutionProfileModel clonedObject = (ExecutionProfileModel) super.clone();

        // Assigned before the null check so the copy never keeps this model's map, even when there
        // is nothing to copy.
        clonedObject.workflowParameters = new LinkedHashMap<>();

        if (workflowParameters != null) {
            clonedObject.workflowParameters.putAll(workflowParameters);
        }

        clonedObject.notificationRuleIds = new ArrayList<>();

        if (notificationRuleIds != null) {
            clonedObject.notificationRuleIds.addAll(notificationRuleIds);
        }

        clonedObject.nuixProfiles = new LinkedHashMap<>();

        if (nuixProfiles != null) {
            clonedObject.nuixProfiles.putAll(nuixProfiles);
        }

        clonedObject.additionalFiles = new LinkedHashMap<>();

        if (additionalFiles != null) {
            clonedObject.additionalFiles.putAll(additionalFiles);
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
     * When the field is unset, a new empty map is returned but not stored, so entries put into it
     * are lost; call setWorkflowParameters to keep them.
     */
    public LinkedHashMap<String, String> getWorkflowParameters() {
        if (workflowParameters != null) {
            return workflowParameters;
        } else {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Stores a normalized copy rather than the given map, so later changes to the caller's map
     * don't show here, and null is stored as an empty map.
     */
    public void setWorkflowParameters(LinkedHashMap<String, String> workflowParameters) {
        this.workflowParameters = normalizeParameterNamesStrict(workflowParameters);
    }

    /**
     * Called by {@link #setWorkflowParameters(LinkedHashMap)} to normalize names of workflow parameters
     */
    private LinkedHashMap<String, String> normalizeParameterNamesStrict(LinkedHashMap<String, String> parameters) {
        // Builds a new map in the source's key order; a null source counts as empty, so the result
        // is never null.
        LinkedHashMap<String, String> normalizedParameters = new LinkedHashMap<>();

        if (parameters == null) {
            parameters = new LinkedHashMap<>();
        }

        for (String parameterName : parameters.keySet()) {
            // Names that normalize to the same key collapse to one entry: the later value wins,
            // but the key keeps the place of the first, as LinkedHashMap.put does for an existing
            // key.
            String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);

            // Drops names whose normalized form has two characters or fewer, together with their
            // values: a key that normalizes to "ab" is skipped while "abc" is kept.
            if(normalizedParameterName.length() > 2) {
                normalizedParameters.put(normalizedParameterName, parameters.get(parameterName));
            }
        }

        return normalizedParameters;
    }

    /**
     * Returned as stored, so it may be null, unlike the workflow parameters, and the caller gets
     * the live map.
     */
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
     * Trims surrounding whitespace only on read, while the stored value keeps it. A value of
     * spaces alone reads as an empty string, not null, so setDefaults won't replace it.
     */
    public String getEngineLogFolder() {
        if (engineLogFolder != null) {
            return engineLogFolder.trim();
        } else {
            return engineLogFolder;
        }
    }

    public void setEngineLogFolder(String engineLogFolder) {
        this.engineLogFolder = engineLogFolder;
    }

    /**
     * Trimmed on read like the engine log folder, and null stays null.
     */
    public String getNuixEngineFolder() {
        if (nuixEngineFolder != null) {
            return nuixEngineFolder.trim();
        } else {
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

    /**
     * May be null here; only clone() turns a null list into an empty one.
     */
    public List<String> getNotificationRuleIds() {
        return notificationRuleIds;
    }

    public void setNotificationRuleIds(List<String> notificationRuleIds) {
        this.notificationRuleIds = notificationRuleIds;
    }

    @Override
    public String toString() {
        // Gives "executionProfile", the name and the id as shortened by FormattingUtils.getShortId
        // with a length argument of 8. Any exception while building that text puts "(N/A)" in
        // place of the id.
        try {
            return "executionProfile " + getName() + " (" + FormattingUtils.getShortId(getId(), 8) + ")";
        } catch (Exception e) {
            return "executionProfile " + getName() + " (N/A)";
        }
    }

    /**
     * Creates and stores an empty Status on first read, so this getter changes the model and never
     * returns null; a later setStatus(null) is undone by the next read.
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
        return this.jobTimeoutSettings;
    }

    public void setJobTimeoutSettings(JobTimeoutSettings jobTimeoutSettings) {
        this.jobTimeoutSettings = jobTimeoutSettings;
    }

    public String getDuplicateReferenceId() {
        return duplicateReferenceId;
    }

    public void setDuplicateReferenceId(String duplicateReferenceId) {
        this.duplicateReferenceId = duplicateReferenceId;
    }

    /**
     * JsonIgnore makes Jackson leave the reference out of the JSON it writes, and the reference
     * version getter is treated the same way.
     */
    @JsonIgnore
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @JsonIgnore
    public String getReferenceVersion() {
        return referenceVersion;
    }

    public void setReferenceVersion(String referenceVersion) {
        this.referenceVersion = referenceVersion;
    }

    public String getSchedulerUrl() {
        return schedulerUrl;
    }

    public void setSchedulerUrl(String schedulerUrl) {
        this.schedulerUrl = schedulerUrl;
    }

    public String getSchedulerCertFingeprint() {
        return schedulerCertFingeprint;
    }

    public void setSchedulerCertFingeprint(String schedulerCertFingeprint) {
        this.schedulerCertFingeprint = schedulerCertFingeprint;
    }

    /**
     * Fills only values that read as null, so any value already set, even an empty string, is
     * kept, and a second call changes nothing more.
     */
    public void setDefaults(){
        if(getName() == null){
            // Built from the current id: id "42" gives "Execution Profile 42", while an unset id
            // gives "Execution Profile null", so set the id first.
            setName("Execution Profile " + getId());
        }

        if(getDescription() == null){
            setDescription("");
        }

        // Checked through the trimming getter; which default is used depends on whether
        // SystemUtils reports Windows.
        if(getEngineLogFolder() == null){
            if(SystemUtils.getOsWindows()) {
                setEngineLogFolder("C:\\Temp\\Logs");
            } else {
                setEngineLogFolder("/var/log/nuix/automate");
            }
        }

        // Takes the path from the WorkerTempFolder enum, WINDOWS on Windows and OTHER elsewhere.
        if(getWorkerTempFolder() == null){
            if(SystemUtils.getOsWindows()) {
                setWorkerTempFolder(WorkerTempFolder.WINDOWS.getPath());
            } else {
                setWorkerTempFolder(WorkerTempFolder.OTHER.getPath());
            }
        }
    }

    public boolean getReadOnly(){
        return readOnly;
    }

    public void setReadOnly(boolean readOnly){
        this.readOnly = readOnly;
    }

    public JobProgressSettings getJobProgressSettings() {
        return this.jobProgressSettings;
    }

    public void setJobProgressSettings(JobProgressSettings jobProgressSettings) {
        this.jobProgressSettings = jobProgressSettings;
    }

    public String getWorkerTempFolder() {
        return workerTempFolder;
    }

    public void setWorkerTempFolder(String workerTempFolder) {
        this.workerTempFolder = workerTempFolder;
    }
}

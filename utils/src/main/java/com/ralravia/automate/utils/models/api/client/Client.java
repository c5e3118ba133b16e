/*
 * Models a client with its settings, parameter constraints and status, and inherits user
 * permissions from UserPermissionModel. clone() builds a copy whose parameter, header and workflow
 * maps are new containers, so edits to the copy's maps do not reach the original. cloneLimited()
 * builds a new Client with only the identity fields, the enabled flag and copied permissions.
 * setDefaults() fills the name, description and enabled flag when they are null, and getStatus()
 * creates a Status on first use so callers never receive null.
 */
package com.ralravia.automate.utils.models.api.client;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Client extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Client Name", example = "Project Lemon")
    private String name;
    @Schema(description = "Client Description", example = "This client has a description")
    private String description;
    @Schema(description = "Is Client Enabled?", example = "true")
    private Boolean enabled;
    @Schema(description = "Default Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
    private String defaultResourcePoolId;
    @Schema(description = "Default Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String defaultExecutionProfileId;
    @Schema(description = "Reference", example = "Internal reference")
    private String reference;
    /**
     * Maps each parameter name to the list of values accepted for it.
     */
    @Schema(description = "Allowed Parameter Values", ref = "#/components/schemas/ParametersAllowedValues")
    private Map<String, List<String>> allowedParameterValues;
    @Schema(description = "Required Metadata Headers", ref = "#/components/schemas/HeadersWithRegex")
    private Map<String, String> requiredMetadataHeaders;
    @Schema(description = "Workflow parameters", ref = "#/components/schemas/ParametersValue")
    private LinkedHashMap<String, String> workflowParameters;
    @Schema(description = "Client Status")
    private Status status;

    @Override
    public Client clone() {
        // super.clone() comes from UserPermissionModel; the fields below are then replaced where
        // the copy must not share containers with this object.
        Client clonedObject = (Client) super.clone();
        // Always a fresh TreeMap, so the copy's keys are sorted and the map is empty rather than
        // null when this one is null.
        clonedObject.allowedParameterValues = new TreeMap<>();
        if (allowedParameterValues != null) {
            for (String allowedParameterName : allowedParameterValues.keySet()) {
                List<String> allowedValues = allowedParameterValues.get(allowedParameterName);

                // Each value list is copied, so adding to or removing from a list in the copy
                // leaves this object's list unchanged; a null list throws NullPointerException in
                // addAll.
                List<String> clonedAllowedValues = new ArrayList<>();
                clonedAllowedValues.addAll(allowedValues);

                clonedObject.allowedParameterValues.put(allowedParameterName, clonedAllowedValues);
            }
        }
        // Copied only when present; when null, the copy keeps whatever super.clone() gave it.
        if (this.requiredMetadataHeaders != null) {
            clonedObject.requiredMetadataHeaders = new HashMap<>(this.requiredMetadataHeaders);
        }
        // Starts as an empty LinkedHashMap so the copy never holds null, then is replaced by an
        // insertion-ordered copy when this object has parameters.
        clonedObject.workflowParameters = new LinkedHashMap<>();
        if (workflowParameters != null) {
            clonedObject.workflowParameters = new LinkedHashMap<>(this.workflowParameters);
        }
        return clonedObject;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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

    public String getDefaultResourcePoolId() {
        return defaultResourcePoolId;
    }

    public void setDefaultResourcePoolId(String defaultResourcePoolId) {
        this.defaultResourcePoolId = defaultResourcePoolId;
    }

    public String getDefaultExecutionProfileId() {
        return defaultExecutionProfileId;
    }

    public void setDefaultExecutionProfileId(String defaultExecutionProfileId) {
        this.defaultExecutionProfileId = defaultExecutionProfileId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Map<String, List<String>> getAllowedParameterValues() {
        return allowedParameterValues;
    }

    public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
        this.allowedParameterValues = allowedParameterValues;
    }

    public Map<String, String> getRequiredMetadataHeaders() {
        return requiredMetadataHeaders;
    }

    public void setRequiredMetadataHeaders(Map<String, String> requiredMetadataHeaders) {
        this.requiredMetadataHeaders = requiredMetadataHeaders;
    }

    public LinkedHashMap<String, String> getWorkflowParameters() {
        return workflowParameters;
    }

    public void setWorkflowParameters(LinkedHashMap<String, String> workflowParameters) {
        this.workflowParameters = workflowParameters;
    }

    /**
     * Creates and stores a new Status the first time it is read while null, so this getter changes
     * the object.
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

    /**
     * Fills only null fields; an id of abc with no name gives the name Client abc, and a null id
     * gives Client null.
     */
    public void setDefaults() {
        if (getName() == null) {
            setName("Client " + getId());
        }
        if (getDescription() == null) {
            setDescription("");
        }
        if (getEnabled() == null) {
            setEnabled(false);
        }
    }

    /**
     * Returns a new Client carrying id, name, description, enabled and the result of
     * cloneUserPermissions(); every other field stays null, so reading status from it creates a
     * fresh Status.
     */
    public Client cloneLimited() {
        Client limited = new Client();
        limited.id = this.id;
        limited.name = this.name;
        limited.description = this.description;
        limited.enabled = this.enabled;
        limited.setUserPermissions(cloneUserPermissions());
        return limited;
    }
}

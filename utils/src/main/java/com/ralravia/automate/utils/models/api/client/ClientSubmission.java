/*
 * Carries the fields a caller supplies for a client: name, description, enabled flag, default
 * resource pool and execution profile IDs, a reference, allowed parameter values, required
 * metadata headers and workflow parameters. It matches Client without the id, status and user
 * permissions. Every accessor stores or returns the value as given, with no copying, validation or
 * defaults, so a null stays null here; Client.setDefaults() shows the defaults a Client gets for a
 * null name, description and enabled flag.
 */
package com.ralravia.automate.utils.models.api.client;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientSubmission implements Serializable, Cloneable {
    @Schema(description = "Client Name", example = "Project Lemon")
    private String name;
    @Schema(description = "Client Description", example = "This client has a description")
    private String description;
    /**
     * A Boolean, so it can be null as well as true or false.
     */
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
    /**
     * Maps each header name to a string value, described by the HeadersWithRegex schema.
     */
    @Schema(description = "Required Metadata Headers", ref = "#/components/schemas/HeadersWithRegex")
    private Map<String, String> requiredMetadataHeaders;
    /**
     * Insertion-ordered map of workflow parameter names to values.
     */
    @Schema(description = "Workflow parameters", ref = "#/components/schemas/ParametersValue")
    private LinkedHashMap<String, String> workflowParameters;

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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

    /**
     * Returns the stored map itself, not a copy, so edits made by the caller change this
     * submission.
     */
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

    /**
     * Accepts only a LinkedHashMap, so the stored parameters keep their insertion order.
     */
    public void setWorkflowParameters(LinkedHashMap<String, String> workflowParameters) {
        this.workflowParameters = workflowParameters;
    }
}

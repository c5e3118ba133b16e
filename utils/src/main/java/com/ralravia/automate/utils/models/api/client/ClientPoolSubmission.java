/*
 * Carries the fields a caller supplies for a client pool: name, description, member client IDs,
 * allowed parameter values, required metadata headers and workflow parameters. It has no id,
 * status or permissions, and its accessors store and return the given collections as they are,
 * without copying or defaults.
 */
package com.ralravia.automate.utils.models.api.client;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientPoolSubmission implements Serializable, Cloneable {
    @Schema(description = "Client Pool Name", example = "Category A Clients")
    private String name;
    @Schema(description = "Client Pool Description", example = "This client pool is for clients of category A")
    private String description;
    /**
     * Client IDs to include in the pool; a Set keeps each ID once.
     */
    @Schema(description = "Client IDs")
    private Set<String> clientIds;
    /**
     * Maps each parameter name to the values it may take.
     */
    @Schema(description = "Allowed Parameter Values", ref = "#/components/schemas/ParametersAllowedValues")
    private Map<String, List<String>> allowedParameterValues;
    /**
     * Maps each header name to a string value, described by the HeadersWithRegex schema.
     */
    @Schema(description = "Required Metadata Headers", ref = "#/components/schemas/HeadersWithRegex")
    private Map<String, String> requiredMetadataHeaders;
    /**
     * A LinkedHashMap, so the parameters keep the order in which they were put.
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

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        this.clientIds = clientIds;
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

    /**
     * Returns the stored map itself, so changes made by the caller affect this submission.
     */
    public LinkedHashMap<String, String> getWorkflowParameters() {
        return workflowParameters;
    }

    public void setWorkflowParameters(LinkedHashMap<String, String> workflowParameters) {
        this.workflowParameters = workflowParameters;
    }
}

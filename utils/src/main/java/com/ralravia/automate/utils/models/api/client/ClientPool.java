/*
 * Models a named group of client IDs with the same parameter, header, workflow and status settings
 * as a single client, plus inherited user permissions. clone() copies the collections into new
 * containers, and cloneLimited() keeps only the identity fields and permissions, with an empty
 * member set. setDefaults() fills a null name, description or client ID set, and getStatus()
 * creates a Status the first time it is read while null.
 */
package com.ralravia.automate.utils.models.api.client;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ClientPool extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "Client Pool ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Client Pool Name", example = "Category A Clients")
    private String name;
    @Schema(description = "Client Pool Description", example = "This client pool is for clients of category A")
    private String description;
    /**
     * IDs of member clients; as a Set, a repeated ID is held once.
     */
    @Schema(description = "Client IDs")
    private Set<String> clientIds;
    @Schema(description = "Allowed Parameter Values", ref = "#/components/schemas/ParametersAllowedValues")
    private Map<String, List<String>> allowedParameterValues;
    @Schema(description = "Required Metadata Headers", ref = "#/components/schemas/HeadersWithRegex")
    private Map<String, String> requiredMetadataHeaders;
    @Schema(description = "Workflow parameters", ref = "#/components/schemas/ParametersValue")
    private LinkedHashMap<String, String> workflowParameters;
    @Schema(description = "Client Pool Status")
    private Status status;

    @Override
    public ClientPool clone() {
        ClientPool clonedObject = (ClientPool) super.clone();
        // Always a fresh TreeMap with each value list copied, so the copy is sorted by parameter
        // name and is empty rather than null; a null value list throws NullPointerException.
        clonedObject.allowedParameterValues = new TreeMap<>();
        if (allowedParameterValues != null) {
            for (String allowedParameterName : allowedParameterValues.keySet()) {
                List<String> allowedValues = allowedParameterValues.get(allowedParameterName);
                List<String> clonedAllowedValues = new ArrayList<>();
                clonedAllowedValues.addAll(allowedValues);
                clonedObject.allowedParameterValues.put(allowedParameterName, clonedAllowedValues);
            }
        }
        // Headers and workflow parameters are copied only when present; unlike Client.clone(), a
        // null workflow map is left as super.clone() set it rather than made empty.
        if (this.requiredMetadataHeaders != null) {
            clonedObject.requiredMetadataHeaders = new HashMap<>(this.requiredMetadataHeaders);
        }
        if (workflowParameters != null) {
            clonedObject.workflowParameters = new LinkedHashMap<>(this.workflowParameters);
        }
        // Member IDs always go into a new HashSet, so the copy never has a null set and adding
        // members to it does not change this pool.
        clonedObject.clientIds = new HashSet<>();
        if (clientIds != null) {
            clonedObject.clientIds.addAll(this.clientIds);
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

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    @Override
    public String toString() {
        // Shows only the name, e.g. Client Pool Category A Clients; a null name prints as null.
        return "Client Pool " + this.name;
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
     * Fills only null fields: the name becomes Client Pool followed by the id, the description
     * becomes empty, and the client IDs become an empty set.
     */
    public void setDefaults() {
        if (getName()== null) {
            setName("Client Pool " + getId());
        }
        if (getDescription() == null) {
            setDescription("");
        }
        if (getClientIds() == null) {
            setClientIds(new HashSet<>());
        }
    }

    /**
     * Returns a pool with id, name, description and copied permissions, plus an empty client ID
     * set instead of the real members; the parameter, header, workflow and status fields stay
     * null.
     */
    public ClientPool cloneLimited() {
        ClientPool limited = new ClientPool();
        limited.id = this.id;
        limited.name = this.name;
        limited.description = this.description;
        limited.setUserPermissions(cloneUserPermissions());
        limited.clientIds = new HashSet<>();
        return limited;
    }
}

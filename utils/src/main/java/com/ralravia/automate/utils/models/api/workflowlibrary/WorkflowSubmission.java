/*
 * Holds the fields a caller supplies for a workflow: name, description, library, enabled flag,
 * operations XML, allowed parameter values and icon. It has no id, usage, execution modes, session
 * parameters, prerequisites or last-modified time, all of which Workflow carries. It has only
 * plain getters and setters, with no defaults or checks, so every field may be null.
 */
package com.ralravia.automate.utils.models.api.workflowlibrary;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WorkflowSubmission implements Serializable, Cloneable {
    @Schema(description = "Workflow Name", example = "Standard Processing")
    private String name;
    @Schema(description = "Workflow Description", example = "This workflow processes data using standard settings")
    private String description;
    @Schema(description = "Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryId;
    /**
     * Boxed, so null means the flag was not given; unlike Workflow there is no setDefaults here to
     * turn it into false.
     */
    @Schema(description = "Is Workflow Enabled?", example = "true")
    private Boolean enabled;
    @Schema(description = "Workflow Operations (RFN XML format)")
    private String operationsXml;
    /**
     * Keys are parameter names mapped to their allowed values, in the same form as Workflow's
     * field of this name.
     */
    @Schema(description = "Allowed Parameter Values", ref = "#/components/schemas/ParametersAllowedValues")
    private Map<String, List<String>> allowedParameterValues;

    @Schema(description = "Workflow Icon")
    private String icon;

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

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getOperationsXml() {
        return operationsXml;
    }

    public void setOperationsXml(String operationsXml) {
        this.operationsXml = operationsXml;
    }

    public Map<String, List<String>> getAllowedParameterValues() {
        return allowedParameterValues;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to that map show up here.
     */
    public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
        this.allowedParameterValues = allowedParameterValues;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Stores the icon string as given, with no conversion or check.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }
}

package com.ralravia.automate.utils.models.api.workflowlibrary;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Create or update request for a workflow library; it has no id, which WorkflowLibrary has.
 */
public class WorkflowLibrarySubmission implements Serializable {
    /**
     * Nothing here validates the fields, so name and description may arrive null or empty.
     */
    @Schema(description= "Workflow Library Name", example = "Processing Workflows")
    private String name;
    @Schema(description= "Workflow Library Description", example = "This library contains workflows used for processing")
    private String description;
    /**
     * A boxed Boolean, so a request that omits it leaves null rather than false.
     */
    @Schema(description = "Is Workflow Library Enabled?", example = "true")
    private Boolean enabled;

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
}

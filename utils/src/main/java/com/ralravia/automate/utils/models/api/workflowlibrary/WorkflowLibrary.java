package com.ralravia.automate.utils.models.api.workflowlibrary;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * API model of a workflow library with the user permissions inherited from UserPermissionModel.
 */
public class WorkflowLibrary extends UserPermissionModel implements Serializable {
    @Schema(description= "Workflow Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description= "Workflow Library Name", example = "Processing Workflows")
    private String name;
    @Schema(description= "Workflow Library Description", example = "This library contains workflows used for processing")
    private String description;
    @Schema(description = "Is Workflow Library Enabled?", example = "true")
    private Boolean enabled;

    public WorkflowLibrary() { }
    /**
     * Copies only the four library fields; the user permissions are not carried over to the new
     * object.
     */
    public WorkflowLibrary(WorkflowLibrary library) {
        id = library.id;
        name = library.name;
        description = library.description;
        enabled = library.enabled;
    }

    /**
     * @return Boolean - true if the library is enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Library enabled value.
     * @param isEnabled
     */
    public void setEnabled(Boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * @return String - Id value for a the library.
     */
    public String getId() {
        return id;
    }

    /**
     * Set library id value.
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return String - Current library name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set library name.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return String - Library description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set library description.
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sets properties values if default values exist for them and are null.
     */
    public void setDefaults() {
        if(getName() == null) {
            setName("Library " + getId());
        }
        if(getDescription() == null){
            setDescription("");
        }
        if(getEnabled() == null){
            setEnabled(false);
        }
    }

    /**
     * Clone with the library fields and a copy of the user permissions.
     * @return {WorkflowLibrary}
     */
    public WorkflowLibrary cloneLimited() {
        WorkflowLibrary clone = new WorkflowLibrary();
        clone.id = this.id;
        clone.name = this.name;
        clone.description = this.description;
        clone.enabled = this.enabled;

        clone.setUserPermissions(cloneUserPermissions());
        return clone;
    }
}

/*
 * Holds one workflow of a library as it is exchanged over the API. It carries identity, owning
 * library, enabled flag, operations XML, allowed parameter values, two execution modes, session
 * parameters, prerequisites, icon and a last-modified time in epoch milliseconds. It extends the
 * user permission model, so permissions travel with it. clone() rebuilds the session parameter and
 * prerequisite lists so the copy's lists are its own, while cloneLimited() builds a smaller copy
 * that shares the session parameter list. setDefaults() fills a missing name, description, enabled
 * flag and usage.
 */
package com.ralravia.automate.utils.models.api.workflowlibrary;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.workflow.ExecutionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Workflow extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "Workflow ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Workflow Name", example = "Standard Processing")
    private String name;
    @Schema(description = "Workflow Description", example = "This workflow processes data using standard settings")
    private String description;
    @Schema(description = "Workflow Usage", example = "This workflow is used to process data")
    private String usage;
    @Schema(description = "Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryId;
    @Schema(description = "Is Workflow Enabled?", example = "true")
    private Boolean enabled;
    @Schema(description = "Workflow Operations (RFN XML format)")
    private String operationsXml;
    /**
     * Maps a parameter key to the list of values allowed for it; neither clone method builds a new
     * map for it.
     */
    @Schema(description = "Allowed Parameter Values", ref="#/components/schemas/ParametersAllowedValues")
    private Map<String, List<String>> allowedParameterValues;
    /**
     * Kept separate from executionMode, which has its own accessor; cloneLimited copies neither of
     * the two.
     */
    @Schema(description = "Workflow Execution Mode")
    private ExecutionMode explicitExecutionMode;
    @Schema(description = "Engine Execution Mode")
    private ExecutionMode executionMode;
    /**
     * Set when the object is built to the current UTC time in milliseconds, so a new Workflow,
     * including the one cloneLimited creates, carries its creation time until setLastModified
     * replaces it.
     */
    @Schema(description = "Last Modified (Epoch)", example = "1641034800000")
    private Long lastModified = DateTime.now(DateTimeZone.UTC).getMillis();
    @Schema(description = "Session Parameters")
    private List<Parameter> sessionParameters;
    @Schema(description = "Workflow Prerequisites", example = "[\"Automate 7.0 or later\", \"Premium-edition license\"]")
    private List<String> prerequisites;
    @Schema(description = "Workflow Icon")
    private String icon;

    @Override
    public Workflow clone() {
        // The superclass clone supplies the base copy; only the two lists below are then replaced,
        // and every other field keeps what that call produced.
        Workflow clonedObject = (Workflow) super.clone();
        // A null list in the original becomes an empty list in the clone, so the clone never holds
        // null here.
        clonedObject.sessionParameters = new ArrayList<Parameter>();
        if(sessionParameters != null){
            for(Parameter parameter : sessionParameters){
                // Each entry goes through the Parameter copy constructor instead of being added as
                // is, so the clone's list does not hold the original's Parameter objects.
                clonedObject.sessionParameters.add(new Parameter(parameter));
            }
        }
        clonedObject.prerequisites = new ArrayList<String>();
        if(prerequisites != null){
            for (String prerequisite : prerequisites){
                // Strings are immutable, so adding the same references is enough to make the new
                // list independent.
                clonedObject.prerequisites.add(prerequisite);
            }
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

    public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
        this.allowedParameterValues = allowedParameterValues;
    }

    public List<Parameter> getSessionParameters() {
        // Creates and stores an empty list on first access, so this never returns null and items
        // added to the returned list stay on the workflow.
        if(sessionParameters == null) {
            sessionParameters = new ArrayList<Parameter>();
        }
        return sessionParameters;
    }

    /**
     * May store null; the next getSessionParameters call then replaces it with an empty list.
     */
    public void setSessionParameters(List<Parameter> parameters) {
        sessionParameters = parameters;
    }

    /**
     * Only null fields are filled; e.g. id "abc" with no name gets the name "Workflow abc", and a
     * null id gives "Workflow null".
     */
    public void setDefaults() {
        if(getName() == null)
            setName("Workflow " + getId());
        if(getDescription() == null)
            setDescription("");
        if(getEnabled() == null)
            setEnabled(false);
        if (getUsage() == null)
            setUsage("");
        // Execution modes get no defaults.
    }

    public ExecutionMode getExplicitExecutionMode() {
        return explicitExecutionMode;
    }

    public void setExplicitExecutionMode(ExecutionMode executionMode) {
        this.explicitExecutionMode = executionMode;
    }

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    /**
     * Returns a primitive, so a null field is first replaced with 0 and stored; after this call
     * the field is never null.
     */
    public long getLastModified() {
        if (lastModified == null)
            lastModified = 0L;
        return lastModified;
    }

    /**
     * A null argument is stored as 0, keeping the field non-null so getLastModified can return it
     * as a primitive.
     */
    public void setLastModified(Long lastModified) {
        if(null != lastModified) {
            this.lastModified = lastModified;
        } else {
            this.lastModified = 0L;
        }
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public List<String> getPrerequisites() {
        return prerequisites;
    }

    public void setPrerequisites(List<String> prerequisites) {
        this.prerequisites = prerequisites;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Clone omitting fields such as the operations XML, allowed parameter values,
     * execution modes, usage and prerequisites. The session parameter list is shared.
     * @return {Workflow}
     */
    public Workflow cloneLimited() {
        // Built through the constructor, so lastModified is the current time rather than this
        // object's value.
        Workflow clone = new Workflow();
        clone.id = this.id;
        clone.name = this.name;
        clone.description = this.description;
        clone.enabled = this.enabled;
        clone.libraryId = this.libraryId;
        // The same list object is assigned, so adding to or removing from one workflow's session
        // parameters changes the other's too.
        clone.sessionParameters = this.sessionParameters;
        clone.icon = this.icon;

        // The permissions come from cloneUserPermissions on this object and are set on the new
        // workflow.
        clone.setUserPermissions(cloneUserPermissions());
        return clone;
    }
}

package com.ralravia.automate.scheduler.workflow;

import com.google.gson.annotations.JsonAdapter;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.serialization.OperationListAdapter;
import com.ralravia.automate.workflow.core.execution.workflow.OperationList;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Request body for submitting a workflow built in the workflow builder. Every field may be null; a
 * submission built from a Workflow fills only description, usage, prerequisites and operations.
 */
public class WorkflowBuilderSubmission extends UserPermissionModel
{
    @Schema(description = "Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryId;

    @Schema(description = "Workflow ID", example = "11111111-1111-1111-1111-111111111111")
    private String workflowId;

    @Schema(description = "Workflow Name", example = "Standard Processing")
    private String workflowName;

    @Schema(description = "Workflow Execution Mode")
    private ExecutionMode explicitExecutionMode;

    @Schema(description = "Workflow Name", example = "True")
    private Boolean enabled;

    @Schema(description = "Workflow Description", example = "This workflow processes data using standard settings")
    private String description;

    @Schema(description = "Workflow Prerequisites")
    private List<String> prerequisites;

    @Schema(description = "Workflow Usage", example = "This workflow is used to process data")
    private String usage;

    @Schema(description = "Workflow Operations")
    @JsonAdapter(OperationListAdapter.class)
    private OperationList operations;

    @Schema(description = "Last Modified (Epoch)", example = "1641034800000")
    private Long lastModified;

    @Schema(description = "icon")
    private String icon;

    /**
     * Creates a new instance of the WorkflowBuilderSubmission class.
     */
    public WorkflowBuilderSubmission()
    {}

    /**
     * Creates a new instance of the WorkflowBuilderSubmission class.
     *
     * @param workflow The workflow to create the submission from.
     */
    public WorkflowBuilderSubmission(Workflow workflow)
    {
        // Library ID, workflow ID, name, execution mode, enabled flag, last modified and icon are
        // not taken from the workflow and stay null until set.
        this.description = workflow.getDescription();
        this.usage = workflow.getUsage();
        // Copies the prerequisites into a new list so later edits to this submission's list do not
        // change the source workflow. A null prerequisite list throws NullPointerException here.
        this.prerequisites = new ArrayList<>(workflow.getPrerequisites());
        // Wraps the workflow's operations in a new OperationList so the submission holds its own
        // list object rather than the workflow's.
        this.operations = new OperationList(workflow.getOperations());
    }

    /**
     * Gets the library ID.
     *
     * @return The library ID.
     */
    public String getLibraryId()
    {
        return libraryId;
    }

    /**
     * Sets the library ID.
     *
     * @param libraryId The library ID to set.
     */
    public void setLibraryId(String libraryId)
    {
        this.libraryId = libraryId;
    }

    /**
     * Gets the workflow ID.
     *
     * @return The workflow ID.
     */
    public String getWorkflowId()
    {
        return workflowId;
    }

    /**
     * Sets the workflow ID.
     *
     * @param workflowId The workflow ID to set.
     */
    public void setWorkflowId(String workflowId)
    {
        this.workflowId = workflowId;
    }

    /**
     * Gets the workflow name.
     *
     * @return The workflow name.
     */
    public String getWorkflowName()
    {
        return workflowName;
    }

    /**
     * Sets the workflow name.
     *
     * @param workflowName The workflow name to set.
     */
    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    /**
     * Gets the explicit execution mode.
     *
     * @return The explicit execution mode.
     */
    public ExecutionMode getExplicitExecutionMode()
    {
        return explicitExecutionMode;
    }

    /**
     * Sets the explicit execution mode.
     *
     * @param explicitExecutionMode The explicit execution mode to set.
     */
    public void setExplicitExecutionMode(ExecutionMode explicitExecutionMode)
    {
        this.explicitExecutionMode = explicitExecutionMode;
    }

    /**
     * Gets the enabled value.
     *
     * @return The enabled value.
     */
    public Boolean getEnabled()
    {
        return enabled;
    }

    /**
     * Sets the enabled value.
     *
     * @param enabled The enabled value to set.
     */
    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Gets the description.
     *
     * @return The description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description The description to set.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Gets the prerequisites.
     *
     * @return The prerequisites.
     */
    public List<String> getPrerequisites()
    {
        // Returns the stored list itself, so changes made by the caller affect this submission.
        return prerequisites;
    }

    /**
     * Sets the prerequisites.
     *
     * @param prerequisites The prerequisites to set.
     */
    public void setPrerequisites(List<String> prerequisites)
    {
        // Stores the given list without copying it, unlike the Workflow constructor.
        this.prerequisites = prerequisites;
    }

    /**
     * Gets the usage.
     *
     * @return The usage.
     */
    public String getUsage()
    {
        return usage;
    }

    /**
     * Sets the usage.
     *
     * @param usage The usage to set.
     */
    public void setUsage(String usage)
    {
        this.usage = usage;
    }

    /**
     * Gets the operations.
     *
     * @return The operations.
     */
    public OperationList getOperations()
    {
        return operations;
    }

    /**
     * Sets the operations.
     *
     * @param operations The operations to set.
     */
    public void setOperations(OperationList operations)
    {
        this.operations = operations;
    }

    /**
     * Gets the last modified time in epoch milliseconds, or null if unset.
     */
    public Long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(Long lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * Gets the icon value, or null if unset.
     */
    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }
}

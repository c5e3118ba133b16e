package com.ralravia.automate.utils.models.api.workflowlibrary;

/**
 * Model wrapping the icon of a Workflow.
 */
public class WorkflowIcon {
    private String icon;

    /**
     * Takes only the icon from the workflow; a null workflow throws here.
     */
    public WorkflowIcon(Workflow workflow) {
        this.icon = workflow.getIcon();
    }

    public WorkflowIcon() {
        // Empty constructor.
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}

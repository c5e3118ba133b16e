/*
 * Pairs the id of a workflow in the library with its workflow XML text, and can be serialized. The
 * no-argument constructor leaves both null for setters to fill.
 */
package com.ralravia.automate.utils.models.internal.job;

import java.io.Serializable;

public class JobWorkflowModel implements Serializable
{
    private String libraryWorkflowId;
    private String workflowXml;

    public JobWorkflowModel()
    {

    }

    public JobWorkflowModel(String libraryWorkflowId, String workflowXml)
    {
        this.libraryWorkflowId = libraryWorkflowId;
        this.workflowXml = workflowXml;
    }

    public String getLibraryWorkflowId()
    {
        return libraryWorkflowId;
    }

    public void setLibraryWorkflowId(String libraryWorkflowId)
    {
        this.libraryWorkflowId = libraryWorkflowId;
    }

    public String getWorkflowXml()
    {
        return workflowXml;
    }

    public void setWorkflowXml(String workflowXml)
    {
        this.workflowXml = workflowXml;
    }

    /**
     * Prints the whole workflow XML, so the output grows with the workflow. A null field prints as
     * the text null.
     */
    @Override public String toString()
    {
        return "JobWorkflowModel{" +
                "libraryWorkflowId='" + libraryWorkflowId + '\'' +
                ", workflowXml='" + workflowXml + '\'' +
                '}';
    }
}

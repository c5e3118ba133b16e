package com.ralravia.automate.workflow.core.execution.operations;

import java.util.List;

/**
 * The details of a Relativity view: the names of its viewable fields and the artifact type id of
 * the objects it lists.
 */
public class RelativityView {
    /**
     * This is null until setFields is called. The list is stored as given.
     */
    private List<String> fields;
    /**
     * This is a boxed Long, so it stays null until it is set.
     */
    private Long artifactTypeId;

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public Long getArtifactTypeId() {
        return artifactTypeId;
    }

    public void setArtifactTypeId(Long artifactTypeId) {
        this.artifactTypeId = artifactTypeId;
    }
}

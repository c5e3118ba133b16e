/*
 * Holds one result row: an artifact id plus field values keyed by field name.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import java.util.HashMap;
import java.util.Map;

public class EligibleResult {
    private long artifactId;
    private Map<String, String> fieldValues;

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show here.
     */
    public EligibleResult(long artifactId, Map<String, String> fieldValues) {
        this.artifactId = artifactId;
        this.fieldValues = fieldValues;
    }

    /**
     * Starts with an empty map and artifactId 0, so getFieldValues returns non-null until the map
     * is replaced.
     */
    public EligibleResult() {
        this.fieldValues = new HashMap<>();
    }

    public long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    public Map<String, String> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(Map<String, String> fieldValues) {
        this.fieldValues = fieldValues;
    }
}

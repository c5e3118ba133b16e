/*
 * Describes one document field by name, optional artifact id and value type. The fields have no
 * defaults, so anything a constructor or setter leaves out stays null.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

public class DocumentField {
    private String name;
    private Long artifactId;
    private RelativityFieldValueType fieldType;

    /**
     * Leaves every field null until the setters are called.
     */
    public DocumentField() {
    }

    /**
     * Leaves artifactId null, so callers must handle a field that is known only by name.
     */
    public DocumentField(String name, RelativityFieldValueType fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    public DocumentField(String name, Long artifactId, RelativityFieldValueType fieldType) {
        this.name = name;
        this.artifactId = artifactId;
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RelativityFieldValueType getFieldType() {
        return fieldType;
    }

    public void setFieldType(RelativityFieldValueType fieldType) {
        this.fieldType = fieldType;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }
}

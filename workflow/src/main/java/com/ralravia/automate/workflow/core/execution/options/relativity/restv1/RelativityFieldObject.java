/*
 * Holds one field description read from JSON: Gson matches each capitalised key named in
 * @SerializedName to a private field, and the getters and setters read and write those fields with
 * no checks. Every value is a boxed type or a reference, so a key missing from the JSON leaves its
 * field null rather than zero or empty.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RelativityFieldObject {

    @SerializedName("ArtifactID")
    private Long artifactID;
    @SerializedName("FieldCategory")
    private String fieldCategory;
    @SerializedName("FieldType")
    private String fieldType;
    /**
     * Declared as a list of Object, so Gson fills it with whatever generic values it builds for
     * untyped JSON, and it stays null when the key is absent.
     */
    @SerializedName("Guids")
    private List<Object> guids = null;
    @SerializedName("Name")
    private String name;
    @SerializedName("ViewFieldID")
    private Long viewFieldID;

    public Long getArtifactID() {
        return artifactID;
    }

    public void setArtifactID(Long artifactID) {
        this.artifactID = artifactID;
    }

    public String getFieldCategory() {
        return fieldCategory;
    }

    public void setFieldCategory(String fieldCategory) {
        this.fieldCategory = fieldCategory;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public List<Object> getGuids() {
        return guids;
    }

    public void setGuids(List<Object> guids) {
        this.guids = guids;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getViewFieldID() {
        return viewFieldID;
    }

    public void setViewFieldID(Long viewFieldID) {
        this.viewFieldID = viewFieldID;
    }

}

/*
 * Holds one Relativity field description that Gson maps to and from JSON, where each
 * @SerializedName key, such as "Field Type", links a spaced JSON name to a plain Java field. The
 * getters and setters only read and assign, with no checks.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.rsapi;

import com.google.gson.annotations.SerializedName;

/**
 * A Relativity API related object that represents a specific field and
 * its data.
 */
public class ApiField {
    //region Properties
    @SerializedName("Name")
    private String name;

    @SerializedName("Field Type")
    private String type;

    /**
     * The GUIDs are kept as a single string, not split into a list.
     */
    @SerializedName("Field Guids")
    private String guids;

    /**
     * As a primitive long, this stays 0 when the JSON key is absent, never null.
     */
    @SerializedName("Field Artifact ID")
    private long artifactId;
    //endregion

    //region Getters & Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGuids() {
        return guids;
    }

    public void setGuids(String guids) {
        this.guids = guids;
    }

    public long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }
    //endregion
}

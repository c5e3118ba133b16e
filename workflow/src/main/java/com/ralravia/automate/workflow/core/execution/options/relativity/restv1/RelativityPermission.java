package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson holder for one named permission of a group (tab, browser, mass action or admin), with its
 * child permissions.
 */
public class RelativityPermission implements Serializable {
    /**
     * Boxed fields stay null when the key is missing from the JSON, so unboxing them can throw.
     */
    @SerializedName("ArtifactID")
    private Long artifactID;
    @SerializedName("Name")
    private String name;
    @SerializedName("Selected")
    private Boolean selected;
    @SerializedName("Editable")
    private Boolean editable;
    /**
     * Children are the same type, so permissions nest to any depth. A node without the key has a
     * null list.
     */
    @SerializedName("Children")
    private List<RelativityPermission> children;

    public String getName() {
        return name;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public List<RelativityPermission> getChildren() {
        return children;
    }

    public void setChildren(List<RelativityPermission> children) {
        this.children = children;
    }
}

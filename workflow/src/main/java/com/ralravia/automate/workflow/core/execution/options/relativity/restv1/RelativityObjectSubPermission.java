package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson holder for a sub-permission or custom permission of an object permission.
 */
public class RelativityObjectSubPermission implements Serializable {
    /**
     * Boxed types keep a key that is absent from the JSON as null, not as false or zero.
     */
    @SerializedName("PermissionID")
    private Long permissionID;
    @SerializedName("Name")
    private String name;
    @SerializedName("Selected")
    private Boolean selected;
    @SerializedName("Editable")
    private Boolean editable;

    public String getName() {
        return name;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}

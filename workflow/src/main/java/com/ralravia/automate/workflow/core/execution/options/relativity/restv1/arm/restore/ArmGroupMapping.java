/*
 * Pairs an automatic-mapping switch with an explicit list of group mappings for a restore, both
 * serialized by Gson under the annotated keys.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArmGroupMapping {
    @SerializedName("AutoMapGroups")
    private Boolean autoMapGroups;
    /**
     * The elements are untyped, so when Gson reads them, JSON objects arrive as maps rather than
     * as a dedicated class.
     */
    @SerializedName("GroupMappings")
    private List<Object> groupMappings = null;

    public ArmGroupMapping() {
    }

    public Boolean getAutoMapGroups() {
        return autoMapGroups;
    }

    public void setAutoMapGroups(Boolean autoMapGroups) {
        this.autoMapGroups = autoMapGroups;
    }


    public List<Object> getGroupMappings() {
        return groupMappings;
    }

    public void setGroupMappings(List<Object> groupMappings) {
        this.groupMappings = groupMappings;
    }

}

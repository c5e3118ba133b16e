/*
 * Mirrors the group-mapping shape for users: an automatic-mapping switch plus an explicit untyped
 * mapping list, both bound by Gson to the annotated keys.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm.restore;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArmUserMapping {
    @SerializedName("AutoMapUsers")
    private Boolean autoMapUsers;
    /**
     * Starts null, not empty, so unless it is set, the key is left out under Gson defaults.
     */
    @SerializedName("UserMappings")
    private List<Object> userMappings = null;


    public Boolean getAutoMapUsers() {
        return autoMapUsers;
    }

    public void setAutoMapUsers(Boolean autoMapUsers) {
        this.autoMapUsers = autoMapUsers;
    }


    public List<Object> getUserMappings() {
        return userMappings;
    }

    public void setUserMappings(List<Object> userMappings) {
        this.userMappings = userMappings;
    }

}

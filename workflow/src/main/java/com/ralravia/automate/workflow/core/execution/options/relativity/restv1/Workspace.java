package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for a workspace as returned by the environment API; only its name is read.
 */
public class Workspace {
    /**
     * Gson skips unknown keys, so the other workspace fields in the response are simply dropped.
     */
    @SerializedName("Name")
    private String name;

    public String getName() {
        return name;
    }
}

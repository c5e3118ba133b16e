package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson holder for the type choice of a user, as read from and sent back to Relativity.
 */
public class RelativityUserType implements Serializable {
    /**
     * There are no accessors. Gson reads and writes these fields directly by reflection.
     */
    @SerializedName("ArtifactID")
    private Long artifactID;
    @SerializedName("Name")
    private String name;
}

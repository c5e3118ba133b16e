package com.ralravia.automate.workflow.core.execution.options.relativity.restv1.arm;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the stage a job is in: its name and its position among the job's stages.
 */
public class CurrentArmJobStatus {
    @SerializedName("Name")
    private String name;
    /**
     * This is boxed, so a missing Order stays null. Unboxing it then throws a
     * NullPointerException.
     */
    @SerializedName("Order")
    private Integer order;

    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }
}

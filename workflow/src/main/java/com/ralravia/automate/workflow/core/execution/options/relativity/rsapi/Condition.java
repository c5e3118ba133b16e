package com.ralravia.automate.workflow.core.execution.options.relativity.rsapi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a query on the Relativity API: the condition to match and the fields to return.
 */
public class Condition {
    //region Properties
    @SerializedName("condition")
    private String condition;

    /**
     * The keys are lower-case. Default Gson drops null fields, so an unset condition or field list
     * is not sent.
     */
    @SerializedName("fields")
    private List<String> fields;
    //endregion

    //region Getters & Setters
    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
    //endregion
}

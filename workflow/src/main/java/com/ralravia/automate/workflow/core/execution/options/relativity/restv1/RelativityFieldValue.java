package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * Gson holder for one field value of a queried object: the field it belongs to and its value.
 */
public class RelativityFieldValue {
    @SerializedName("Field")
    private RelativityFieldObject field;
    @SerializedName("Value")
    private Object value;

    public RelativityFieldObject getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}

package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * Gson holder for a reference that may be hidden from the caller: the Secured flag and the
 * referenced object's values (e.g. its ArtifactID).
 */
public class SecuredObject implements Serializable {
    @SerializedName("Secured")
    private Boolean secured;
    /**
     * The keys are the referenced object's JSON field names. The value types depend on the Gson
     * instance that parsed it.
     */
    @SerializedName("Value")
    private Map<String, Object> value;

    public Boolean getSecured() {
        return secured;
    }

    public void setSecured(Boolean secured) {
        this.secured = secured;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }
}

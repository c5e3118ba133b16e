/*
 * Enumerates the joiners placed between criteria. Each constant is serialized by name for Gson
 * through @SerializedName and for Jackson through getJsonValue. The other accessors turn NONE into
 * an empty string.
 */
package com.ralravia.automate.workflow.core.execution.options.relativity.restv1;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.annotations.SerializedName;

/**
 * Used to convey information about which operator (And, Or, None) to use between criteria.
 */
public enum BooleanConditionOperator {
    @SerializedName("And")
    AND ("And"),
    @SerializedName("Or")
    OR ("Or"),
    @SerializedName("None")
    NONE ("None");

    String relativityName;

    BooleanConditionOperator (String relativityName) {
        this.relativityName = relativityName;
    }

    /**
     * Scans the constants for an exact, case-sensitive match and returns null when none matches.
     * For example, "And" gives AND, while "and" gives null.
     */
    public static BooleanConditionOperator fromRelativityName(String givenRelativityName) {
        for (BooleanConditionOperator type : BooleanConditionOperator.values()) {
            if (type.relativityName.equals(givenRelativityName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Jackson writes the stored name for every constant, including "None" for NONE.
     */
    @JsonValue
    public String getJsonValue() {
        return relativityName;
    }

    /**
     * Returns "" for NONE, unlike getJsonValue, so callers can append the result directly.
     */
    public String getRelativityName() {
        if (this == BooleanConditionOperator.NONE) {
            return "";
        }
        return relativityName;
    }

    /**
     * Returns the lowercased name, so AND gives "and". NONE gives "".
     */
    public String getOperator() {
        if (this == BooleanConditionOperator.NONE) {
            return "";
        }
        return relativityName.toLowerCase();
    }
}

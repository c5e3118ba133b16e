package com.ralravia.automate.utils.models.internal.veritone;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.gson.annotations.SerializedName;

/**
 * State of a Veritone engine. Only an active engine can run jobs; any other state reads as null.
 */
public enum EngineState {
    /**
     * Gson reads "active" through SerializedName and Jackson through forValue. Both use the same
     * text.
     */
    @SerializedName("active") ACTIVE("active");

    private final String value;

    EngineState(String value) {
        this.value = value;
    }

    /**
     * Matches the wire value exactly; unknown or null input returns null.
     */
    @JsonCreator
    public static EngineState forValue(String value) {
        for (EngineState engineState : values()) {
            // equals is called on the constant's value, so a null argument falls through to null
            // instead of throwing.
            if (engineState.value.equals(value)) {
                return engineState;
            }
        }
        return null;
    }

    /**
     * Returns the wire value, such as "active", not the constant name.
     */
    @Override
    public String toString() {
        return value;
    }
}

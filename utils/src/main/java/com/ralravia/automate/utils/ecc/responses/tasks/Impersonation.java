/*
 * Maps the two impersonation modes to their JSON text through both Gson and Jackson annotations.
 * Each description repeats the serialized text, so getDescription returns exactly the string
 * written to JSON, for example "Logged on User".
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum Impersonation {
    @SerializedName("None")
    @JsonProperty("None")
    NONE("None"),

    @SerializedName("Logged on User")
    @JsonProperty("Logged on User")
    LOGGED_ON_USER("Logged on User");

    private final String description;

    Impersonation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

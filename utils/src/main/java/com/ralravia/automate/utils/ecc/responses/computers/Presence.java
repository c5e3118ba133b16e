/*
 * Computer presence values that Gson and Jackson read from upper-case JSON text. The description
 * is separate text: NEAR_LINE is read from "NEARLINE" but describes itself as "Nearline".
 */
package com.ralravia.automate.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum Presence {
    @SerializedName(value = "ONLINE")
    @JsonProperty("ONLINE")
    ONLINE("Online"),

    @SerializedName(value = "NEARLINE")
    @JsonProperty("NEARLINE")
    NEAR_LINE("Nearline"),

    @SerializedName(value = "OFFLINE")
    @JsonProperty("OFFLINE")
    OFFLINE("OFFLINE"),

    @SerializedName(value = "NA")
    @JsonProperty("NA")
    NA("NA");

    private final String description;

    Presence(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * The three pairing states a computer can report. Gson's SerializedName and Jackson's JsonProperty
 * bind each state to the same JSON text, and getDescription returns that same text.
 */
package com.ralravia.automate.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum PairingState {
    @SerializedName(value = "Awaiting")
    @JsonProperty("Awaiting")
    AWAITING("Awaiting"),

    @SerializedName(value = "Paired")
    @JsonProperty("Paired")
    PAIRED("Paired"),

    @SerializedName(value = "Denied")
    @JsonProperty("Denied")
    DENIED("Denied");

    private final String description;

    PairingState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

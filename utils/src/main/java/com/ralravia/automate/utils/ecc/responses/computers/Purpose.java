/*
 * Purpose of a computer as sent in JSON. The JSON text contains spaces, such as "Admin Console",
 * so the annotations, not the constant names, decide the mapping for Gson and Jackson.
 * getDescription returns that same text.
 */
package com.ralravia.automate.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum Purpose {
    @SerializedName(value = "Admin Console")
    @JsonProperty("Admin Console")
    ADMIN_CONSOLE("Admin Console"),

    @SerializedName(value = "Client")
    @JsonProperty("Client")
    CLIENT("Client"),

    @SerializedName(value = "Legacy Client")
    @JsonProperty("Legacy Client")
    LEGACY_CLIENT("Legacy Client"),

    @SerializedName(value = "Other")
    @JsonProperty("Other")
    OTHER("Other");

    private final String description;

    Purpose(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

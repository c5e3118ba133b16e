/*
 * Maps the nine task kinds to their JSON text through matching Gson and Jackson annotations, so
 * both libraries read and write the same strings. The description always equals that text, so
 * DISK_IMAGE serializes as, and describes itself as, "Disk Image".
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public enum TaskType {
    @SerializedName("Collect")
    @JsonProperty("Collect")
    COLLECT("Collect"),

    @SerializedName("Collect and Delete")
    @JsonProperty("Collect and Delete")
    COLLECT_AND_DELETE("Collect and Delete"),

    @SerializedName("Delete")
    @JsonProperty("Delete")
    DELETE("Delete"),

    @SerializedName("Deploy")
    @JsonProperty("Deploy")
    DEPLOY("Deploy"),

    @SerializedName("Disk Image")
    @JsonProperty("Disk Image")
    DISK_IMAGE("Disk Image"),

    @SerializedName("Launch Command")
    @JsonProperty("Launch Command")
    LAUNCH_COMMAND("Launch Command"),

    @SerializedName("Network Capture")
    @JsonProperty("Network Capture")
    NETWORK_CAPTURE("Network Capture"),

    @SerializedName("Relocate")
    @JsonProperty("Relocate")
    RELOCATE("Relocate"),

    @SerializedName("Survey")
    @JsonProperty("Survey")
    SURVEY("Survey");

    /**
     * Kept equal to the serialized name, so getDescription can serve as display text and as the
     * wire value.
     */
    private final String description;

    TaskType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

package com.ralravia.automate.utils.models.api.apikey;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Request body for adding an API key: its name and how many days it stays valid.
 */
public class ApiKeySubmission implements Serializable {
    @Schema(description = "API Key Name", example = "Reporting key")
    private String name;
    /**
     * Being an int, it is 0 when never set and cannot be null.
     */
    @Schema(description = "Validity in days", example = "30")
    private int validityDays;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }
}

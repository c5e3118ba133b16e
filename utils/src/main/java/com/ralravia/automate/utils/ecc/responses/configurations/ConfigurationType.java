/*
 * Defines three configuration kinds, each with a display label; there are no serialization
 * annotations, so JSON mapping defaults to the constant names.
 */
package com.ralravia.automate.utils.ecc.responses.configurations;

public enum ConfigurationType {
    USER("User"),
    HISTORIC("Historic"),
    RECURRING("Recurring");

    private final String description;

    ConfigurationType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

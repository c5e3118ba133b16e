package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * One allowed value of a parameter: the name shown to users and the value used. Made from a value
 * alone, the value is its own name.
 */
public class AllowedValueItem implements Serializable {
    @Schema(description = "Allowed Value Name", example = "Sample Value")
    private String name;
    @Schema(description = "Allowed Value", example = "11111111-1111-1111-1111-111111111111")
    private String value;

    /**
     * Leaves both name and value null.
     */
    public AllowedValueItem() {
    }

    /**
     * new AllowedValueItem("A") gives name "A" and value "A".
     */
    public AllowedValueItem(String value) {
        this.name = value;
        this.value = value;
    }

    public AllowedValueItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

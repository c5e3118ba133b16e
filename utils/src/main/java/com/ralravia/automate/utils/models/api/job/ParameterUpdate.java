/*
 * Describes a requested change to one named parameter: whether it is displayable and which allowed
 * values it has. Both fields can be left null when a request leaves them out.
 */
package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

public class ParameterUpdate implements Serializable
{
    @Schema(description = "Parameter name", example = "{sample_parameter}")
    private String name;
    @Schema(description = "Is parameter displayable?", example = "true")
    private Boolean displayable;
    @Schema(description = "Allowed values for parameter")
    private List<AllowedValueItem> allowedValues;

    public ParameterUpdate()
    {
    }

    public ParameterUpdate(String name, Boolean displayable)
    {
        this.name = name;
        this.displayable = displayable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean isDisplayable()
    {
        return displayable;
    }

    public void setDisplayable(Boolean displayable)
    {
        this.displayable = displayable;
    }

    public List<AllowedValueItem> getAllowedValues()
    {
        return allowedValues;
    }

    public void setAllowedValues(List<AllowedValueItem> allowedValues)
    {
        this.allowedValues = allowedValues;
    }
}

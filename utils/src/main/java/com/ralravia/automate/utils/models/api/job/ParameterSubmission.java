package com.ralravia.automate.utils.models.api.job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * A parameter value sent with a job, schedule or workflow update: the parameter name and its value.
 */
public class ParameterSubmission implements Serializable {
    /**
     * As the example shows, the name includes its braces, as in {sample_param}.
     */
    @Schema(description = "Parameter Name", example = "{sample_param}")
    private String name;
    @Schema(description = "Parameter Value", example = "Value1234")
    private String value;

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

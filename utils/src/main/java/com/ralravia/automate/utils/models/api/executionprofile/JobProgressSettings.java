/*
 * Serializable API model holding a single nullable Double percentage for job progress weighting,
 * with 33.33 as its schema example.
 */
package com.ralravia.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class JobProgressSettings implements Serializable, Cloneable {

    /**
     * Boxed so that null can stand for unset; the setter accepts any value, negative or above 100
     * included, without checks.
     */
    @Schema(description = "Update Operations Progress Weight With Last Run Weight", example = "33.33")
    private Double updateOperationsProgressWeightLastRunWeightPercentage;

    public Double getUpdateOperationsProgressWeightLastRunWeightPercentage() {
        return updateOperationsProgressWeightLastRunWeightPercentage;
    }

    public void setUpdateOperationsProgressWeightLastRunWeightPercentage(Double updateOperationsProgressWeightLastRunWeightPercentage) {
        this.updateOperationsProgressWeightLastRunWeightPercentage = updateOperationsProgressWeightLastRunWeightPercentage;
    }
}

/*
 * Serializable wrapper that groups SampleSetting objects into one category set, described for
 * OpenAPI schemas.
 */
package com.ralravia.automate.utils.api.sample;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class SampleSettings implements Serializable {

    @Schema(description = "Sample Category A")
    private Set<SampleSetting> CategoryA;
    
    public Set<SampleSetting> getCategoryA() {
        return CategoryA;
    }

    /**
     * Stores the given set by reference; the getter returns null until this runs.
     */
    public void setCategoryA(Set<SampleSetting> categoryA) {
        this.CategoryA = categoryA;
    }
}

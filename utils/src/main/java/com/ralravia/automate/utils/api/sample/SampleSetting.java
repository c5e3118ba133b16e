/*
 * Serializable data holder for two sets of arbitrary values, described for OpenAPI through Swagger
 * schema annotations with sample values.
 */
package com.ralravia.automate.utils.api.sample;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class SampleSetting implements Serializable {

    /**
     * Elements are typed as Object, so any value type is accepted; the schema example only
     * documents one.
     */
    @Schema(description = "Sample Setting A1", example = "TOP_LEFT")
    private Set<Object> SettingA1;

    @Schema(description = "Sample Setting A2", example = "\\w+")
    private Set<Object> SettingA2;

    public Set<Object> getSettingA1() {
        return SettingA1;
    }

    /**
     * Keeps the caller's set by reference rather than copying it.
     */
    public void setSettingA1(Set<Object> settingA1) {
        SettingA1 = settingA1;
    }

    public Set<Object> getSettingA2() {
        return SettingA2;
    }

    public void setSettingA2(Set<Object> settingA2) {
        SettingA2 = settingA2;
    }
}

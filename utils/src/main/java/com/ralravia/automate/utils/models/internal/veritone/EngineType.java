package com.ralravia.automate.utils.models.internal.veritone;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Type of a Veritone engine or of its output. No type is told apart, so every value reads as null.
 */
public enum EngineType {
    /**
     * The lone semicolon declares an enum with no constants, which still allows the static method
     * below.
     */
    ;

    @JsonCreator
    public static EngineType forValue(String value) {
        return null;
    }
}

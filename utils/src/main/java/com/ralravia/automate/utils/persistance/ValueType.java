/*
 * Immutable wrapper around a string. valueOf returns null for a null input, so a ValueType never
 * holds null.
 */
package com.ralravia.automate.utils.persistance;

public class ValueType {
    private final String value;

    public static ValueType valueOf(final String value) {
        return value == null ? null : new ValueType(value);
    }

    private ValueType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package com.ralravia.automate.utils.api.internal.configuration;

import java.io.Serializable;

/**
 * One stored setting: its category, key and JSON value.
 */
public class SettingModel implements Serializable {
    /**
     * Every field is a String, so the whole model can be serialized as it stands; no setter checks
     * its input.
     */
    private String category;
    private String key;
    private String value;

    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}

package com.ralravia.automate.utils.api.internal.configuration;

import java.io.Serializable;

/**
 * One stored setting of one user: the username, category, key and JSON value.
 */
public class UserSettingLineModel implements Serializable {
    /**
     * Same shape as SettingModel with the owning username added; all four fields are Strings, so
     * the object serializes as it stands, and setters store null as given.
     */
    private String username;
    private String category;
    private String key;
    private String value;

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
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

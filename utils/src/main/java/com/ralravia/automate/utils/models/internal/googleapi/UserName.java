package com.ralravia.automate.utils.models.internal.googleapi;

/**
 * Structured name of a directory user.
 */
public class UserName extends GoogleApiObject {
    private String fullName;

    /**
     * The whole name in one string, or null when not given.
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}

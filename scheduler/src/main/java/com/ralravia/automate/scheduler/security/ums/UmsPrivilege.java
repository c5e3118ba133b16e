package com.ralravia.automate.scheduler.security.ums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A privilege as the UMS returns it for an authenticated user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UmsPrivilege {
    /**
     * Unknown JSON properties are ignored, so only the name is kept.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

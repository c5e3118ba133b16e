package com.ralravia.automate.scheduler.security.ums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A group as the UMS returns it for an authenticated user, with the privileges it grants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UmsGroup {
    private String name;
    /**
     * Starts empty, so a response without privileges gives an empty list; an explicit JSON null
     * replaces it with null.
     */
    private List<UmsPrivilege> privileges = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<UmsPrivilege> getPrivileges() {
        return privileges;
    }

    public void setPrivileges(List<UmsPrivilege> privileges) {
        this.privileges = privileges;
    }
}

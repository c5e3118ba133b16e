package com.ralravia.automate.scheduler.security.ums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A UMS user as returned by the UMS on sign-in and user listing; the token identifies the user's
 * UMS session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UmsUser {
    private String name;
    private String emailAddress;
    /**
     * Session token, sent back in the nuix-auth-token header to validate or invalidate the session
     * and to list users.
     */
    private String nuixToken;
    /**
     * Roles and groups start empty, so a response that omits them gives empty lists, not null.
     */
    private List<UmsRole> roles = new ArrayList<>();
    private List<UmsGroup> groups = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getNuixToken() {
        return nuixToken;
    }

    public void setNuixToken(String nuixToken) {
        this.nuixToken = nuixToken;
    }

    public List<UmsRole> getRoles() {
        return roles;
    }

    public void setRoles(List<UmsRole> roles) {
        this.roles = roles;
    }

    public List<UmsGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<UmsGroup> groups) {
        this.groups = groups;
    }
}

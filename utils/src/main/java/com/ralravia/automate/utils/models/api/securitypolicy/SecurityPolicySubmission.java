/*
 * Holds the editable fields of a security policy: name, description, enabled flag, principal and
 * scope identifiers, and permissions. It has none of SecurityPolicy's id, warnings, read-only
 * flag, audit log or user permissions. Its setters keep the given TreeSets as they are instead of
 * copying them, so the caller and this object share one set.
 */
package com.ralravia.automate.utils.models.api.securitypolicy;

import com.ralravia.automate.utils.api.internal.permission.Permission;

import java.util.TreeSet;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SecurityPolicySubmission {

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Security Policy Name",
            example = "Default Access"
    )
    private String name;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Security Policy Description",
            example = "Policy providing default access to new users"
    )
    private String description;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Is Security Policy Enabled?",
            example = "true"
    )
    private Boolean enabled;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Principals"
    )
    private TreeSet<Identifier> principals;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Scope"
    )
    private TreeSet<Identifier> scope;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Permissions"
    )
    private TreeSet<Permission> permissions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public TreeSet<Identifier> getPrincipals() {
        return principals;
    }

    // Stores the caller's set itself; later changes to it show through getPrincipals.
    public void setPrincipals(TreeSet<Identifier> principals) {
        this.principals = principals;
    }

    public TreeSet<Identifier> getScope() {
        return scope;
    }

    public void setScope(TreeSet<Identifier> scope) {
        this.scope = scope;
    }

    public TreeSet<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(TreeSet<Permission> permissions) {
        this.permissions = permissions;
    }

}

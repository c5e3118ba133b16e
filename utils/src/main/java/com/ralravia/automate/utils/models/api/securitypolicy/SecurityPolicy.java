/*
 * Holds one security policy: identity, description, enabled and read-only flags, warnings,
 * principal and scope identifiers, permissions, an audit log, and the user permissions inherited
 * from UserPermissionModel. Identifier and permission collections are kept as TreeSets, so the
 * setters and the copy constructor re-sort their input by natural ordering and merge entries that
 * compare equal. setDefaults fills whichever fields are null, the copy constructor duplicates
 * collections into new sets, and cloneLimited builds a reduced copy with empty collections.
 */
package com.ralravia.automate.utils.models.api.securitypolicy;

import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.models.api.audit.AuditEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings({"unused", "FieldCanBeLocal", "WeakerAccess"})
public class SecurityPolicy extends UserPermissionModel {

    @Schema(
            description = "Security Policy ID",
            example = "11111111-1111-1111-1111-111111111111"
    )
    private String id;

    @Schema(
            description = "Security Policy Name",
            example = "Default Access"
    )
    private String name;

    @Schema(
            description = "Security Policy Description",
            example = "Policy providing default access to new users"
    )
    private String description;

    @Schema(
            description = "Is Security Policy Enabled?",
            example = "true"
    )

    private Boolean enabled;

    // Protected, unlike the other fields, so subclasses can read and set it directly.
    @Schema(
            description = "Is Security Policy Read-Only?",
            example = "true"
    )
    protected boolean readOnly;

    @Schema(
            description = "Security Policy Warning Messages"
    )
    private Set<String> warnings;

    // Stored independently of warnings; nothing in this class derives it from the contents of that
    // set.
    @Schema(
            description = "Does Security Policy have warnings?",
            example = "false"
    )
    private boolean hasWarnings;

    // Ordered by Identifier.compareTo, so identifiers of one type that differ only in case
    // collapse into one entry.
    @Schema(
            description = "Principals"
    )
    private TreeSet<Identifier> principals;

    @Schema(
            description = "Scope"
    )
    private TreeSet<Identifier> scope;

    @Schema(
            description = "Permissions"
    )
    private TreeSet<Permission> permissions;

    // Stays null until getAuditLog first runs or setAuditLog is called.
    @Schema(
            description = "Audit Log"
    )
    private List<AuditEvent> auditLog;

    // Constructors

    public SecurityPolicy() { }

    // Each collection is copied into a new set, so later changes to either policy leave the
    // other's sets alone, and a null source collection becomes an empty set. The audit log is not
    // copied and stays null.
    public SecurityPolicy(SecurityPolicy p) {
        this.id = p.getId();
        this.name = p.getName();
        this.description = p.getDescription();
        this.enabled = p.getEnabled();
        this.hasWarnings = p.isHasWarnings();
        this.principals = new TreeSet<>();
        if (p.getPrincipals() != null)
            this.principals.addAll(p.getPrincipals());
        this.scope = new TreeSet<>();
        if (p.getScope() != null)
            this.scope.addAll(p.getScope());
        this.permissions = new TreeSet<>();
        if (p.getPermissions() != null)
            this.permissions.addAll(p.getPermissions());
        // Warnings become a TreeSet here, so they come out in alphabetical order whatever set type
        // the source held.
        this.warnings = new TreeSet<>();
        if (p.getWarnings() != null)
            this.warnings.addAll(p.getWarnings());
        this.readOnly = p.getReadOnly();
    }


    // Methods

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public void setPrincipals(Set<Identifier> principals) {
        // Copies into a new TreeSet, re-sorting by Identifier ordering; a null argument makes the
        // TreeSet constructor throw NullPointerException.
        this.principals = new TreeSet<>(principals);
    }

    public TreeSet<Identifier> getScope() {
        return scope;
    }

    public void setScope(Set<Identifier> scope) {
        this.scope = new TreeSet<>(scope);
    }

    public TreeSet<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        // Same copying for permissions, ordered by Permission's natural ordering.
        this.permissions = new TreeSet<>(permissions);
    }

    public List<AuditEvent> getAuditLog() {
        // Created on first read so callers can append without a null check; the list returned is
        // the stored one, not a copy.
        if (this.auditLog == null)
            this.auditLog = new ArrayList<>();
        return this.auditLog;
    }

    public void setAuditLog(List<AuditEvent> auditLog) {
        this.auditLog = auditLog;
    }

    public Set<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(Set<String> warnings) {
        // Stores the given set as it is, unlike the identifier and permission setters, which copy.
        this.warnings = warnings;
    }

    public boolean isHasWarnings() {
        return hasWarnings;
    }

    public void setHasWarnings(boolean hasWarnings) {
        this.hasWarnings = hasWarnings;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setDefaults() {
        // Only null fields are filled; with id "42" and no name the name becomes "Policy 42", and
        // a null id gives "Policy null".
        if (this.getName() == null)
            this.setName("Policy " + this.getId());
        if (this.getDescription() == null)
            this.setDescription("");
        if (this.getEnabled() == null)
            this.setEnabled(false);
        // Collections go through the setters, so permissions, principals and scope become empty
        // TreeSets while warnings keeps the HashSet passed in.
        if (this.getPermissions() == null)
            this.setPermissions(new HashSet<>());
        if (this.getPrincipals() == null)
            this.setPrincipals(new HashSet<>());
        if (this.getScope() == null)
            this.setScope(new HashSet<>());
        if (this.getWarnings() == null)
            this.setWarnings(new HashSet<>());
    }

    // Copies id, name, description, enabled, readOnly and a clone of the inherited user
    // permissions; warnings and auditLog stay null and hasWarnings stays false.
    public SecurityPolicy cloneLimited() {
        SecurityPolicy limited = new SecurityPolicy();
        limited.id = this.id;
        limited.name = this.name;
        limited.description = this.description;
        limited.enabled = this.enabled;
        limited.setUserPermissions(this.cloneUserPermissions());
        // Principals, Scope, and Permissions are left empty.
        limited.principals = new TreeSet<>();
        limited.permissions = new TreeSet<>();
        limited.scope = new TreeSet<>();
        limited.readOnly = this.readOnly;

        return limited;
    }

}

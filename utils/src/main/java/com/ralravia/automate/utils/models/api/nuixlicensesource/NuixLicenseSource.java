/*
 * Describes a license source: its source and relay types, server host and port, username, filter,
 * a set of accepted certificate fingerprints and a status, plus user permissions inherited from
 * UserPermissionModel. It can be built empty or from the internal model object field by field.
 * clone copies it with its own fingerprint set. cloneLimited returns a reduced copy holding only
 * identity, source type, permissions and a limited status.
 */
package com.ralravia.automate.utils.models.api.nuixlicensesource;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class NuixLicenseSource extends UserPermissionModel implements Serializable, Cloneable {

    @Schema(description = "Nuix License Source ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Nuix License Source Name", example = "Default License")
    private String name;

    @Schema(description = "Nuix License Source Description", example = "The default license source")
    private String description;

    @Schema(description = "Nuix License Source Type")
    private SourceType sourceType;

    @Schema(description = "Nuix License Relay Type")
    private RelayType relayType;

    @Schema(description = "Nuix License Source Server Name", example = "nms.example.com")
    private String serverName;

    /**
     * Boxed, so an unset port stays null rather than 0.
     */
    @Schema(description = "Nuix License Source Server Port", example = "27443")
    private Integer serverPort;

    @Schema(description = "Nuix License Source Username", example = "jsmith@example.com")
    private String username;

    @Schema(description = "Nuix License Source Filter", example = "workstation")
    private String filter;

    /**
     * Declared as a general Set; clone re-collects it into a TreeSet, so copies hold the
     * fingerprints in sorted string order.
     */
    @Schema (description = "Nuix License Source Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    @Schema(description = "Nuix License Source Status")
    private Status status;

    /**
     * Leaves every field null; cloneLimited starts from this and fills in only what it keeps.
     */
    public NuixLicenseSource() {

    }

    /**
     * After super.clone(), the fingerprint set is replaced with a new TreeSet so that changes to
     * the copy's set do not reach the original. A null set becomes an empty one, and a null entry
     * would make addAll throw NullPointerException under natural ordering.
     */
    @Override
    public NuixLicenseSource clone() {
        NuixLicenseSource clonedObject = (NuixLicenseSource) super.clone();

        clonedObject.whitelistedCertFingerprints = new TreeSet<>();
        if (whitelistedCertFingerprints != null){
            clonedObject.whitelistedCertFingerprints.addAll(whitelistedCertFingerprints);
        }
        return clonedObject;
    }

    /**
     * Copies each field from the model one by one. The fingerprint set and status object are
     * assigned as returned, with no copy made here, unlike clone.
     */
    public NuixLicenseSource(NuixLicenseSourceModel n) {
        this.id = n.getId();
        this.name = n.getName();
        this.description = n.getDescription();
        this.sourceType = n.getSourceType();
        this.relayType = n.getRelayType();
        this.serverName = n.getServerName();
        this.serverPort = n.getServerPort();
        this.username = n.getUsername();
        this.filter = n.getFilter();
        this.whitelistedCertFingerprints = n.getWhitelistedCertFingerprints();
        this.status = n.getStatus();
    }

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

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public RelayType getRelayType() {
        return relayType;
    }

    public void setRelayType(RelayType relayType) {
        this.relayType = relayType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> fingerprints) {
        this.whitelistedCertFingerprints = fingerprints;
    }

    /**
     * Lazily creates and stores an empty Status, so this never returns null, but a read can change
     * the object.
     */
    public Status getStatus() {
        if(status == null){
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Relay type, server name, port, username, filter and fingerprints are left null in the
     * result. Status also stays null when this source has none, since the field is read directly
     * rather than through getStatus.
     */
    public NuixLicenseSource cloneLimited() {
        NuixLicenseSource limited = new NuixLicenseSource();
        limited.id = this.id;
        limited.name = this.name;
        limited.description = this.description;
        limited.setUserPermissions(cloneUserPermissions());
        if (this.status != null) limited.setStatus(this.status.cloneLimited());
        limited.sourceType = this.sourceType;
        return limited;
    }
}

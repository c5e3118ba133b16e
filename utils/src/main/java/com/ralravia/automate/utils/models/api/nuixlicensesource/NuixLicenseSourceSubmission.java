package com.ralravia.automate.utils.models.api.nuixlicensesource;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Create or update request for a licence source; it has no id or status, which NuixLicenseSource
 * has.
 */
public class NuixLicenseSourceSubmission implements Serializable {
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
     * Boxed, so a port that is not sent stays null instead of 0.
     */
    @Schema(description = "Nuix License Source Server Port", example = "27443")
    private Integer serverPort;
    @Schema(description = "Nuix License Source Username", example = "jsmith@example.com")
    private String username;
    @Schema(description = "Nuix License Source Filter", example = "workstation")
    private String filter;
    /**
     * As a set, repeated fingerprint strings collapse to one, but strings that differ only in
     * letter case stay separate entries.
     */
    @Schema(description = "Nuix License Source Whitelisted Certificates Fingerprints (SHA-512)")
    private Set<String> whitelistedCertFingerprints;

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

    /**
     * Stores the caller's set itself, not a copy, and accepts null.
     */
    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }
}

package com.ralravia.automate.utils.models.api.server;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Create or update request for a server: name, description, url and accepted certificate
 * fingerprints.
 */
public class ServerSubmission implements Serializable {
    @Schema(description = "Server Name", example = "Server A")
    private String name;
    @Schema(description = "Server Description", example = "Sample description")
    private String description;
    /**
     * Stored as given; nothing in this class parses or checks the URL.
     */
    @Schema(description = "Server URL", example = "https://serverA.local")
    private String url;
    /**
     * As a set, repeated fingerprint strings collapse to one; strings that differ only in letter
     * case stay separate entries.
     */
    @Schema(description = "Server Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }
}

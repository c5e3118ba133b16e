package com.ralravia.automate.utils.models.internal.nuixlicensesource;

import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.models.api.nuixlicensesource.RelayType;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.models.internal.nuixlicence.NuixLicenceProfileModel;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A licence source as the scheduler keeps it and hands it to servers and engines: connection
 * details with the password, status, the profiles it offers, and a version that changes with every
 * edit. A read-only source comes from configuration and can't be edited.
 */
public class NuixLicenseSourceModel implements Serializable {
    private String id;
    private String name;
    private String description;
    private SourceType sourceType;
    private RelayType relayType;
    private String serverName;
    /**
     * An Integer rather than an int, so a missing port stays null instead of becoming 0.
     */
    private Integer serverPort;
    private String username;
    /**
     * Kept so servers and engines can connect. It is also part of the serialized form.
     */
    private String password;
    private String filter;
    /**
     * No default is set for this field, so it may be null as well as empty.
     */
    private Set<String> whitelistedCertFingerprints;
    /**
     * Status and NuixLicenceProfileModel must stay Serializable. Otherwise serializing a source
     * with them set throws NotSerializableException.
     */
    private Status status;
    /**
     * Changes with every edit, so comparing versions tells whether a copy is out of date.
     */
    private String version;
    private List<NuixLicenceProfileModel> profiles;
    /**
     * A primitive that defaults to false, so a source is editable unless it is marked read-only.
     */
    private boolean readOnly;

    /**
     * Sets defaults for properties that have them that are currently null: an NMS source relays
     * nothing unless told otherwise.
     */
    public void setDefaults() {
        // Only NMS sources get a default, and other source types keep a null relayType. A
        // relayType that is already set is never overwritten, so calling this twice changes
        // nothing.
        if (sourceType == SourceType.NMS && relayType == null) {
            relayType = RelayType.NONE;
        }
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    /**
     * Lazily creates an empty Status, so this getter never returns null.
     */
    public Status getStatus() {
        if (status == null) {
            status = new Status();
        }
        return status;
    }

    /**
     * Null is accepted here. The next getStatus call then stores a new empty Status in its place.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<NuixLicenceProfileModel> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<NuixLicenceProfileModel> profiles) {
        this.profiles = profiles;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}

/*
 * Data object for one computer from the ECC API. It extends FilterableEcc, so EccUtils can filter
 * computers by id, by name or by name regex. Annotations map uuid to the "UUID" key for both Gson
 * and Jackson; no other field carries a mapping annotation. Presence, Purpose and PairingState
 * convert their own JSON text through annotations on their constants. getTypeName supplies the
 * word EccUtils puts into its exception messages.
 */
package com.ralravia.automate.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.ralravia.automate.utils.ecc.internal.FilterableEcc;

/**
 * Representation of a computer from ECC API
 */
public class Computer extends FilterableEcc {
    private String fullName;
    private String description;
    /**
     * Both annotations are needed because each library reads only its own; dropping one breaks the
     * uuid mapping for that library.
     */
    @SerializedName("UUID")
    @JsonProperty("UUID")
    private String uuid;
    private Presence presence;
    private Purpose purpose;
    /**
     * Primitive booleans stay false when their key is absent from the JSON.
     */
    private boolean staging;
    private PairingState pairingState;
    private String firstContact;
    private String lastContact;
    private String osName;
    private String lastUser;
    private boolean searchEnabled;

    /**
     * The returned word goes into EccUtils exception messages, such as the incorrect-id error, so
     * changing it changes that text.
     */
    @Override
    public String getTypeName() {
        return "computer";
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }

    public Purpose getPurpose() {
        return purpose;
    }

    public void setPurpose(Purpose purpose) {
        this.purpose = purpose;
    }

    public boolean isStaging() {
        return staging;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }

    public PairingState getPairingState() {
        return pairingState;
    }

    public void setPairingState(PairingState pairingState) {
        this.pairingState = pairingState;
    }

    public String getFirstContact() {
        return firstContact;
    }

    public void setFirstContact(String firstContact) {
        this.firstContact = firstContact;
    }

    public String getLastContact() {
        return lastContact;
    }

    public void setLastContact(String lastContact) {
        this.lastContact = lastContact;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getLastUser() {
        return lastUser;
    }

    public void setLastUser(String lastUser) {
        this.lastUser = lastUser;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }
}

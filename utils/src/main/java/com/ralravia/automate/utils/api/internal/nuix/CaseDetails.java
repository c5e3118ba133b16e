/*
 * Mutable record for one case: its name, guid, investigator and version string, three Long epoch
 * fields, and a map of Long volume values keyed by string. Each field is read and written only
 * through its own getter and setter, with no checks.
 */
package com.ralravia.automate.utils.api.internal.nuix;

import java.io.Serializable;
import java.util.Map;

public class CaseDetails implements Serializable, Cloneable {

    private String name;
    private String guid;
    /**
     * Boxed Long, so an unset time reads as null rather than 0; the same holds for the other two
     * epoch fields.
     */
    private Long createdEpoch;
    private String investigator;
    private Long lastOpenedEpoch;
    private Long lastModifiedEpoch;
    private String nuixVersion;
    /**
     * The setter stores the caller's map itself, so later changes to that map or to the getter's
     * result are seen through this object.
     */
    private Map<String, Long> volumes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreatedEpoch() {
        return createdEpoch;
    }

    public void setCreatedEpoch(Long createdEpoch) {
        this.createdEpoch = createdEpoch;
    }

    public String getInvestigator() {
        return investigator;
    }

    public void setInvestigator(String investigator) {
        this.investigator = investigator;
    }

    public Long getLastOpenedEpoch() {
        return lastOpenedEpoch;
    }

    public void setLastOpenedEpoch(Long lastOpenedEpoch) {
        this.lastOpenedEpoch = lastOpenedEpoch;
    }

    public Long getLastModifiedEpoch() {
        return lastModifiedEpoch;
    }

    public void setLastModifiedEpoch(Long lastModifiedEpoch) {
        this.lastModifiedEpoch = lastModifiedEpoch;
    }

    public Map<String, Long> getVolumes() {
        return volumes;
    }

    public void setVolumes(Map<String, Long> volumes) {
        this.volumes = volumes;
    }

    public String getNuixVersion() {
        return nuixVersion;
    }

    public void setNuixVersion(String nuixVersion) {
        this.nuixVersion = nuixVersion;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}

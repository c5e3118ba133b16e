package com.ralravia.automate.utils.models.internal.policy;

import java.io.Serializable;

/**
 * Stored identity of a security policy: id, name, description and whether it is enabled.
 */
public class PolicyInfoModel implements Serializable {
    private String id;
    private String name;
    private String description;
    /**
     * Boxed, so enabled is null when it was never stored, and callers that unbox it need a null
     * check first.
     */
    private Boolean enabled;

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
}

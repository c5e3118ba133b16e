/*
 * Pairs a version string with a set of models of any type; both start null, and the setter stores
 * the caller's set itself.
 */
package com.ralravia.automate.utils.api.internal.configuration;

import java.io.Serializable;
import java.util.Set;

public class VersionedModel<T> implements Serializable {
    private String version;
    private Set<T> models;

    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public Set<T> getModels() {
        return models;
    }
    public void setModels(Set<T> models) {
        this.models = models;
    }

}

/*
 * Holds the application, device and user identities attached to a Graph item, plus additional
 * properties. equals and hashCode use only the three identities, so two sets that differ only in
 * additionalProperties are equal and have the same hash. This keeps the two methods consistent
 * when instances are used in hash-based collections.
 */
package com.ralravia.automate.utils.models.internal.graphapi;

import java.util.Map;
import java.util.Objects;

public class MicrosoftGraphIdentitySet {

    private MicrosoftGraphIdentity application;
    private MicrosoftGraphIdentity device;
    private MicrosoftGraphIdentity user;
    private Map<String, Object> additionalProperties;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // The pattern binds other only when o is an identity set. A null argument fails the
        // instanceof test and gives false.
        if (!(o instanceof MicrosoftGraphIdentitySet other)) {
            return false;
        }

        return Objects.equals(this.application, other.application)
                && Objects.equals(this.device, other.device)
                && Objects.equals(this.user, other.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(application, device, user);
    }

    public MicrosoftGraphIdentity getApplication() {
        return application;
    }

    public void setApplication(MicrosoftGraphIdentity application) {
        this.application = application;
    }

    public MicrosoftGraphIdentity getDevice() {
        return device;
    }

    public void setDevice(MicrosoftGraphIdentity device) {
        this.device = device;
    }

    public MicrosoftGraphIdentity getUser() {
        return user;
    }

    public void setUser(MicrosoftGraphIdentity user) {
        this.user = user;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }
}

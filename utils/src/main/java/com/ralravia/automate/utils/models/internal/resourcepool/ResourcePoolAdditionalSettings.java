/*
 * Pairs an auto-registration on/off flag with its AutoRegistrationSettings; both are nullable and
 * stored by reference.
 */
package com.ralravia.automate.utils.models.internal.resourcepool;

public class ResourcePoolAdditionalSettings {

    private Boolean autoRegistrationEnabled;
    private AutoRegistrationSettings autoRegistrationSettings;

    public Boolean getAutoRegistrationEnabled() {
        return autoRegistrationEnabled;
    }

    public void setAutoRegistrationEnabled(Boolean autoRegistrationEnabled) {
        this.autoRegistrationEnabled = autoRegistrationEnabled;
    }

    /**
     * The accessor pair is named SelfRegistrationSettings but reads and writes
     * autoRegistrationSettings; JavaBeans introspection names the property
     * selfRegistrationSettings.
     */
    public AutoRegistrationSettings getSelfRegistrationSettings() {
        return autoRegistrationSettings;
    }

    public void setSelfRegistrationSettings(AutoRegistrationSettings autoRegistrationSettings) {
        this.autoRegistrationSettings = autoRegistrationSettings;
    }
}

/*
 * Carries the list of licence profiles available from a query result. The list is null until set,
 * and it is stored and returned by reference rather than copied.
 */
package com.ralravia.automate.utils.models.internal.nuixlicence;

import java.io.Serializable;
import java.util.List;

public class NmsAvailableProfilesModel implements Serializable {
    private List<NuixLicenceProfileModel> availableProfiles;

    public List<NuixLicenceProfileModel> getAvailableProfiles() {
        return availableProfiles;
    }

    public void setAvailableProfiles(List<NuixLicenceProfileModel> availableProfiles) {
        this.availableProfiles = availableProfiles;
    }
}

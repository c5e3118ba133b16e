/*
 * Wraps the available-profiles model under a result field, so a response shaped as
 * result.availableProfiles binds through this class and NmsAvailableProfilesModel.
 */
package com.ralravia.automate.utils.models.internal.nuixlicence;

import java.io.Serializable;

public class NmsLicenceQueryResultModel implements Serializable {
    private NmsAvailableProfilesModel result;

    public NmsAvailableProfilesModel getResult() {
        return result;
    }

    public void setResult(NmsAvailableProfilesModel result) {
        this.result = result;
    }
}

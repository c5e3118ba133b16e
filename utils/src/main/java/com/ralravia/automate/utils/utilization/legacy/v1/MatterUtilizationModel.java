/*
 * Plain holder for one matter's identity and display fields: its id, the client it belongs to, its
 * name and description, and an active flag. Each field is set and read through a matching accessor
 * pair with no checks or derived values.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

public class MatterUtilizationModel implements Serializable {

    private String matterId;
    private String clientId;
    private String matterName;
    private String matterDescription;
    /**
     * Boxed Boolean, so an unset matter reads as null rather than false.
     */
    private Boolean matterIsActive;

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterName() {
        return matterName;
    }

    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }

    public String getMatterDescription() {
        return matterDescription;
    }

    public void setMatterDescription(String matterDescription) {
        this.matterDescription = matterDescription;
    }

    public Boolean getMatterIsActive() {
        return matterIsActive;
    }

    public void setMatterIsActive(Boolean matterIsActive) {
        this.matterIsActive = matterIsActive;
    }
}

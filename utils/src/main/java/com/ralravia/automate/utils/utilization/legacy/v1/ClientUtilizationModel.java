package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Plain holder of client identity and status. clientIsActive is a Boolean, so it may be null,
 * which is distinct from false.
 */
public class ClientUtilizationModel implements Serializable {

    /**
     * The migrator keys clients by this id, so a later client with the same id replaces an earlier
     * one.
     */
    private String clientId;
    private String clientName;
    private Boolean clientIsActive;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Boolean getClientIsActive() {
        return clientIsActive;
    }

    public void setClientIsActive(Boolean clientIsActive) {
        this.clientIsActive = clientIsActive;
    }
}

package com.ralravia.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Plain holder of a server as v1 utilization recorded it.
 */
public class ServerUtilizationModel implements Serializable {

    /**
     * A null id makes the migrator throw when the new Server goes into its hash set.
     */
    private String serverId;
    private String serverName;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}

/*
 * Says whether remote workers are used and, if so, the host and port of their broker. The
 * no-argument constructor sets the flag false, leaving the host null and the port 0. The
 * two-argument constructor sets the flag true. The setters change each field on its own, so the
 * flag and the address can disagree after later calls.
 */
package com.ralravia.automate.utils.models.internal.job;

import java.io.Serializable;

public class RemoteWorkersSpecModel implements Serializable
{
    private String workerBrokerIp;
    private int workerBrokerPort;
    private boolean useRemoteWorkers;

    public RemoteWorkersSpecModel()
    {
        useRemoteWorkers = false;
    }

    /**
     * Stores the given address string in workerBrokerIp unchanged; no parsing or check of the host
     * or port is done here.
     */
    public RemoteWorkersSpecModel(String workerBrokerAddress, int workerBrokerPort)
    {
        this.workerBrokerIp = workerBrokerAddress;
        this.workerBrokerPort = workerBrokerPort;
        useRemoteWorkers = true;
    }

    public String getWorkerBrokerIp()
    {
        return workerBrokerIp;
    }
    public void setWorkerBrokerIp(String workerBrokerIp)
    {
        this.workerBrokerIp = workerBrokerIp;
    }

    public int getWorkerBrokerPort()
    {
        return workerBrokerPort;
    }
    public void setWorkerBrokerPort(int workerBrokerPort)
    {
        this.workerBrokerPort = workerBrokerPort;
    }

    public boolean getUseRemoteWorkers()
    {
        return useRemoteWorkers;
    }
    public void setUseRemoteWorkers(boolean useRemoteWorkers)
    {
        this.useRemoteWorkers = useRemoteWorkers;
    }
}

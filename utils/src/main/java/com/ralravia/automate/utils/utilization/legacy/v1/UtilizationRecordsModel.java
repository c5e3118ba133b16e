/*
 * Holds the v1 utilization lists that UtilizationMigrator.migrateFromV1 reads. Each setter stores
 * the given list reference and each getter returns it, with no copying or checks.
 */
package com.ralravia.automate.utils.utilization.legacy.v1;

import java.util.List;

public class UtilizationRecordsModel{

    /**
     * Per-batch, per-mime-type volume rows. The migrator reads this list twice: once to total
     * audited size per batch and once to build mime type volumes.
     */
    private List<BatchMimeTypesUtilizationModel> batchesInfo;
    /**
     * Batch rows that become operations, grouped by the job id each one names.
     */
    private List<BatchUtilizationModel> batches;
    /**
     * Cases whose creation and last-modified epochs are later filled in from batches.
     */
    private List<CaseUtilizationModel> cases;
    private List<ClientUtilizationModel> clients;
    /**
     * Jobs, each of which also yields a user and, through its engine id, an engine-to-server link.
     */
    private List<JobUtilizationModel> jobs;
    private List<MatterUtilizationModel> matters;
    private List<ServerUtilizationModel> servers;
    /**
     * Resource pools; its accessors are named after the element type rather than a plural.
     */
    private List<ResourcePoolUtilizationModel> resourcePoolUtilizationModel;
    /**
     * The only list the migrator accepts as null; every other list must be set before migration.
     */
    private List<EngineUtilizationModel> engines;

    public List<BatchMimeTypesUtilizationModel> getBatchesInfo() {
        return batchesInfo;
    }

    public void setBatchesInfo(List<BatchMimeTypesUtilizationModel> batchesInfo) {
        this.batchesInfo = batchesInfo;
    }

    public List<BatchUtilizationModel> getBatches() {

        return batches;
    }

    public void setBatches(List<BatchUtilizationModel> batches) {
        this.batches = batches;
    }

    public List<CaseUtilizationModel> getCases() {
        return cases;
    }

    public void setCases(List<CaseUtilizationModel> cases) {
        this.cases = cases;
    }

    public List<ClientUtilizationModel> getClients() {
        return clients;
    }

    public void setClients(List<ClientUtilizationModel> clients) {
        this.clients = clients;
    }

    public List<JobUtilizationModel> getJobs() {
        return jobs;
    }

    public void setJobs(List<JobUtilizationModel> jobs) {
        this.jobs = jobs;
    }

    public List<MatterUtilizationModel> getMatters() {
        return matters;
    }

    public void setMatters(List<MatterUtilizationModel> matters) {
        this.matters = matters;
    }

    public List<ServerUtilizationModel> getServers() {
        return servers;
    }

    public void setServers(List<ServerUtilizationModel> servers) {
        this.servers = servers;
    }

    public List<ResourcePoolUtilizationModel> getResourcePoolUtilizationModel() {
        return resourcePoolUtilizationModel;
    }

    public void setResourcePoolUtilizationModel(List<ResourcePoolUtilizationModel> resourcePoolUtilizationModel) {
        this.resourcePoolUtilizationModel = resourcePoolUtilizationModel;

    }

    public List<EngineUtilizationModel> getEngines() {
        return engines;
    }

    public void setEngines(List<EngineUtilizationModel> engines) {
        this.engines = engines;
    }
}

package com.ralravia.automate.scheduler.persistance.application;

import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.License;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStats;
import com.ralravia.automate.utils.utilization.Operation;
import com.ralravia.automate.utils.utilization.Organization;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The utilization of a site that could not report online, as written to a JSON file that the
 * Scheduler imports from its offline utilization folder. Lists a file leaves out are empty.
 */
public class OfflineUtilizationModel {
    /**
     * The lists start empty, so a newly built model can be iterated without null checks; a setter
     * called with null still stores null.
     */
    private List<Job> jobs = new ArrayList<>();
    private List<Operation> operations = new ArrayList<>();
    private List<Session> sessions = new ArrayList<>();
    private List<NuixCase> nuixCases = new ArrayList<>();
    private List<NuixCaseStats> nuixCasesStats = new ArrayList<>();
    private List<Client> clients = new ArrayList<>();
    private List<User> users = new ArrayList<>();
    private List<Matter> matters = new ArrayList<>();
    private List<Server> servers = new ArrayList<>();
    private List<Engine> engines = new ArrayList<>();
    private List<ResourcePool> resourcePools = new ArrayList<>();
    /**
     * The license and organization have no default value and stay null until they are set.
     */
    private License license;
    private Organization organization;

    public List<Job> getJobs() {
        // The getter returns the list itself, so a caller can add items to the model through it.
        return jobs;
    }

    /**
     * The setter keeps the list it is given, not a copy, so later changes to that list show
     * through the model.
     */
    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public void setSessions(List<Session> sessions) {
        this.sessions = sessions;
    }

    public List<NuixCase> getNuixCases() {
        return nuixCases;
    }

    public void setNuixCases(List<NuixCase> nuixCases) {
        this.nuixCases = nuixCases;
    }

    public List<NuixCaseStats> getNuixCasesStats() {
        return nuixCasesStats;
    }

    public void setNuixCasesStats(List<NuixCaseStats> nuixCasesStats) {
        this.nuixCasesStats = nuixCasesStats;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<Matter> getMatters() {
        return matters;
    }

    public void setMatters(List<Matter> matters) {
        this.matters = matters;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public List<Engine> getEngines() {
        return engines;
    }

    public void setEngines(List<Engine> engines) {
        this.engines = engines;
    }

    public List<ResourcePool> getResourcePools() {
        return resourcePools;
    }

    public void setResourcePools(List<ResourcePool> resourcePools) {
        this.resourcePools = resourcePools;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
}

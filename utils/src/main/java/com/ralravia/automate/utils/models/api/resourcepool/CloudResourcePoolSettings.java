/*
 * Holds cloud resource pool settings as shown through the API, split into main-engine and
 * remote-engine groups plus separate AWS and Azure blocks for each group. An instance is built
 * either empty by the no-argument constructor and filled by setters, or from the internal model of
 * the same name by the copying constructor. That constructor gives the result its own fingerprint
 * set and converts each provider block that is present into its API form. The @Schema annotations
 * only describe fields for OpenAPI documentation and do not change behaviour.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CloudResourcePoolSettings implements Serializable {

    /**
     * Being a Set, a fingerprint given twice is kept once. It is null after the no-argument
     * constructor but never null after the copying constructor, which always allocates it.
     */
    @Schema(description = "Server Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    @Schema(description = "Main Engine License Source ID", example = "11111111-1111-1111-1111-111111111111")
    private String nuixLicenceSourceId;

    @Schema(description = "Main Engine Target Workers Count", example = "4")
    private Integer targetNuixWorkers;

    /**
     * May stay null; getMinNuixWorkers then answers with targetNuixWorkers instead.
     */
    @Schema(description = "Main Engine Minimum Workers Count", example = "2")
    private Integer minNuixWorkers;

    @Schema(description = "Main Engine Instance Idle Action")
    private InstanceIdleAction instanceIdleAction;

    @Schema(description = "Force Main Engine Idle Action Between Jobs?", example = "false")
    private Boolean forceIdleActionBetweenJobs;

    @Schema(description = "Use Remote Engines?", example = "false")
    private Boolean useRemoteEngines;

    @Schema(description = "Remote Engines License Source ID", example = "11111111-1111-1111-1111-111111111111")
    private String remoteNuixLicenceSourceId;

    @Schema(description = "Remote Engines Target Workers Count", example = "4")
    private Integer remoteTargetNuixWorkers;

    /**
     * Unlike minNuixWorkers, a null here has no fallback: getRemoteMinNuixWorkers returns it as
     * is.
     */
    @Schema(description = "Remote Engines Minimum Workers Count", example = "2")
    private Integer remoteMinNuixWorkers;

    @Schema(description = "Remote Engine Instance Idle Action")
    private InstanceIdleAction remoteInstanceIdleAction;

    @Schema(description = "Don't Trigger Allow Remote Engine to Go Idle During Job", example = "false")
    private Boolean remoteNoIdleDuringJob;

    @Schema(description = "Don't Trigger Allow Remote Engine to Go Idle Before First Job", example = "false")
    private Boolean remoteNoIdleBeforeFirstJob;

    /**
     * The copying constructor leaves any of the four provider blocks null when the source's
     * matching block is null.
     */
    @Schema(description = "Main Engine AWS Settings")
    private AwsResourcePoolSettings awsSettings;

    @Schema(description = "Remote Engine AWS Settings")
    private AwsResourcePoolSettings remoteAwsSettings;

    @Schema(description = "Main Engine Azure Settings")
    private AzureResourcePoolSettings azureSettings;

    @Schema(description = "Remote Engine Azure Settings")
    private AzureResourcePoolSettings remoteAzureSettings;

    /**
     * Leaves every field null, the fingerprint set included, so a caller must call
     * setWhitelistedCertFingerprints before adding entries through the getter.
     */
    public CloudResourcePoolSettings(){}

    /**
     * Builds the API view from the internal model. copy must be non-null, because its getters are
     * called at once. The String, Integer, Boolean and enum values are assigned directly and are
     * immutable types. The fingerprint set and the provider blocks become new objects, so
     * replacing or editing them here does not touch the source's own set or block fields.
     */
    public CloudResourcePoolSettings(com.ralravia.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings copy){
        nuixLicenceSourceId = copy.getNuixLicenceSourceId();
        targetNuixWorkers = copy.getTargetNuixWorkers();
        minNuixWorkers = copy.getMinNuixWorkers();

        // Allocated before the null check below so the result always holds a usable set; when the
        // source set is null it stays empty rather than null.
        whitelistedCertFingerprints = new HashSet<String>();
        instanceIdleAction = copy.getInstanceIdleAction();
        forceIdleActionBetweenJobs = copy.getForceIdleActionBetweenJobs();
        remoteNuixLicenceSourceId = copy.getRemoteNuixLicenceSourceId();
        remoteTargetNuixWorkers = copy.getRemoteTargetNuixWorkers();
        remoteMinNuixWorkers = copy.getRemoteMinNuixWorkers();
        remoteInstanceIdleAction = copy.getRemoteInstanceIdleAction();
        useRemoteEngines = copy.getUseRemoteEngines();
        remoteNoIdleDuringJob = copy.getRemoteNoIdleDuringJob();
        remoteNoIdleBeforeFirstJob = copy.getRemoteNoIdleBeforeFirstJob();

        // addAll copies the elements into the fresh set, so the two objects never share one Set
        // instance.
        if(copy.getWhitelistedCertFingerprints() != null){
            whitelistedCertFingerprints.addAll(copy.getWhitelistedCertFingerprints());
        }

        // Each provider block is converted with the API type's constructor only when present. That
        // constructor is never called with null, and the field otherwise keeps its default null.
        if(copy.getAwsSettings() != null){
            awsSettings = new AwsResourcePoolSettings(copy.getAwsSettings());
        }

        if(copy.getRemoteAwsSettings() != null){
            remoteAwsSettings = new AwsResourcePoolSettings(copy.getRemoteAwsSettings());
        }

        if(copy.getAzureSettings() != null){
            azureSettings = new AzureResourcePoolSettings(copy.getAzureSettings());
        }

        if(copy.getRemoteAzureSettings() != null){
            remoteAzureSettings = new AzureResourcePoolSettings(copy.getRemoteAzureSettings());
        }
    }

    public AwsResourcePoolSettings getAwsSettings() {
        return awsSettings;
    }

    public void setAwsSettings(AwsResourcePoolSettings awsSettings) {
        this.awsSettings = awsSettings;
    }

    public AzureResourcePoolSettings getAzureSettings() {
        return azureSettings;
    }

    public void setAzureSettings(AzureResourcePoolSettings azureSettings) {
        this.azureSettings = azureSettings;
    }

    public Boolean getForceIdleActionBetweenJobs() {
        return forceIdleActionBetweenJobs;
    }

    public void setForceIdleActionBetweenJobs(Boolean forceIdleActionBetweenJobs) {
        this.forceIdleActionBetweenJobs = forceIdleActionBetweenJobs;
    }

    public InstanceIdleAction getInstanceIdleAction() {
        return instanceIdleAction;
    }

    public void setInstanceIdleAction(InstanceIdleAction instanceIdleAction) {
        this.instanceIdleAction = instanceIdleAction;
    }

    public String getNuixLicenceSourceId() {
        return nuixLicenceSourceId;
    }

    public void setNuixLicenceSourceId(String nuixLicenceSourceId) {
        this.nuixLicenceSourceId = nuixLicenceSourceId;
    }

    public Integer getTargetNuixWorkers() {
        return targetNuixWorkers;
    }

    public void setTargetNuixWorkers(Integer targetNuixWorkers) {
        this.targetNuixWorkers = targetNuixWorkers;
    }

    /**
     * Falls back to the target when no minimum was set. Target 4 with minimum null returns 4,
     * target 4 with minimum 2 returns 2, and both null returns null. The stored field itself stays
     * null.
     */
    public Integer getMinNuixWorkers() {
        if(minNuixWorkers == null){
            return targetNuixWorkers;
        }else{
            return minNuixWorkers;
        }
    }

    public void setMinNuixWorkers(Integer minNuixWorkers) {
        this.minNuixWorkers = minNuixWorkers;
    }

    /**
     * Returns the stored set itself, not a copy, so changes made by the caller alter this object.
     */
    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    /**
     * Stores the given reference without copying and accepts null.
     */
    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public String getRemoteNuixLicenceSourceId() {
        return remoteNuixLicenceSourceId;
    }

    public void setRemoteNuixLicenceSourceId(String remoteNuixLicenceSourceId) {
        this.remoteNuixLicenceSourceId = remoteNuixLicenceSourceId;
    }

    public Integer getRemoteTargetNuixWorkers() {
        return remoteTargetNuixWorkers;
    }

    public void setRemoteTargetNuixWorkers(Integer remoteTargetNuixWorkers) {
        this.remoteTargetNuixWorkers = remoteTargetNuixWorkers;
    }

    /**
     * Returns the stored value even when null, with no fallback to remoteTargetNuixWorkers.
     */
    public Integer getRemoteMinNuixWorkers() {
        return remoteMinNuixWorkers;
    }

    public void setRemoteMinNuixWorkers(Integer remoteMinNuixWorkers) {
        this.remoteMinNuixWorkers = remoteMinNuixWorkers;
    }

    public InstanceIdleAction getRemoteInstanceIdleAction() {
        return remoteInstanceIdleAction;
    }

    public void setRemoteInstanceIdleAction(InstanceIdleAction remoteInstanceIdleAction) {
        this.remoteInstanceIdleAction = remoteInstanceIdleAction;
    }

    public AwsResourcePoolSettings getRemoteAwsSettings() {
        return remoteAwsSettings;
    }

    public void setRemoteAwsSettings(AwsResourcePoolSettings remoteAwsSettings) {
        this.remoteAwsSettings = remoteAwsSettings;
    }

    public Boolean getUseRemoteEngines() {
        return useRemoteEngines;
    }

    public void setUseRemoteEngines(Boolean useRemoteEngines) {
        this.useRemoteEngines = useRemoteEngines;
    }

    public Boolean getRemoteNoIdleDuringJob() {
        return remoteNoIdleDuringJob;
    }

    public void setRemoteNoIdleDuringJob(Boolean remoteNoIdleDuringJob) {
        this.remoteNoIdleDuringJob = remoteNoIdleDuringJob;
    }

    public Boolean getRemoteNoIdleBeforeFirstJob() {
        return remoteNoIdleBeforeFirstJob;
    }

    public void setRemoteNoIdleBeforeFirstJob(Boolean remoteNoIdleBeforeFirstJob) {
        this.remoteNoIdleBeforeFirstJob = remoteNoIdleBeforeFirstJob;
    }

    public AzureResourcePoolSettings getRemoteAzureSettings() {
        return remoteAzureSettings;
    }

    public void setRemoteAzureSettings(AzureResourcePoolSettings remoteAzureSettings) {
        this.remoteAzureSettings = remoteAzureSettings;
    }
}

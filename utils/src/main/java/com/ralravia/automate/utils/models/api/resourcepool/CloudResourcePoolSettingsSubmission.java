/*
 * Carries cloud resource pool settings as submitted by an API client: the same main-engine and
 * remote-engine fields as the read model, plus three submission-type provider blocks (main AWS,
 * remote AWS and main Azure). removeSecrets walks those three blocks and hands the work to each
 * block's own removeSecrets. The copying constructor builds a separate instance whose fingerprint
 * set and provider blocks are new objects rather than shared references. Other fields go through
 * plain getters and setters, and @Schema only documents them for OpenAPI.
 */
package com.ralravia.automate.utils.models.api.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CloudResourcePoolSettingsSubmission implements Serializable {

    /**
     * Held as a Set, so duplicates collapse. It is null until set, except after the copying
     * constructor, which always allocates one.
     */
    @Schema(description = "Server Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    @Schema(description = "Main Engine License Source ID", example = "11111111-1111-1111-1111-111111111111")
    private String nuixLicenceSourceId;

    @Schema(description = "Main Engine Target Workers Count", example = "4")
    private Integer targetNuixWorkers;

    /**
     * May be null; getMinNuixWorkers then reports targetNuixWorkers, while the copying constructor
     * copies the raw null.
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

    @Schema(description = "Remote Engines Minimum Workers Count", example = "2")
    private Integer remoteMinNuixWorkers;

    @Schema(description = "Remote Engine Instance Idle Action")
    private InstanceIdleAction remoteInstanceIdleAction;

    @Schema(description = "Don't Trigger Allow Remote Engine to Go Idle During Job", example = "false")
    private Boolean remoteNoIdleDuringJob;

    @Schema(description = "Don't Trigger Allow Remote Engine to Go Idle Before First Job", example = "false")
    private Boolean remoteNoIdleBeforeFirstJob;

    @Schema(description = "Main Engine AWS Settings")
    private AwsResourcePoolSettingsSubmission awsSettings;

    @Schema(description = "Remote Engine AWS Settings")
    private AwsResourcePoolSettingsSubmission remoteAwsSettings;

    /**
     * This is the only Azure block here, so removeSecrets and the copying constructor each handle
     * three provider blocks: this one and the two AWS ones.
     */
    @Schema(description = "Main Engine Azure Settings")
    private AzureResourcePoolSettingsSubmission azureSettings;

    /**
     * Calls removeSecrets on each of the three provider blocks that is non-null and skips the null
     * ones, so an instance with no blocks passes through without error. What gets cleared is
     * decided by those block classes. Top-level fields and the fingerprint set are left as they
     * are, and the change is made in place on this object.
     */
    public void removeSecrets(){
        if(awsSettings != null){
            awsSettings.removeSecrets();
        }

        if(remoteAwsSettings != null){
            remoteAwsSettings.removeSecrets();
        }

        if(azureSettings != null){
            azureSettings.removeSecrets();
        }
    }

    /**
     * Leaves every field null, the fingerprint set included.
     */
    public CloudResourcePoolSettingsSubmission(){}

    /**
     * copy must be non-null, because its fields are read at once. The other instance's private
     * fields are read directly rather than through getters, so a null minNuixWorkers is copied as
     * null instead of being replaced by targetNuixWorkers. For example, a source with target 4 and
     * minimum null gives a copy whose field is null but whose getter still returns 4.
     */
    public CloudResourcePoolSettingsSubmission(CloudResourcePoolSettingsSubmission copy){
        nuixLicenceSourceId = copy.nuixLicenceSourceId;
        targetNuixWorkers = copy.targetNuixWorkers;
        minNuixWorkers = copy.minNuixWorkers;

        // Allocated before the source set is checked so the copy always holds its own non-null
        // set, which is empty when the source's set is null.
        whitelistedCertFingerprints = new HashSet<String>();
        instanceIdleAction = copy.instanceIdleAction;
        forceIdleActionBetweenJobs = copy.forceIdleActionBetweenJobs;
        remoteNuixLicenceSourceId = copy.remoteNuixLicenceSourceId;
        remoteTargetNuixWorkers = copy.remoteTargetNuixWorkers;
        remoteMinNuixWorkers = copy.remoteMinNuixWorkers;
        remoteInstanceIdleAction = copy.remoteInstanceIdleAction;
        useRemoteEngines = copy.useRemoteEngines;
        remoteNoIdleDuringJob = copy.remoteNoIdleDuringJob;
        remoteNoIdleBeforeFirstJob = copy.remoteNoIdleBeforeFirstJob;

        if(copy.whitelistedCertFingerprints != null){
            whitelistedCertFingerprints.addAll(copy.whitelistedCertFingerprints);
        }

        // Each present block is rebuilt with the submission type's copying constructor instead of
        // sharing the source's object; absent blocks stay null.
        if(copy.awsSettings != null){
            awsSettings = new AwsResourcePoolSettingsSubmission(copy.awsSettings);
        }

        if(copy.remoteAwsSettings != null){
            remoteAwsSettings = new AwsResourcePoolSettingsSubmission(copy.remoteAwsSettings);
        }

        if(copy.azureSettings != null){
            azureSettings = new AzureResourcePoolSettingsSubmission(copy.azureSettings);
        }
    }

    public AwsResourcePoolSettingsSubmission getAwsSettings() {
        return awsSettings;
    }

    public void setAwsSettings(AwsResourcePoolSettingsSubmission awsSettings) {
        this.awsSettings = awsSettings;
    }

    public AzureResourcePoolSettingsSubmission getAzureSettings() {
        return azureSettings;
    }

    public void setAzureSettings(AzureResourcePoolSettingsSubmission azureSettings) {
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
     * Returns targetNuixWorkers when no minimum was stored: target 6 with minimum null gives 6,
     * and both null gives null. Only this getter applies the fallback; the field stays null.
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
     * Returns the live set, not a copy, so edits by the caller change this submission.
     */
    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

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
     * No fallback here: a null remote minimum is returned as null even when
     * remoteTargetNuixWorkers is set.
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

    public AwsResourcePoolSettingsSubmission getRemoteAwsSettings() {
        return remoteAwsSettings;
    }

    public void setRemoteAwsSettings(AwsResourcePoolSettingsSubmission remoteAwsSettings) {
        this.remoteAwsSettings = remoteAwsSettings;
    }

    /**
     * This is a boxed Boolean, so it can be null as well as true or false.
     */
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
}

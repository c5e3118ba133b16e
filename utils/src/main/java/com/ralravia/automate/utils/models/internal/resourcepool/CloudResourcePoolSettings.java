/*
 * Gathers a cloud resource pool's settings: certificate fingerprints, licence source IDs, worker
 * counts and idle behaviour for the main engine and for remote engines, plus AWS and Azure
 * settings objects for each of the two. removeSecrets walks the four provider objects and clears
 * their secret fields in place. The copy constructor rebuilds each non-null provider object
 * through its own copy constructor and gives the copy a fresh fingerprint set. Because of that,
 * stripping secrets from a copy leaves the original's keys intact. Plain setters, by contrast,
 * store the references they are given without copying.
 */
package com.ralravia.automate.utils.models.internal.resourcepool;

import com.ralravia.automate.utils.models.api.resourcepool.InstanceIdleAction;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CloudResourcePoolSettings implements Serializable {

    /**
     * A Set, so duplicate fingerprints collapse into one entry; nothing in this class checks their
     * format, case or length.
     */
    @Schema(description = "Server Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;
    @Schema(description = "Main Engine Nuix License Source ID", example = "11111111-1111-1111-1111-111111111111")
    private String nuixLicenceSourceId;
    @Schema(description = "Main Engine Target Workers Count", example = "4")
    private Integer targetNuixWorkers;
    @Schema(description = "Main Engine Minimum Workers Count", example = "2")
    private Integer minNuixWorkers;
    @Schema(description = "Main Engine Instance Idle Action")
    private InstanceIdleAction instanceIdleAction;
    /**
     * Boolean wrappers like this one are three-state: null means unset, and unboxing a null one
     * into a boolean throws NullPointerException.
     */
    @Schema(description = "Force Main Engine Idle Action Between Jobs?", example = "false")
    private Boolean forceIdleActionBetweenJobs;
    /**
     * The remote fields below are stored and copied whatever this flag holds; nothing in this
     * class reads it.
     */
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
    /**
     * Any of the four provider objects may be null, and removeSecrets and the copy constructor
     * both skip the null ones.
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
     * Delegates to each non-null provider object: the AWS ones drop their secret key, and the
     * Azure ones drop their app key and custom VM password. On a freshly built instance all four
     * are null, so the call changes nothing. Fingerprints, licence source IDs and worker counts
     * are never touched.
     */
    public void removeSecrets() {
        if (awsSettings!=null) awsSettings.removeSecrets();
        if (remoteAwsSettings!=null) remoteAwsSettings.removeSecrets();
        if (azureSettings!=null) azureSettings.removeSecrets();
        if (remoteAzureSettings!=null) remoteAzureSettings.removeSecrets();
    }

    public CloudResourcePoolSettings() {}

    /**
     * The fingerprint set is always a new HashSet, left empty when the source's is null. Each
     * non-null provider object is rebuilt through its own copy constructor, and null ones stay
     * null. The remaining fields are assigned by reference. A null argument throws
     * NullPointerException.
     */
    public CloudResourcePoolSettings(CloudResourcePoolSettings copy) {
        this.nuixLicenceSourceId = copy.nuixLicenceSourceId;
        this.targetNuixWorkers = copy.targetNuixWorkers;
        this.minNuixWorkers = copy.minNuixWorkers;
        // Created before the other assignments and filled on the later null-checked line, so the
        // copy never holds null for this field.
        this.whitelistedCertFingerprints = new HashSet<>();
        this.instanceIdleAction = copy.instanceIdleAction;
        this.forceIdleActionBetweenJobs = copy.forceIdleActionBetweenJobs;
        this.remoteNuixLicenceSourceId = copy.remoteNuixLicenceSourceId;
        this.remoteTargetNuixWorkers = copy.remoteTargetNuixWorkers;
        this.remoteMinNuixWorkers = copy.remoteMinNuixWorkers;
        this.remoteInstanceIdleAction = copy.remoteInstanceIdleAction;
        this.useRemoteEngines = copy.useRemoteEngines;
        this.remoteNoIdleDuringJob = copy.remoteNoIdleDuringJob;
        this.remoteNoIdleBeforeFirstJob = copy.remoteNoIdleBeforeFirstJob;
        if (copy.whitelistedCertFingerprints != null) this.whitelistedCertFingerprints.addAll(copy.whitelistedCertFingerprints);
        // These are new nested objects, not shared references, so calling removeSecrets on the
        // copy cannot blank the original's keys, and the reverse holds too.
        if (copy.awsSettings != null) this.awsSettings = new AwsResourcePoolSettings(copy.awsSettings);
        if (copy.remoteAwsSettings != null) this.remoteAwsSettings = new AwsResourcePoolSettings(copy.remoteAwsSettings);
        if (copy.azureSettings != null) this.azureSettings = new AzureResourcePoolSettings(copy.azureSettings);
        if (copy.remoteAzureSettings != null) this.remoteAzureSettings = new AzureResourcePoolSettings(copy.remoteAzureSettings);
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
     * Uses the same fallback as the auto-registration settings: with minNuixWorkers null and
     * targetNuixWorkers 4 it returns 4, and with both null it returns null.
     */
    public Integer getMinNuixWorkers() {
        if (this.minNuixWorkers == null) {
            return this.targetNuixWorkers;
        }
        return minNuixWorkers;
    }

    public void setMinNuixWorkers(Integer minNuixWorkers) {
        this.minNuixWorkers = minNuixWorkers;
    }

    /**
     * Returns the stored set itself, so modifying it changes this object.
     */
    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    /**
     * Stores the set as given, possibly null; only the copy constructor guarantees a non-null set.
     */
    public void setWhitelistedCertFingerprints(Set<String> fingerprints) {
        this.whitelistedCertFingerprints = fingerprints;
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
     * Unlike getMinNuixWorkers, this applies no fallback to the remote target count: an unset
     * value comes back as null.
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

    /**
     * May return null when unset, so compare with Boolean.TRUE.equals rather than unboxing.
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

    public AzureResourcePoolSettings getRemoteAzureSettings() {
        return remoteAzureSettings;
    }

    public void setRemoteAzureSettings(AzureResourcePoolSettings remoteAzureSettings) {
        this.remoteAzureSettings = remoteAzureSettings;
    }
}

/*
 * Carries one ECC server profile: connection address and login, accepted certificate fingerprints,
 * agent install and uninstall commands run around a collection, retry and timeout settings, and a
 * status. Permission data comes from the UserPermissionModel superclass, which also supplies the
 * clone used here. All fields start null and change only through their setters, except status,
 * which getStatus creates on first read.
 */
package com.ralravia.automate.utils.models.internal.ecc;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Cloneable is declared here, but the copying is done by the superclass clone, and this class adds
 * no per-field copying, so whether the fingerprint Set is shared with a copy depends on that
 * superclass method.
 */
public class EccProfileModel extends UserPermissionModel implements Serializable, Cloneable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccProfileModel.class);

    @Schema(description = "ECC Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "ECC Profile Name", example = "Internal ECC Server")
    private String name;

    @Schema(description = "ECC Server URL", example = "https://ecc.local")
    private String serverUrl;

    @Schema(description = "ECC Profile Username", example = "administrator")
    private String username;

    @Schema(description = "ECC Profile Password", example = "I7pG9ph0V6KZTkb7iyBW9hQAgSaGTHBA")
    private String password;

    @Schema(description = "ECC Profile Name", example = "Internal ECC Server")
    private String description;

    @Schema(description = "ECC Profile Status")
    private Status status;

    @Schema(description = "ECC Server Version")
    private String version;

    /**
     * The setter stores the given Set reference and the getter returns it unchanged, so adding to
     * or removing from it through either reference changes this profile.
     */
    @Schema(description = "ECC Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    /**
     * As with the other Boolean flags, null means unset and differs from false; unboxing it to
     * boolean while it is null throws a NullPointerException.
     */
    @Schema(description = "Is Sync with AD Enabled?", example = "true")
    private Boolean syncWithAd;

    @Schema(description = "Deploy ECC Agent Prior to Starting Collection?", example = "true")
    private Boolean deployBeforeCollection;

    /**
     * Going by the schema example, the command text may hold a {computername} token; this class
     * stores the text as given and substitutes nothing.
     */
    @Schema(description = "ECC Agent Deployment Command", example = "powershell -command write 'Installing on {computername}'")
    private String eccInstallCommand;

    @Schema(description = "Remove ECC Agent After Collection Completes?", example = "true")
    private Boolean removeAfterCollection;

    /**
     * Stored the same way as the install command, with no substitution or validation in this
     * class.
     */
    @Schema(description = "ECC Agent Removal Command", example = "powershell -command write 'Uninstalling from {computername}'")
    private String eccUninstallCommand;

    @Schema(description = "ECC Agent Deployment Password", example = "I7pG9ph0V6KZTkb7iyBW9hQAgSaGTHBA")
    private String remoteAgentPassword;

    @Schema(description = "Should ECC Agent Deployment Retry on Failure?", example = "true")
    private Boolean retryCommand;

    /**
     * Counted in minutes per the schema description; it is null when no timeout has been set, and
     * no range check is made on the value.
     */
    @Schema(description = "ECC Agent Deployment Timeout (Minutes)", example = "5")
    private Integer timeout;


    @Override
    public EccProfileModel clone() {
        // No try block is needed because the superclass clone declares no checked
        // CloneNotSupportedException; the cast holds as long as that method returns an object of
        // this runtime class, as Object.clone does.
        return (EccProfileModel) super.clone();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public Boolean getSyncWithAd() {
        return syncWithAd;
    }

    public void setSyncWithAd(Boolean syncWithAd) {
        this.syncWithAd = syncWithAd;
    }

    public Boolean getDeployBeforeCollection() {
        return deployBeforeCollection;
    }

    public void setDeployBeforeCollection(Boolean deployBeforeCollection) {
        this.deployBeforeCollection = deployBeforeCollection;
    }

    public String getEccInstallCommand() {
        return eccInstallCommand;
    }

    public void setEccInstallCommand(String eccInstallCommand) {
        this.eccInstallCommand = eccInstallCommand;
    }

    public Boolean getRemoveAfterCollection() {
        return removeAfterCollection;
    }

    public void setRemoveAfterCollection(Boolean removeAfterCollection) {
        this.removeAfterCollection = removeAfterCollection;
    }

    public String getEccUninstallCommand() {
        return eccUninstallCommand;
    }

    public void setEccUninstallCommand(String eccUninstallCommand) {
        this.eccUninstallCommand = eccUninstallCommand;
    }

    public String getRemoteAgentPassword() {
        return remoteAgentPassword;
    }

    public void setRemoteAgentPassword(String remoteAgentPassword) {
        this.remoteAgentPassword = remoteAgentPassword;
    }

    public Boolean getRetryCommand() {
        return retryCommand;
    }

    public void setRetryCommand(Boolean retryCommand) {
        this.retryCommand = retryCommand;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Lazily creates an empty Status and keeps it, so the first read changes the object and later
     * reads return that same instance; after setStatus(null) the next call creates a fresh one.
     * This method never returns null.
     */
    public Status getStatus() {
        if(status == null)
            status = new Status();

        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}

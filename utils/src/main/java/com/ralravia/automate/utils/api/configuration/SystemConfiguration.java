/*
 * A serializable bean carrying system-wide timeouts and limits, details of the Java runtime, and
 * the current user's name and identifiers. Each field has one getter and one setter, and there is
 * no other logic. Setters store values as given, and fields never set keep Java defaults: 0 for
 * the numbers, false for the flags, and null for the strings and the identifier set.
 */
package com.ralravia.automate.utils.api.configuration;

import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Model holding general Automate configuration
 */
public class SystemConfiguration implements Serializable {

    @Schema(description = "User Session Timeout (Seconds)", example = "900")
    private long    userSessionTimeout;
    /**
     * An instance that never had this field set reads 0, which by the description here means
     * tokens never expire.
     */
    @Schema(description = "Auth Token Time To Live (Seconds). A value of 0 means that the token never expires.", example = "60")
    private long    authTokenTtl;
    @Schema(description = "Disable Auth Token Expiration", example = "false")
    private boolean disableAuthTokenExpiration;
    /**
     * The example of 10485760 bytes works out to 10 × 1024 × 1024, or 10 MiB.
     */
    @Schema(description = "Library File Max Size (Bytes)", example = "10485760")
    private long    libraryFileMaxSize;
    @Schema(description = "Earliest Log Date (Epoch)", example = "1641034800000")
    private long    earliestLogDate;
    @Schema(description = "Log Retention Period (Days)", example = "30")
    private int     logRetentionPeriod;
    @Schema(description = "Java Version", example = "11")
    private int     javaVersion;
    @Schema(description = "Java Vendor", example = "Eclipse Foundation")
    private String  javaVendor;
    /**
     * This flag is stored on its own and not derived from javaVersion here, so whoever fills the
     * bean must set the two consistently.
     */
    @Schema(description = "Java Version Below Recommended", example = "false")
    private boolean javaVersionBelowRecommended;
    @Schema(description = "Username", example = "jsmith")
    private String                username;
    /**
     * The set is held by reference: getIdentifiers returns it as stored, and setIdentifiers keeps
     * the caller's set, so changes made through either side show up in this object.
     */
    @Schema(description = "Identifiers", example = "[{\"identifierType\":\"BUILTIN\",\"identifierName\":\"INTERNAL_USER\",\"printableName\":\"internal_user\"}]")
    private Set<Identifier>       identifiers;
    @Schema(description = "Enable UI Debug Mode", example = "false")
    private boolean               enableUserInterfaceDebugMode;
    @Schema(description = "Default Worker Temp Folder", example = "C:\\Temp\\Nuix\\Automate\\Worker")
    private String                defaultWorkerTempFolder;

    /**
     * @return User Session Timeout (Seconds)
     */
    public long getUserSessionTimeout() {
        return userSessionTimeout;
    }

    /**
     * @return Auth Token Time To Live (Seconds). A value of 0 means that the token never expires.
     */
    public long getAuthTokenTtl() {
        return authTokenTtl;
    }

    /**
     * @return Disable Auth Token Expiration
     */
    public boolean isDisableAuthTokenExpiration() {
        return disableAuthTokenExpiration;
    }

    /**
     * @return Library File Max Size (Bytes)
     */
    public long getLibraryFileMaxSize() {
        return libraryFileMaxSize;
    }

    /**
     * @return Earliest Log Date (Epoch)
     */
    public long getEarliestLogDate() {
        return earliestLogDate;
    }

    /**
     * @return Log Retention Period (Days)
     */
    public int getLogRetentionPeriod() {
        return logRetentionPeriod;
    }

    /**
     * @return Java Version
     */
    public int getJavaVersion() {
        return javaVersion;
    }

    /**
     * @return Java Vendor
     */
    public String getJavaVendor() {
        return javaVendor;
    }

    /**
     * @return Java Version Below Recommended
     */
    public boolean isJavaVersionBelowRecommended() {
        return javaVersionBelowRecommended;
    }

    /**
     * @return Username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return Identifiers
     */
    public Set<Identifier> getIdentifiers() {
        return identifiers;
    }

    /**
     * @return Enable UI Debug Mode
     */
    public boolean isEnableUserInterfaceDebugMode() {
        return enableUserInterfaceDebugMode;
    }

    /**
     * @return Default Worker Temp Folder
     */
    public String getDefaultWorkerTempFolder() {
        return defaultWorkerTempFolder;
    }

    /**
     * The setters accept any value, including zero or negative durations, sizes and retention
     * periods, with no range checks.
     */
    public void setUserSessionTimeout(long userSessionTimeout) {
        this.userSessionTimeout = userSessionTimeout;
    }

    public void setAuthTokenTtl(long authTokenTtl) {
        this.authTokenTtl = authTokenTtl;
    }

    public void setDisableAuthTokenExpiration(boolean disableAuthTokenExpiration) {
        this.disableAuthTokenExpiration = disableAuthTokenExpiration;
    }

    public void setLibraryFileMaxSize(long libraryFileMaxSize) {
        this.libraryFileMaxSize = libraryFileMaxSize;
    }

    public void setEarliestLogDate(long earliestLogDate) {
        this.earliestLogDate = earliestLogDate;
    }

    public void setLogRetentionPeriod(int logRetentionPeriod) {
        this.logRetentionPeriod = logRetentionPeriod;
    }

    public void setJavaVersion(int javaVersion) {
        this.javaVersion = javaVersion;
    }

    public void setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
    }

    public void setJavaVersionBelowRecommended(boolean javaVersionBelowRecommended) {
        this.javaVersionBelowRecommended = javaVersionBelowRecommended;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIdentifiers(Set<Identifier> identifiers) {
        // Keeps the caller's set rather than a copy, so later changes to that set show up in this
        // object.
        this.identifiers = identifiers;
    }

    public void setEnableUserInterfaceDebugMode(boolean enableUserInterfaceDebugMode) {
        this.enableUserInterfaceDebugMode = enableUserInterfaceDebugMode;
    }

    /**
     * The folder path is stored exactly as given, with no check that it exists or is well formed.
     */
    public void setDefaultWorkerTempFolder(String defaultWorkerTempFolder) {
        this.defaultWorkerTempFolder = defaultWorkerTempFolder;
    }

}

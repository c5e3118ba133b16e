/*
 * Holds the settings submitted for an authentication service: name, description, enabled flag,
 * search delay and which objects to synchronize. It also covers legal-hold eligibility, login-link
 * options and an optional URL allow-list. Subclasses such as the OIDC and Microsoft submissions
 * add provider fields. Every value is a nullable wrapper, so a missing entry reads as null rather
 * than as a default.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.api.user.LoginLinkScope;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Serializable, which subclasses inherit; every field they add must also be serializable for Java
 * serialization to succeed.
 */
public class UserServiceSubmission implements Serializable {

    @Schema(description = "Authentication Service Name", example = "Sample Authentication Service")
    private String name;

    @Schema(description = "Authentication Service Description", example = "A sample authentication service")
    private String description;

    @Schema(description = "Is authentication service enabled?", example = "true")
    private Boolean enabled;

    /**
     * An Integer, so null stays distinct from zero; no range or unit is enforced here.
     */
    @Schema(description = "Search Delay", example = "60")
    private Integer searchDelay;

    /**
     * Null means the flag was not given; unboxing it into a primitive boolean throws
     * NullPointerException.
     */
    @Schema(description = "Synchronize Computers")
    private Boolean synchronizeComputers;

    @Schema(description = "Synchronize Users")
    private Boolean synchronizeUsers;

    @Schema(description = "Include Guest Users")
    private Boolean includeGuestUsers;

    /**
     * The administrator and custodian eligibility flags are independent of each other, and either
     * may be set without the other.
     */
    @Schema(description = "Users Eligible Legal Hold Administrators")
    private Boolean usersEligibleLegalHoldAdministrator;

    @Schema(description = "Users Eligible Legal Hold Custodians")
    private Boolean usersEligibleLegalHoldCustodian;

    @Schema(description = "Enable Login Links")
    private Boolean enableLoginLinks;

    /**
     * Scope and interval are stored whether or not enableLoginLinks is true; this class checks no
     * relation between them.
     */
    @Schema(description = "Login Link Scope")
    private LoginLinkScope loginLinkScope;

    @Schema(description = "Login Links Auto-Expire Interval")
    private Integer loginLinkAutoExpireInterval;

    /**
     * Protected, unlike the other fields, so subclasses may read or change it directly without the
     * accessors.
     */
    @Schema(description = "Restrict Access By URL")
    protected Boolean restrictByUrl;

    @Schema(description = "Allowed URLs", example = "[\"https://example.com\",\"https://proxy.example.com:8443\"]")
    protected Set<String> allowedUrls;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getSearchDelay() {
        return searchDelay;
    }

    public void setSearchDelay(Integer searchDelay) {
        this.searchDelay = searchDelay;
    }

    public Boolean getSynchronizeComputers() {
        return synchronizeComputers;
    }

    public void setSynchronizeComputers(Boolean synchronizeComputers) {
        this.synchronizeComputers = synchronizeComputers;
    }

    public Boolean getSynchronizeUsers() {
        return synchronizeUsers;
    }

    public void setSynchronizeUsers(Boolean synchronizeUsers) {
        this.synchronizeUsers = synchronizeUsers;
    }

    public Boolean getIncludeGuestUsers() {
        return includeGuestUsers;
    }

    public void setIncludeGuestUsers(Boolean includeGuestUsers) {
        this.includeGuestUsers = includeGuestUsers;
    }

    public Boolean getUsersEligibleLegalHoldAdministrator() {
        return usersEligibleLegalHoldAdministrator;
    }

    public void setUsersEligibleLegalHoldAdministrator(Boolean usersEligibleLegalHoldAdministrator) {
        this.usersEligibleLegalHoldAdministrator = usersEligibleLegalHoldAdministrator;
    }

    public Boolean getUsersEligibleLegalHoldCustodian() {
        return usersEligibleLegalHoldCustodian;
    }

    public void setUsersEligibleLegalHoldCustodian(Boolean usersEligibleLegalHoldCustodian) {
        this.usersEligibleLegalHoldCustodian = usersEligibleLegalHoldCustodian;
    }

    public Boolean getEnableLoginLinks() {
        return enableLoginLinks;
    }

    public void setEnableLoginLinks(Boolean enableLoginLinks) {
        this.enableLoginLinks = enableLoginLinks;
    }

    public LoginLinkScope getLoginLinkScope() {
        return loginLinkScope;
    }

    public void setLoginLinkScope(LoginLinkScope loginLinkScope) {
        this.loginLinkScope = loginLinkScope;
    }

    public Integer getLoginLinkAutoExpireInterval() {
        return loginLinkAutoExpireInterval;
    }

    public void setLoginLinkAutoExpireInterval(Integer loginLinkAutoExpireInterval) {
        this.loginLinkAutoExpireInterval = loginLinkAutoExpireInterval;
    }

    public Boolean getRestrictByUrl() {
        return restrictByUrl;
    }

    /**
     * This flag and allowedUrls are stored independently; nothing here requires a non-empty set
     * when restriction is on.
     */
    public void setRestrictByUrl(Boolean restrictByUrl) {
        this.restrictByUrl = restrictByUrl;
    }

    public Set<String> getAllowedUrls() {
        return allowedUrls;
    }

    /**
     * Keeps the caller's set rather than a copy, so changes made to it afterwards show through
     * getAllowedUrls.
     */
    public void setAllowedUrls(Set<String> allowedUrls) {
        this.allowedUrls = allowedUrls;
    }
}

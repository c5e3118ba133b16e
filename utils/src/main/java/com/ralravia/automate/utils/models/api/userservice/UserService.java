/*
 * Describes a configured authentication service: its identity, name and description, and
 * service-account credentials. It also holds the sync options, status, object count, last sync
 * time and login-link settings. Every field is a nullable wrapper or object with a plain getter
 * and setter, so an absent value stays null rather than defaulting to false or zero. Compared with
 * UserServiceSubmission, it adds the id, service account, status, type, the inactive and deleted
 * user flags, object count and last sync time. It lacks the URL restriction fields.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.models.api.user.LoginLinkScope;
import com.ralravia.automate.utils.models.api.user.UserServiceType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Implements Serializable, so Java serialization of an instance succeeds only if every field's
 * type, including Status and LoginLinkScope, is serializable too.
 */
public class UserService implements Serializable {

    /**
     * UserServiceSubmission has no counterpart to this field, so an id appears only on this model.
     */
    @Schema(description = "Authentication Service ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Authentication Service Name", example = "Sample Authentication Service")
    private String name;

    @Schema(description = "Authentication Service Description", example = "A sample authentication service")
    private String description;

    @Schema(description = "Is authentication service enabled?", example = "true")
    private Boolean enabled;

    /**
     * This name and the password below exist only on this model; UserServiceSubmission carries no
     * service-account fields.
     */
    @Schema(description = "Service Account Name", example = "DOMAIN\\Administrator")
    private String serviceAccountName;

    @Schema(description = "Service Account Password", example = "Password1234")
    private String serviceAccountPassword;

    /**
     * An Integer, so null means no delay was given; this class fixes no unit or range for it.
     */
    @Schema(description = "Search Delay", example = "60")
    private Integer searchDelay;

    /**
     * Status and the service type are kept exactly as set; nothing here derives the status from
     * other fields.
     */
    @Schema(description = "Authentication Service Status")
    private Status status;

    @Schema(description = "Authentication Service Type")
    private UserServiceType userServiceType;

    /**
     * Boolean wrappers: null means unset, and a caller unboxing one into a primitive boolean gets
     * NullPointerException.
     */
    @Schema(description = "Synchronize Computers")
    private Boolean synchronizeComputers;

    @Schema(description = "Synchronize Users")
    private Boolean synchronizeUsers;

    @Schema(description = "Include Guest Users")
    private Boolean includeGuestUsers;

    @Schema(description = "Include Inactive Users")
    private Boolean includeInactiveUsers;

    @Schema(description = "Include Deleted Users")
    private Boolean includeDeletedUsers;

    /**
     * The administrator and custodian eligibility flags are independent, so both may be true,
     * false or null at once.
     */
    @Schema(description = "Users Eligible Legal Hold Administrators")
    private Boolean usersEligibleLegalHoldAdministrator;

    @Schema(description = "Users Eligible Legal Hold Custodians")
    private Boolean usersEligibleLegalHoldCustodian;

    /**
     * A plain stored number; nothing in this class recounts it from any objects.
     */
    @Schema(description = "Object Count")
    private Integer objectCount;

    /**
     * A Long whose unit this class does not define; null when no value was stored.
     */
    @Schema(description = "Last Synchronized")
    private Long lastSynchronized;

    /**
     * The three login-link fields are independent, and nothing here keeps the scope or interval
     * consistent with this flag.
     */
    @Schema(description = "Enable Login Links")
    private Boolean enableLoginLinks;

    @Schema(description = "Login Link Scope")
    private LoginLinkScope loginLinkScope;

    @Schema(description = "Login Links Auto-Expire Interval")
    private Integer loginLinkAutoExpireInterval;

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

    public String getServiceAccountName() {
        return serviceAccountName;
    }

    public void setServiceAccountName(String serviceAccountName) {
        this.serviceAccountName = serviceAccountName;
    }

    public String getServiceAccountPassword() {
        return serviceAccountPassword;
    }

    public void setServiceAccountPassword(String serviceAccountPassword) {
        this.serviceAccountPassword = serviceAccountPassword;
    }

    public Integer getSearchDelay() {
        return searchDelay;
    }

    public void setSearchDelay(Integer searchDelay) {
        this.searchDelay = searchDelay;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public UserServiceType getUserServiceType() {
        return userServiceType;
    }

    public void setUserServiceType(UserServiceType userServiceType) {
        this.userServiceType = userServiceType;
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

    public Integer getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(Integer objectCount) {
        this.objectCount = objectCount;
    }

    public Long getLastSynchronized() {
        return lastSynchronized;
    }

    public void setLastSynchronized(Long lastSynchronized) {
        this.lastSynchronized = lastSynchronized;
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

    /**
     * Like includeDeletedUsers below, this flag has no field in UserServiceSubmission.
     */
    public Boolean getIncludeInactiveUsers() {
        return includeInactiveUsers;
    }

    public void setIncludeInactiveUsers(Boolean includeInactiveUsers) {
        this.includeInactiveUsers = includeInactiveUsers;
    }

    public Boolean getIncludeDeletedUsers() {
        return includeDeletedUsers;
    }

    public void setIncludeDeletedUsers(Boolean includeDeletedUsers) {
        this.includeDeletedUsers = includeDeletedUsers;
    }
}

package com.ralravia.automate.utils.models.api.apikey;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * API key as listed to users: everything but the secret. Days are whole UTC days since the epoch.
 */
public class ApiKey extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "API Key ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "API Key Name", example = "Reporting key")
    private String name;
    @Schema(description = "Owner of the API Key")
    private Identifier user;
    @Schema(description = "Owner User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
    @Schema(description = "Day the API Key was created, in days since the epoch", example = "19675")
    private long createdDay;
    @Schema(description = "Day the API Key was last used, in days since the epoch", example = "19675")
    private long lastUsedDay;
    @Schema(description = "Validity in days", example = "30")
    private int validityDays;
    @Schema(description = "API Key Status")
    private Status status;

    public ApiKey() {
    }

    /**
     * Copies every field of the given key, the secret of an ApiKeyWithSecret excepted.
     */
    public ApiKey(ApiKey apiKey) {
        // Fields are copied by reference, so user and status are shared with the source key.
        this.id = apiKey.id;
        this.name = apiKey.name;
        this.user = apiKey.user;
        this.userId = apiKey.userId;
        this.createdDay = apiKey.createdDay;
        this.lastUsedDay = apiKey.lastUsedDay;
        this.validityDays = apiKey.validityDays;
        this.status = apiKey.status;
        // The permissions are set from the getter as returned; cloneLimited copies them instead.
        setUserPermissions(apiKey.getUserPermissions());
    }

    @Override
    public ApiKey clone() {
        // No field of this class is copied here; how deep the copy goes is decided by
        // UserPermissionModel.clone.
        return (ApiKey) super.clone();
    }

    /**
     * Copy for limited views: only id, name and copied permissions.
     */
    public ApiKey cloneLimited() {
        // Fields not copied, such as userId, user, the day counts and status, keep their defaults
        // of null or 0.
        ApiKey limited = new ApiKey();
        limited.id = this.id;
        limited.name = this.name;
        limited.setUserPermissions(cloneUserPermissions());
        return limited;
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

    public Identifier getUser() {
        return user;
    }

    public void setUser(Identifier user) {
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCreatedDay() {
        return createdDay;
    }

    public void setCreatedDay(long createdDay) {
        this.createdDay = createdDay;
    }

    public long getLastUsedDay() {
        return lastUsedDay;
    }

    public void setLastUsedDay(long lastUsedDay) {
        this.lastUsedDay = lastUsedDay;
    }

    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}

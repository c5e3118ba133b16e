package com.ralravia.automate.utils.models.api.comment;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A user's comment on an object such as a job. viewedByUserIds holds the users that have seen it;
 * viewedByUser tells whether the asking user is one of them.
 */
public class UserComment extends UserPermissionModel implements Serializable, Cloneable {
    /**
     * The viewer set starts empty rather than null, so a new comment has no viewers and its getter
     * returns a set that can be added to.
     */
    @Schema(description = "Comment ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "ID of the object commented on", example = "11111111-1111-1111-1111-111111111111")
    private String objectId;
    @Schema(description = "Type of the object commented on")
    private ObjectType objectType;
    @Schema(description = "Author User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
    @Schema(description = "Author Username", example = "jsmith")
    private String username;
    @Schema(description = "Comment Message", example = "Looks good")
    private String message;
    /**
     * Epoch milliseconds, as the 13-digit example shows. It is a Long, so an unset date reads as
     * null.
     */
    @Schema(description = "Comment Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;
    @Schema(description = "IDs of the users that viewed the comment")
    private Set<String> viewedByUserIds = new HashSet<>();
    @Schema(description = "Has the current user viewed the comment?", example = "true")
    private Boolean viewedByUser;

    /**
     * The viewer set is copied, so marking the copy as viewed leaves this comment alone.
     */
    @Override
    public UserComment clone() {
        // The copy first shares every field with this comment. Only the viewer set is replaced
        // below.
        UserComment clone = (UserComment) super.clone();
        // A null viewer set stays null in the copy, with nothing to share.
        if (this.viewedByUserIds != null) {
            clone.viewedByUserIds = new HashSet<>(this.viewedByUserIds);
        }
        return clone;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Set<String> getViewedByUserIds() {
        // Returns the held set itself, so adding an ID through it marks this comment as viewed.
        return viewedByUserIds;
    }

    public void setViewedByUserIds(Set<String> viewedByUserIds) {
        // Keeps the caller's set as given, so later changes the caller makes show up here.
        this.viewedByUserIds = viewedByUserIds;
    }

    public Boolean getViewedByUser() {
        return viewedByUser;
    }

    public void setViewedByUser(Boolean viewedByUser) {
        this.viewedByUser = viewedByUser;
    }
}

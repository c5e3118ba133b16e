package com.ralravia.automate.utils.models.api.notice;

import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * A comment or admin note on a notice event. Permissions follow the notice event.
 */
public class NoticeComment extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "Notice Comment ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Notice Event ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeEventId;
    @Schema(description = "Author User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
    @Schema(description = "Author Username", example = "jsmith")
    private String username;
    /**
     * An enum reference that stays null until set.
     */
    @Schema(description = "Comment Type")
    private CommentType type;
    @Schema(description = "Comment Message", example = "I have no relevant data")
    private String message;
    /**
     * Epoch milliseconds. It is a Long, so an unset date reads as null.
     */
    @Schema(description = "Notice Comment Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;

    @Override
    public NoticeComment clone() {
        // The fields declared here are Strings, an enum and a Long, so the copy needs no further
        // copying of them.
        return (NoticeComment) super.clone();
    }

    // VIEW, MANAGE or RESPOND permission allows viewing the comment, as for its notice event
    public boolean canView() {
        // A null permission set denies viewing instead of throwing.
        if (this.getUserPermissions() != null) {
            return this.getUserPermissions().contains(Permission.VIEW)
                    || this.getUserPermissions().contains(Permission.MANAGE)
                    || this.getUserPermissions().contains(Permission.RESPOND);
        } else {
            return false;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeEventId() {
        return noticeEventId;
    }

    public void setNoticeEventId(String noticeEventId) {
        this.noticeEventId = noticeEventId;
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

    public CommentType getType() {
        return type;
    }

    public void setType(CommentType type) {
        this.type = type;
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
}

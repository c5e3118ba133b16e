package com.ralravia.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Request body for commenting on a notice event: the comment type and message.
 */
public class NoticeCommentSubmission implements Serializable {
    /**
     * Nothing here checks either field, so type and message are null until set and may reach
     * callers that way.
     */
    @Schema(description = "Comment Type")
    private CommentType type;
    @Schema(description = "Comment Message", example = "I have no relevant data")
    private String message;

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
}

/*
 * Distinguishes a regular comment from an admin note.
 */
package com.ralravia.automate.utils.models.api.notice;

public enum CommentType {
    REGULAR, ADMIN_NOTE;
}

package com.ralravia.automate.scheduler.tus.upload;

/**
 * Defines the type of upload.
 *
 */
public enum UploadType {
    /**
     * A regular upload (normal file upload).
     */
    REGULAR,
    /**
     * A partial upload (a used for splitting a large file upload into multiple HTTP requests).
     */
    PARTIAL,
    /**
     * Concatenated uploads merge a set of different (partial) uploads to a
     * final upload.
     */
    CONCATENATED
}

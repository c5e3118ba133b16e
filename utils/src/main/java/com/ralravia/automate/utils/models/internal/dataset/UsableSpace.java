/*
 * Tracks free bytes under two separate limits, the file system and a quota, where null means that
 * limit is unknown, and reports the tighter one as the effective space. takeSpace debits both
 * limits at once, so the effective figure follows.
 */
package com.ralravia.automate.utils.models.internal.dataset;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class UsableSpace implements Serializable {
    @Schema(description = "File System Usable Space (Bytes)", example = "52147483647")
    private Long fileSystemUsableSpace;

    @Schema(description = "Quota Usable Space (Bytes)", example = "52147483647")
    private Long quotaUsableSpace;

    public UsableSpace() { this(0L, 0L); }

    public UsableSpace(Long usableDiskSpace, Long quotaUsableSpace) {
        this.fileSystemUsableSpace = usableDiskSpace;
        this.quotaUsableSpace = quotaUsableSpace;
    }

    public UsableSpace(UsableSpace repositoryUsableSpace) {
        this.fileSystemUsableSpace = repositoryUsableSpace.fileSystemUsableSpace;
        this.quotaUsableSpace = repositoryUsableSpace.quotaUsableSpace;
    }

    @Schema(description = "Effective Usable Space (Bytes)", example = "52147483647")
    public Long getEffectiveUsableSpace() {
        Long effectiveSpaceAvailable;

        // Falls back to whichever limit is known, else takes the smaller: file system 500 and
        // quota 300 give 300, null and 300 give 300, and both null give null. A negative balance
        // is reported as zero, so a quota of -20 gives 0.
        if(fileSystemUsableSpace == null)
            effectiveSpaceAvailable = quotaUsableSpace;
        else if(quotaUsableSpace == null)
            effectiveSpaceAvailable = fileSystemUsableSpace;
        else
            effectiveSpaceAvailable = Math.min(fileSystemUsableSpace, quotaUsableSpace);

        return effectiveSpaceAvailable != null ? Math.max(0, effectiveSpaceAvailable) : null;
    }

    /**
     * Subtracts from each known limit with no floor, so a balance can go negative: 100 and 50 less
     * 80 leave 20 and -30, which reports an effective space of 0.
     */
    public void takeSpace(long size) {
        if(fileSystemUsableSpace != null)
            fileSystemUsableSpace = fileSystemUsableSpace - size;
        if(quotaUsableSpace != null)
            quotaUsableSpace = quotaUsableSpace - size;
    }

    public Long getFileSystemUsableSpace() {
        return fileSystemUsableSpace;
    }

    public void setFileSystemUsableSpace(Long fileSystemUsableSpace) {
        this.fileSystemUsableSpace = fileSystemUsableSpace;
    }

    public Long getQuotaUsableSpace() {
        return quotaUsableSpace;
    }

    public void setQuotaUsableSpace(Long quotaUsableSpace) {
        this.quotaUsableSpace = quotaUsableSpace;
    }
}

/*
 * Extends an audit record with a download identifier, copying the base fields through AuditEvent's
 * copy constructor.
 */
package com.ralravia.automate.utils.models.api.audit;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class DownloadableAuditEvent extends AuditEvent implements Serializable {
    @Schema(description = "Download ID", example = "11111111-1111-1111-1111-111111111111")
    private String downloadId;

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public DownloadableAuditEvent() {

    }

    public DownloadableAuditEvent(AuditEvent e) {
        super(e);
    }

    /**
     * Copies e's fields first, then attaches downloadId; the one-argument form leaves downloadId
     * null.
     */
    public DownloadableAuditEvent(String downloadId, AuditEvent e) {
        super(e);
        this.downloadId = downloadId;
    }

}

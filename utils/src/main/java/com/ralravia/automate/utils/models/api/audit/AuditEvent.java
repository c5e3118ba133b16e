/*
 * Holds one audit record: an event id, the affected object's id, when it happened, who performed
 * it, from which IP address, what type of event it was and a text of details. Both typed
 * constructors store the event type twice, as the enum and as its name string. The copy
 * constructor lets DownloadableAuditEvent start from an existing record. The setters do no
 * validation and do not keep the two type fields in step.
 */
package com.ralravia.automate.utils.models.api.audit;

import com.ralravia.automate.utils.models.internal.event.EventType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.joda.time.DateTime;

public class AuditEvent implements Serializable {
    @Schema(description = "Event ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Affected Object ID", example = "11111111-1111-1111-1111-111111111111")
    private String affectedId;
    @Schema(description = "Event Date (Epoch)", example = "1641034800000")
    private Long date;
    @Schema(description = "Event Performed By", example = "jsmith@example.com")
    private String performedBy;
    @Schema(description = "IP Address", example = "192.168.0.1")
    private String ipAddress;
    @Schema(description = "Event Type")
    private EventType.Type eventType;
    @Schema(description = "Legacy Event Type")
    private String legacyEventType;
    @Schema(description = "Event Details", example = "Description: This is a new description\nEnabled: true")
    private String details;

    /**
     * Copies all eight fields by reference; a null e throws NullPointerException.
     */
    public AuditEvent(AuditEvent e) {
        this.id = e.id;
        this.affectedId = e.affectedId;
        this.date = e.date;
        this.performedBy = e.performedBy;
        this.eventType = e.eventType;
        this.legacyEventType = e.legacyEventType;
        this.details = e.details;
        this.ipAddress = e.ipAddress;
    }

    /**
     * Reads eventType.getType() for both type fields, so they start out in agreement; a null
     * eventType throws NullPointerException.
     */
    public AuditEvent(String id, String affectedId, Long date, String performedBy, EventType eventType, String details, String ipAddress) {
        this.id = id;
        this.affectedId = affectedId;
        this.date = date;
        this.performedBy = performedBy;
        this.eventType = eventType.getType();
        this.legacyEventType = eventType.getType().name();
        this.details = details;
        this.ipAddress = ipAddress;
    }

    /**
     * legacyEventType becomes type.name(), the constant's declared name; a null type throws
     * NullPointerException.
     */
    public AuditEvent(String id, String affectedId, Long date, String performedBy, EventType.Type type, String details, String ipAddress) {
        this.id = id;
        this.affectedId = affectedId;
        this.date = date;
        this.performedBy = performedBy;
        this.eventType = type;
        this.legacyEventType = type.name();
        this.details = details;
        this.ipAddress = ipAddress;
    }

    public AuditEvent() {

    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getPerformedBy() {
        return performedBy;
    }

    public void setPerformedBy(String performedBy) {
        this.performedBy = performedBy;
    }

    public EventType.Type getEventType() {
        return eventType;
    }

    /**
     * Changes only eventType; legacyEventType keeps its old value, so set both when they must
     * match.
     */
    public void setEventType(EventType.Type eventType) {
        this.eventType = eventType;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAffectedId() {
        return affectedId;
    }

    public void setAffectedId(String affectedId) {
        this.affectedId = affectedId;
    }

    public String getLegacyEventType() {
        return legacyEventType;
    }

    public void setLegacyEventType(String legacyEventType) {
        this.legacyEventType = legacyEventType;
    }

    @Override
    public String toString() {
        // Joins three values with single spaces: the date, formatted by Joda-Time DateTime in its
        // ISO 8601 form and the default time zone, then the legacy type name, then the performer.
        return new DateTime(date).toString() + " " + legacyEventType + " " + performedBy;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}

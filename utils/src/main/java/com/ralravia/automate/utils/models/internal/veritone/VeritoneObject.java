/*
 * Gives every API object a shared set of nine timestamps, each stored as milliseconds since the
 * epoch in a nullable Long. Each timestamp can be set two ways: a DateTime setter that parses text
 * through parseDateTime, or a Date setter that takes the millisecond value directly. Both write
 * the same field, so the later call wins. Getters always return the stored millisecond form, never
 * the original text.
 */
package com.ralravia.automate.utils.models.internal.veritone;

import java.time.Instant;

/**
 * <p>
 * This class can be used to standardize handling fields of objects returned by the Veritone API
 * </p>
 */
public abstract class VeritoneObject {
	
	private Long createdDate;
	private Long modifiedDate;
	private Long scheduledDate;
	private Long startDate;
	private Long startedDate;
	private Long stopDate;
	private Long dueDate;
	private Long completedDate;
	private Long abortedDate;
	
	/**
	 * Text setters delegate to parseDateTime, so a malformed string makes the setter throw before
	 * assigning and leaves the field unchanged.
	 */
	public void setCreatedDateTime(String createdDateTime) {
		this.createdDate = parseDateTime(createdDateTime);
	}
	public void setModifiedDateTime(String modifiedDateTime) {
		this.modifiedDate = parseDateTime(modifiedDateTime);
	}
	public void setScheduledDateTime(String scheduledDateTime) {
		this.scheduledDate = parseDateTime(scheduledDateTime);
	}
	public void setStartDateTime(String startDateTime) {
		this.startDate = parseDateTime(startDateTime);
	}
	public void setStartedDateTime(String startedDateTime) {
		this.startedDate = parseDateTime(startedDateTime);
	}
	public void setStopDateTime(String stopDateTime) {
		this.stopDate = parseDateTime(stopDateTime);
	}
	public void setDueDateTime(String dueDateTime) {
		this.dueDate = parseDateTime(dueDateTime);
	}
	public void setCompletedDateTime(String completedDateTime) {
		this.completedDate = parseDateTime(completedDateTime);
	}
	public void setAbortedDateTime(String abortedDateTime) {
		this.abortedDate = parseDateTime(abortedDateTime);
	}
	
	/**
	 * Parses an ISO-8601 instant string with Instant.parse and converts it to epoch milliseconds,
	 * dropping any precision finer than a millisecond. Null maps to null rather than failing, so
	 * an absent timestamp stays absent. Being protected, it is also callable from subclasses.
	 */
	protected Long parseDateTime(String dateTime) {
		if (dateTime != null) {
			return Instant.parse(dateTime).toEpochMilli();
		} else {
			return null;
		}
	}
	
	public Long getCreatedDate() {
		return createdDate;
	}
	public Long getModifiedDate() {
		return modifiedDate;
	}
	public Long getScheduledDate() {
		return scheduledDate;
	}
	public Long getStartDate() {
		return startDate;
	}
	public Long getStartedDate() {
		return startedDate;
	}
	public Long getStopDate() {
		return stopDate;
	}
	public Long getDueDate() {
		return dueDate;
	}
	public Long getCompletedDate() {
		return completedDate;
	}
	public Long getAbortedDate() {
		return abortedDate;
	}
	/**
	 * Direct setters bypass parsing and accept any Long, including null.
	 */
	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}
	public void setModifiedDate(Long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	public void setScheduledDate(Long scheduledDate) {
		this.scheduledDate = scheduledDate;
	}
	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}
	public void setStartedDate(Long startedDate) {
		this.startedDate = startedDate;
	}
	public void setStopDate(Long stopDate) {
		this.stopDate = stopDate;
	}
	public void setDueDate(Long dueDate) {
		this.dueDate = dueDate;
	}
	public void setCompletedDate(Long completedDate) {
		this.completedDate = completedDate;
	}
	public void setAbortedDate(Long abortedDate) {
		this.abortedDate = abortedDate;
	}
}

/*
 * Holds a legal hold record: its id, the matter it belongs to, its creator, its state as free
 * text, its name and its creation time in epoch milliseconds. getLegalHoldCreatedDate renders that
 * epoch as ISO-8601 text in the JVM default zone, returning null while no epoch is set, and the
 * matching setter ignores input. Equality and hash code use only legalHoldId, which must be set
 * before either is called.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

public class LegalHold  implements Serializable {

	private String legalHoldId;
	private Long legalHoldCreatedEpoch;
	private String legalHoldCreatedBy;
	private String legalHoldState;
	private String matterId;
	@Sensitive
	private String legalHoldName;

	public String getLegalHoldId() {
		return legalHoldId;
	}
	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}
	public Long getLegalHoldCreatedEpoch() {
		return legalHoldCreatedEpoch;
	}
	public void setLegalHoldCreatedEpoch(Long legalHoldCreatedEpoch) {
		this.legalHoldCreatedEpoch = legalHoldCreatedEpoch;
	}
	public String getLegalHoldCreatedDate() {
		if (legalHoldCreatedEpoch == null) {
			return null;
		} else {
			// Same conversion as the Job date getters; the text depends on the JVM default zone at
			// call time.
			return new org.joda.time.DateTime(legalHoldCreatedEpoch).withZone(org.joda.time.DateTimeZone.getDefault()).toString();
		}
	}

	public void setLegalHoldCreatedDate(String date) {
		// Derived from the epoch value; input is ignored.
	}
	public String getLegalHoldCreatedBy() {
		return legalHoldCreatedBy;
	}
	public void setLegalHoldCreatedBy(String legalHoldCreatedBy) {
		this.legalHoldCreatedBy = legalHoldCreatedBy;
	}
	public String getLegalHoldState() {
		return legalHoldState;
	}
	public void setLegalHoldState(String legalHoldState) {
		this.legalHoldState = legalHoldState;
	}
	public String getMatterId() {
		return matterId;
	}
	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}
	public String getLegalHoldName() {
		return legalHoldName;
	}
	public void setLegalHoldName(String legalHoldName) {
		this.legalHoldName = legalHoldName;
	}
	@Override
	public int hashCode() {
		return this.legalHoldId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Other fields such as state and name play no part, so two holds with the same id are
		// equal.
		return legalHoldId.equals(((LegalHold)obj).legalHoldId);
	}

}

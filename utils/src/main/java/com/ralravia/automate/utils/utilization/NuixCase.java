/*
 * Holds a case record: its id, name, storage location and version string, and its creation and
 * last-modified times as epoch milliseconds. getNuixCaseCreationDate renders the creation epoch as
 * ISO-8601 text in the JVM default zone, and its setter ignores input. Equality and hash code use
 * only nuixCaseId.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

public class NuixCase  implements Serializable {

	private String nuixCaseId;
	/**
	 * Primitive longs, so an unset time is 0 rather than null.
	 */
	private long nuixCaseCreationEpoch;
	private long nuixCaseLastModifiedEpoch;
	@Sensitive
	private String nuixCaseName;
	@Sensitive
	private String nuixCaseLocation;
	private String nuixCaseVersion;

	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
	public String getNuixCaseName() {
		return nuixCaseName;
	}
	public void setNuixCaseName(String nuixCaseName) {
		this.nuixCaseName = nuixCaseName;
	}
	public String getNuixCaseLocation() {
		return nuixCaseLocation;
	}
	public void setNuixCaseLocation(String nuixCaseLocation) {
		this.nuixCaseLocation = nuixCaseLocation;
	}
	public String getNuixCaseCreationDate() {
		// Has no null check, since the epoch is primitive; an unset epoch yields the
		// 1970-01-01T00:00:00 UTC instant, shown in the default zone, rather than null.
		return new org.joda.time.DateTime(nuixCaseCreationEpoch).withZone(org.joda.time.DateTimeZone.getDefault()).toString();
	}

	public void setNuixCaseCreationDate(String date) {
		// Derived from the epoch value; input is ignored.
	}
	public long getNuixCaseCreationEpoch() {
		return nuixCaseCreationEpoch;
	}
	public void setNuixCaseCreationEpoch(long nuixCaseCreationEpoch) {
		this.nuixCaseCreationEpoch = nuixCaseCreationEpoch;
	}
	public String getNuixCaseVersion() {
		return nuixCaseVersion;
	}
	public void setNuixCaseVersion(String nuixCaseVersion) {
		this.nuixCaseVersion = nuixCaseVersion;
	}
	public long getNuixCaseLastModifiedEpoch() {
		return nuixCaseLastModifiedEpoch;
	}
	public void setNuixCaseLastModifiedEpoch(long nuixCaseLastModifiedEpoch) {
		this.nuixCaseLastModifiedEpoch = nuixCaseLastModifiedEpoch;
	}

	@Override
	public int hashCode() {
		return this.nuixCaseId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return nuixCaseId.equals(((NuixCase)obj).nuixCaseId);
	}

}

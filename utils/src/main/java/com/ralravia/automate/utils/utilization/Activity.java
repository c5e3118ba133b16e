/*
 * Holds one user's time on one ActivityType within one activity period: the period start as epoch
 * milliseconds, a duration, the user and license, and an optional matter and activity key.
 * getActivityPeriodDate derives a readable date from the epoch, and its paired setter discards
 * input. Equality and hashing ignore licenseId, so records that differ only in license count as
 * the same.
 */
package com.ralravia.automate.utils.utilization;

import com.ralravia.automate.utils.general.FormattingUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Summarizes the activity of an {@link ActivityType} by a user during a particular activity period.
 */
public class Activity {
	private long activityPeriodEpoch;
	private long activityDuration;
	private String userId;
	private String licenseId;
	private String matterId = "";
	private ActivityType activityType;
	private String activityKey = "";
	
	public long getActivityPeriodEpoch() {
		return activityPeriodEpoch;
	}
	public void setActivityPeriodEpoch(long activityPeriodEpoch) {
		this.activityPeriodEpoch = activityPeriodEpoch;
	}
	public String getActivityPeriodDate() {
		// Formats the epoch as an ISO-8601 string in the JVM default time zone read at call time,
		// so one epoch can print with different offsets on different hosts.
		return new DateTime(activityPeriodEpoch).withZone(DateTimeZone.getDefault()).toString();
	}
	public void setActivityPeriodDate(String date) {
		// Not used, for serialized display purposes
	}
	public long getActivityDuration() {
		return activityDuration;
	}
	public void setActivityDuration(long activityDuration) {
		this.activityDuration = activityDuration;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public ActivityType getActivityType() {
		return activityType;
	}
	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}
	public String getMatterId() {
		return matterId != null ? matterId : "";
	}
	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}
	public String getActivityKey() {
		return activityKey != null ? activityKey : "";
	}
	public void setActivityKey(String activityKey) {
		this.activityKey = activityKey;
	}
	@Override
	public int hashCode() {
		// activityType must be set before hashing, because its hashCode is called directly. Enum
		// hashCodes are identity-based, so the result can differ between JVM runs. A null userId
		// leaves the seed at 7.
		int hashCode = 7;
		if (userId != null) {
			hashCode = userId.hashCode();
		}
		hashCode = (hashCode * 7) + activityType.hashCode();
		hashCode = hashCode * 7;
		if (matterId != null) {
			hashCode += matterId.hashCode();
		}
		hashCode = hashCode * 7;
		if (activityKey != null) {
			hashCode += activityKey.hashCode();
		}
		// Long fields are cast to int, which keeps only their low 32 bits, and int arithmetic
		// wraps on overflow. The duration is scaled by 1000 first, so 90 becomes 90000.
		hashCode = (hashCode * 7) + (int)activityPeriodEpoch;
		hashCode = (hashCode * 7) + (int)(activityDuration * 1000);
		return hashCode;
	}
	public String getLicenseId() {
		return licenseId;
	}
	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		Activity o = (Activity)obj;
		
		// Fields are compared as stored rather than through the getters. A null matterId therefore
		// does not equal an empty one, even though both getters return empty.
		return ((userId == null && o.userId == null) || (userId != null && o.userId != null && userId.equals(o.userId))) &&
				activityType.equals(o.activityType) &&
				((matterId == null && o.matterId == null) || (matterId != null && o.matterId != null && matterId.equals(o.matterId))) &&
				((activityKey == null && o.activityKey == null) || (activityKey != null && o.activityKey != null && activityKey.equals(o.activityKey))) &&
				activityPeriodEpoch == o.activityPeriodEpoch &&
				activityDuration == o.activityDuration;
	}
	
	@Override
	public String toString() {
		String onMatter = "";
		if (matterId != null && matterId.length() > 0) {
			onMatter = " on matter " + FormattingUtils.getShortId(matterId, 5);
		}
		// Labels the duration in seconds. The matter is shortened through
		// FormattingUtils.getShortId with argument 5.
		return "Activity " + activityType + onMatter + " by user " + userId + " in period " + new DateTime(activityPeriodEpoch).toString() + " for " + activityDuration + " s";
	}
}

/*
 * Tracks one activity that a user is performing, from its first to its latest observed epoch in
 * milliseconds, together with matter, type and activity key. isExpired compares the latest epoch
 * and a supplied current time against TIMEOUT. getKey builds an identifier from user, matter and
 * type. @JsonIgnore keeps both of these out of JSON. Equality and hashing cover every stored
 * field, both epochs included, so setting lastEpoch changes them.
 */
package com.ralravia.automate.utils.utilization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralravia.automate.utils.general.FormattingUtils;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Internally used class to maintain information about a particular {@link ActivityType} current being performed by a user.
 */
public class ActivityDetails implements Serializable {
	
	// Time in milliseconds without updates after which an activity is considered expired
	public static final long TIMEOUT = 60 * 1000;
	
	private long startEpoch;
	private long lastEpoch;
	private String matterId = "";
	private String userId;
	private ActivityType activityType;
	private String activityKey = "";
	
	public long getStartEpoch() {
		return startEpoch;
	}
	public void setStartEpoch(long startEpoch) {
		this.startEpoch = startEpoch;
	}
	public long getLastEpoch() {
		return lastEpoch;
	}
	public void setLastEpoch(long lastEpoch) {
		this.lastEpoch = lastEpoch;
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
	
	@Override
	public String toString() {
		String onMatter = "";
		if (matterId != null && matterId.length() > 0) {
			onMatter = " on matter " + FormattingUtils.getShortId(matterId, 5);
		}
		return "ActivityDetails " + activityType + onMatter + " by user " + userId + " from " + new DateTime(startEpoch).toString() + " to " + new DateTime(lastEpoch).toString();
	}
	
	@JsonIgnore
	public String getKey() {
		// Leaves out activityKey and both epochs, so details that differ only in these share one
		// key. For example, user u1, matter m9 and JOB_SETUP give u1@m9/JOB_SETUP. The raw
		// matterId field is used, so a null matter yields the text null rather than empty.
		return userId + "@" + matterId + "/" + activityType;
	}
	
	// Determines if this record should be considered expired (current time - last epoch time > TIMEOUT)
	@JsonIgnore
	public boolean isExpired(long currentTimeInEpochMillis) {
		// The comparison is strictly greater. With lastEpoch 1000000 and TIMEOUT 60000, a current
		// time of 1060000 is not expired but 1060001 is. A current time earlier than lastEpoch
		// gives a negative difference and never expires.
		return currentTimeInEpochMillis - lastEpoch > TIMEOUT;
	}
	
	@Override
	public int hashCode() {
		int hashCode = 7;
		if (userId != null) {
			hashCode = userId.hashCode();
		}
		// activityType must be non-null here, since its hashCode is called directly. The epochs
		// below are cast to int, which keeps only their low 32 bits.
		hashCode = (hashCode * 7) + activityType.hashCode();
		hashCode = hashCode * 7;
		if (matterId != null) {
			hashCode += matterId.hashCode();
		}
		hashCode = hashCode * 7;
		if (activityKey != null) {
			hashCode += activityKey.hashCode();
		}
		hashCode = (hashCode * 7) + (int)startEpoch;
		hashCode = (hashCode * 7) + (int)lastEpoch;
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		ActivityDetails o = (ActivityDetails)obj;
		
		// Both epochs take part, so two snapshots of one ongoing activity are unequal once
		// lastEpoch moves.
		return ((userId == null && o.userId == null) || (userId != null && o.userId != null && userId.equals(o.userId))) &&
				activityType.equals(o.activityType) &&
				((matterId == null && o.matterId == null) || (matterId != null && o.matterId != null && matterId.equals(o.matterId))) &&
				((activityKey == null && o.activityKey == null) || (activityKey != null && o.activityKey != null && activityKey.equals(o.activityKey))) &&
				startEpoch == o.startEpoch &&
				lastEpoch == o.lastEpoch;
	}
}

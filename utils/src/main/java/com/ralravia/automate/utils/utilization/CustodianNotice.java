/*
 * Serializable record of one notice for one user under a legal hold. It holds the user, notice and
 * legal hold ids and five nullable times in epoch milliseconds: issued, viewed, responded,
 * respond-by and escalated. Each time has a derived date getter for serialized output and a paired
 * setter that discards input, so the epoch fields are the only stored times. Identity rests on
 * custodianNoticeId alone.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CustodianNotice implements Serializable {

	private String custodianNoticeId;

	private String noticeId;

	private String legalHoldId;

	private String userId;

	/**
	 * Each time is a boxed Long left null until set. The date getters treat null as absent rather
	 * than as epoch zero.
	 */
	private Long noticeIssuedEpoch;

	private Long noticeViewedEpoch;

	private Long noticeRespondedEpoch;

	private Long noticeRespondByEpoch;

	private Long noticeEscalatedEpoch;

	public String getCustodianNoticeId() {
		return custodianNoticeId;
	}

	public void setCustodianNoticeId(String custodianNoticeId) {
		this.custodianNoticeId = custodianNoticeId;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Long getNoticeIssuedEpoch() {
		return noticeIssuedEpoch;
	}

	public void setNoticeIssuedEpoch(Long noticeIssuedEpoch) {
		this.noticeIssuedEpoch = noticeIssuedEpoch;
	}
	
	/**
	 * Formats in the JVM default zone as read at call time, so one epoch can render with different
	 * offsets on hosts set to different zones. The other four date getters follow the same
	 * pattern.
	 */
	public String getNoticeIssuedDate() {
		if (noticeIssuedEpoch == null) {
			return null;
		}
		return new DateTime(noticeIssuedEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	/**
	 * Ignores its argument. Changing the issued time means calling setNoticeIssuedEpoch.
	 */
	public void setNoticeIssuedDate(String date) {
		// Not used, for serialized display purposes
	}

	public Long getNoticeViewedEpoch() {
		return noticeViewedEpoch;
	}

	public void setNoticeViewedEpoch(Long noticeViewedEpoch) {
		this.noticeViewedEpoch = noticeViewedEpoch;
	}
	
	public String getNoticeViewedDate() {
		if (noticeViewedEpoch == null) {
			return null;
		}
		return new DateTime(noticeViewedEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	public void setNoticeViewedDate(String date) {
		// Not used, for serialized display purposes
	}

	public Long getNoticeRespondedEpoch() {
		return noticeRespondedEpoch;
	}

	public void setNoticeRespondedEpoch(Long noticeRespondedEpoch) {
		this.noticeRespondedEpoch = noticeRespondedEpoch;
	}
	
	public String getNoticeRespondedDate() {
		if (noticeRespondedEpoch == null) {
			return null;
		}
		return new DateTime(noticeRespondedEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	public void setNoticeRespondedDate(String date) {
		// Not used, for serialized display purposes
	}

	public Long getNoticeRespondByEpoch() {
		return noticeRespondByEpoch;
	}

	public void setNoticeRespondByEpoch(Long noticeRespondByEpoch) {
		this.noticeRespondByEpoch = noticeRespondByEpoch;
	}
	
	public String getNoticeRespondByDate() {
		if (noticeRespondByEpoch == null) {
			return null;
		}
		return new DateTime(noticeRespondByEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	public void setNoticeRespondByDate(String date) {
		// Not used, for serialized display purposes
	}
	
	public Long getNoticeEscalatedEpoch() {
		return noticeEscalatedEpoch;
	}

	public void setNoticeEscalatedEpoch(Long noticeEscalatedEpoch) {
		this.noticeEscalatedEpoch = noticeEscalatedEpoch;
	}

	public String getNoticeEscalatedDate() {
		if (noticeEscalatedEpoch == null) {
			return null;
		}
		return new DateTime(noticeEscalatedEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	public void setNoticeEscalatedDate(String date) {
		// Not used, for serialized display purposes
	}

	public String getLegalHoldId() {
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}

	@Override
	public int hashCode() {
		// custodianNoticeId must be set before hashing or comparing. noticeId, userId and all the
		// times are ignored, so updating a time leaves the record's hash and equality unchanged.
		return custodianNoticeId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		CustodianNotice o = (CustodianNotice) obj;

		return custodianNoticeId.equals(o.custodianNoticeId);
	}
}

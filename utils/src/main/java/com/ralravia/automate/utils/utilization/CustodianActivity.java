/*
 * Serializable link record that ties one custodian activity id to a custodian notice, an activity
 * key and a legal hold, all held as plain strings. Equality and hashing use custodianActivityId
 * alone.
 */
package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

public class CustodianActivity implements Serializable {

	private String custodianActivityId;

	private String custodianNoticeId;

	private String activityKey;

	private String legalHoldId;

	public String getCustodianNoticeId() {
		return custodianNoticeId;
	}

	public void setCustodianNoticeId(String custodianNoticeId) {
		this.custodianNoticeId = custodianNoticeId;
	}

	public String getCustodianActivityId() {
		return custodianActivityId;
	}

	public void setCustodianActivityId(String custodianActivityId) {
		this.custodianActivityId = custodianActivityId;
	}

	public String getActivityKey() {
		return activityKey;
	}

	public void setActivityKey(String activityKey) {
		this.activityKey = activityKey;
	}

	public String getLegalHoldId() {
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}

	@Override
	public int hashCode() {
		// custodianActivityId must be set before hashing or comparing. Records that share it are
		// equal even when their notice, key or legal hold differ.
		return custodianActivityId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		CustodianActivity o = (CustodianActivity) obj;

		return custodianActivityId.equals(o.custodianActivityId);
	}
}

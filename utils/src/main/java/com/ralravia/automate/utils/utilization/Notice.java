package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * Notice of a legal hold, sent from a notice template. Identity is noticeId alone.
 */
public class Notice implements Serializable {

	private String noticeId;
	private String noticeType;
	private String legalHoldId;
	private String noticeTemplateId;

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
	}

	public String getLegalHoldId() {
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}

	public String getNoticeTemplateId() {
		return noticeTemplateId;
	}

	public void setNoticeTemplateId(String noticeTemplateId) {
		this.noticeTemplateId = noticeTemplateId;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException while noticeId is null, so the id must be set before a
		// notice goes into a hash set or map, and must not change while it is there.
		return noticeId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match, so a subclass instance never equals a Notice, even with the same
		// id.
		if (getClass() != obj.getClass())
			return false;
		return noticeId.equals(((Notice) obj).noticeId);
	}
}

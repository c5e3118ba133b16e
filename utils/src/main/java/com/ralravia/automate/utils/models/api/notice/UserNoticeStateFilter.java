/*
 * Decides whether a notice event passes a set of state flags. Each flag pair tests whether the
 * event has been viewed, responded to or escalated.
 */
package com.ralravia.automate.utils.models.api.notice;

public class UserNoticeStateFilter {
	// State Types
	private boolean viewed;
	private boolean notViewed;
	private boolean responded;
	private boolean notResponded;
	private boolean escalated;
	private boolean notEscalated;

    public UserNoticeStateFilter() {}

    /**
     * The flags are combined with OR, so the first set flag that matches returns true. If no flag
     * is set, every event passes. If flags are set and none matches, the event fails.
     */
    public boolean isValid(Notice noticeModel, NoticeEvent noticeEvent) {
		if(this.viewed && noticeEvent.getLastViewedDate() != null) {
			return true;
		}
		if(this.notViewed && noticeEvent.getLastViewedDate() == null) {
			return true;
		}
		// The responded flags count only when the template has survey options. For example, a
		// filter with only responded set rejects every notice without a survey. These flags test
		// respondedDate, not the last-responded date.
		if(noticeModel.hasSurveyFormOptions()) {
			if(this.responded && noticeEvent.getRespondedDate() != null) {
				return true;
			}
			if(this.notResponded && noticeEvent.getRespondedDate() == null) {
				return true;
			}
		}
		if(this.escalated && noticeEvent.getEscalatedDate() != null) {
			return true;
		}
		if(this.notEscalated && noticeEvent.getEscalatedDate() == null) {
			return true;
		}
		if(!this.viewed && !this.notViewed && !this.responded && !this.notResponded && !this.escalated && !this.notEscalated) {
			return true;
		}
		return false;
    }

    public boolean getViewed() {
		return this.viewed;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public boolean getNotViewed() {
		return this.notViewed;
	}

	public void setNotViewed(boolean notViewed) {
		this.notViewed = notViewed;
	}

	public boolean getResponded() {
		return this.responded;
	}

	public void setResponded(boolean responded) {
		this.responded = responded;
	}

	public boolean getNotResponded() {
		return this.notResponded;
	}

	public void setNotResponded(boolean notResponded) {
		this.notResponded = notResponded;
	}

	public boolean getEscalated() {
		return this.escalated;
	}

	public void setEscalated(boolean escalated) {
		this.escalated = escalated;
	}

	public boolean getNotEscalated() {
		return this.notEscalated;
	}

	public void setNotEscalated(boolean notEscalated) {
		this.notEscalated = notEscalated;
	}
}

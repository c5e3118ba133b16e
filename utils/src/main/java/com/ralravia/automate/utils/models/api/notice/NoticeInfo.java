/*
 * Summarizes one notice for a listing. The constructor copies identity fields from a Notice and
 * counts how many of the given events were viewed, responded to and escalated. The counts are
 * taken once at construction and do not follow later changes to the events. evaluateParameters
 * then rewrites the subject by swapping parameter names for their values.
 */
package com.ralravia.automate.utils.models.api.notice;

import com.ralravia.automate.utils.models.api.job.Parameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

public class NoticeInfo {

	@Schema(description = "Notice Info ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Notice Subject", example = "This is a subject")
	private String subject;

	@Schema(description = "Notice Type")
	private NoticeType type;

	@Schema(description = "Is Notice Info Enabled?", example = "true")
	private Boolean enabled;

	@Schema(description = "Notice Info Created Date (Epoch)", example = "1641034800000")
	private Long createdDate;

	/**
	 * Size of the event list passed to the constructor, disabled events included.
	 */
	@Schema(description = "Notice Info Events Count", example = "3")
	private int eventsCount;

	@Schema(description = "Notice Info Viewed Events Count", example = "3")
	private int viewedCount;

	@Schema(description = "Notice Info Responded Events Count", example = "3")
	private int respondedCount;

	@Schema(description = "Notice Info Escalated Events Count", example = "3")
	private int escalatedCount;

	/**
	 * Each count tests one timestamp for non-null: lastViewedDate, lastRespondedDate and
	 * escalatedDate. Example: three events, two viewed and one of those responded, give counts 3,
	 * 2, 1 and 0. A null list throws.
	 */
	public NoticeInfo(Notice noticeModel, List<NoticeEvent> noticeEvents) {
		this.id = noticeModel.getId();
		this.subject = noticeModel.getSubject();
		this.type = noticeModel.getType();
		this.enabled = noticeModel.getEnabled();
		this.createdDate = noticeModel.getCreatedDate();

		this.eventsCount = noticeEvents.size();
		for (NoticeEvent noticeEvent : noticeEvents) {
			if (noticeEvent.getLastViewedDate() != null) {
				this.viewedCount++;
			}

			if (noticeEvent.getLastRespondedDate() != null) {
				this.respondedCount++;
			}

			if (noticeEvent.getEscalatedDate() != null) {
				this.escalatedCount++;
			}
		}
	}

	/**
	 * Does plain text replacement of each parameter's name, in map iteration order, so a later
	 * name can also match text inserted by an earlier value. Example: subject "Hold for PROJECT"
	 * with PROJECT mapped to X becomes "Hold for X". A null subject or a null parameter value
	 * throws.
	 */
	public void evaluateParameters(Map<String, Parameter> parameters) {
		for (String parameterName: parameters.keySet()) {
			String parameterValue = parameters.get(parameterName).getValue();
			this.subject = this.subject.replace(parameterName, parameterValue);
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public NoticeType getType() {
		return type;
	}

	public void setType(NoticeType type) {
		this.type = type;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

	public int getEventsCount() {
		return eventsCount;
	}

	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
	}

	public int getViewedCount() {
		return viewedCount;
	}

	public void setViewedCount(int viewedCount) {
		this.viewedCount = viewedCount;
	}

	public int getRespondedCount() {
		return respondedCount;
	}

	public void setRespondedCount(int respondedCount) {
		this.respondedCount = respondedCount;
	}

	public int getEscalatedCount() {
		return escalatedCount;
	}

	public void setEscalatedCount(int escalatedCount) {
		this.escalatedCount = escalatedCount;
	}
}

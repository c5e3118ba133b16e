/*
 * Holds one user's copy of a notice: IDs, an enabled flag, epoch-millisecond times for its steps,
 * per-manager view times, survey answers and a comment switch. The two-argument constructor starts
 * a fresh record with a random ID, with its creation and sent times set to the same UTC instant.
 * Permission checks read the set inherited from UserPermissionModel. The permission-aware view
 * setter sends a view time either to the record's own view fields or to a per-user map.
 * resetSubmission re-enables the record, clears its response time and nulls the answers to
 * upload-type options.
 */
package com.ralravia.automate.utils.models.api.notice;

import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.general.UidUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NoticeEvent extends UserPermissionModel {

	@Schema(description = "Notice Event ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Notice Event Parent ID", example = "11111111-1111-1111-1111-111111111111")
	private String parentId;

	@Schema(description = "Notice ID", example = "11111111-1111-1111-1111-111111111111")
	private String noticeId;

	@Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
	private String userId;

	@Schema(description = "Is Notice Event Enabled?", example = "true")
	private Boolean enabled;

	@Schema(description = "Notice Event Created Date (Epoch)", example = "1641034800000")
	private Long createdDate;

	/**
	 * The two-argument constructor sets this equal to createdDate; only the setter can move it
	 * after that.
	 */
	@Schema(description = "Notice Event Reissued Date (Epoch)", example = "1641034800000")
	private Long sentDate;

	/**
	 * setLastViewedDate(Long) fills this only while it is still null; setFirstViewedDate
	 * overwrites it directly.
	 */
	@Schema(description = "Notice Event First Viewed Date (Epoch)", example = "1641034800000")
	private Long firstViewedDate;

	@Schema(description = "Notice Event Last Viewed Date (Epoch)", example = "1641034800000")
	private Long lastViewedDate;

	@Schema(description = "Notice Event Last Responded Date (Epoch)", example = "1641034800000")
	private Long lastRespondedDate;

	@Schema(description = "Notice Event Responded Date (Epoch)", example = "1641034800000")
	private Long respondedDate;

	@Schema(description = "Notice Event Escalated Date (Epoch)", example = "1641034800000")
	private Long escalatedDate;

	@Schema(description = "Notice Event Last Reminded Date (Epoch)", example = "1641034800000")
	private Long lastRemindedDate;

	@Schema(description = "Notice Event Last Comment Date (Epoch)", example = "1641034800000")
	private Long lastCommentedDate;

	@Schema(description = "Notice Event Last Comment User ID", example = "11111111-1111-1111-1111-111111111111")
	private String lastCommentedUserId;

	@Schema(description = "Notice Event Last Admin Note Date (Epoch)", example = "1641034800000")
	private Long lastAdminNoteDate;

	@Schema(description = "Notice Event Last Admin Note User ID", example = "11111111-1111-1111-1111-111111111111")
	private String lastAdminNoteUserId;

	/**
	 * Keyed by user ID. The permission-aware setLastViewedDate fills it for callers holding MANAGE
	 * but not RESPOND, and creates the map on the first such call.
	 */
	@Schema(description = "Notice Event Admins Last View Dates", example = "1641034800000")
	private Map<String, Long> adminLastViewedDate;

	/**
	 * Keyed by form option key; resetSubmission nulls the values for DATA_UPLOAD options.
	 */
	@Schema(description = "Notice Event Survey Form Values")
	private Map<String, String> surveyFormValues;

	@Schema(description = "Are Notice Event Comments Disabled", example = "false")
	private Boolean disableComments;

	/**
	 * Leaves every field null, including id and enabled, so callers must set them through the
	 * setters.
	 */
	public NoticeEvent() {}

	/**
	 * Example: created at 1641034800000, both createdDate and sentDate are 1641034800000 and
	 * enabled is true, while the view, response and escalation times stay null.
	 */
	public NoticeEvent(String noticeId, String userId) {
		this.id = UidUtils.getRandom();
		this.noticeId = noticeId;
		this.userId = userId;
		this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
		this.sentDate = this.createdDate;
		this.enabled = true;
	}

	// VIEW, MANAGE or RESPOND permission allows viewing the Notice
	public boolean canView() {
		// A null permission set yields false instead of throwing.
		if (this.getUserPermissions() != null) {
			return this.getUserPermissions().contains(Permission.VIEW)
					|| this.getUserPermissions().contains(Permission.MANAGE)
					|| this.getUserPermissions().contains(Permission.RESPOND);
		} else {
			return false;
		}
	}

	/**
	 * Routes a view time by the viewer's permissions passed in, not by this record's own set.
	 * RESPOND wins when both are present, so a user holding RESPOND and MANAGE updates
	 * lastViewedDate (and firstViewedDate if unset) and leaves the map alone. A null set, or one
	 * with neither permission, changes nothing.
	 */
	public void setLastViewedDate(String userId, Set<Permission> permissions, long lastViewedDate) {
		if (permissions == null) {
			return;
		}

		if (permissions.contains(Permission.RESPOND)) {
			setLastViewedDate(lastViewedDate);
		} else if (permissions.contains(Permission.MANAGE)) {
			if (this.adminLastViewedDate == null) {
				this.adminLastViewedDate = new HashMap<>();
			}

			// A repeat view by the same user ID overwrites the earlier time.
			this.adminLastViewedDate.put(userId, lastViewedDate);
		}
	}

	/**
	 * Clears lastRespondedDate but leaves respondedDate as it is, so NoticeInfo, which counts
	 * responses by lastRespondedDate, no longer counts this record as responded.
	 */
	public void resetSubmission(List<FormOption> formOptions) {
		setEnabled(true);
		setLastRespondedDate(null);

		// With no stored answers or no option list there is nothing to blank; answers to other
		// option types are kept.
		if (this.surveyFormValues != null && formOptions != null) {
			for (FormOption formOption : formOptions) {
				if (formOption.getType() == FormElementType.DATA_UPLOAD) {
					// The key stays in the map with a null value, and an upload key that was never
					// answered is added the same way.
					this.surveyFormValues.put(formOption.getKey(), null);
				}
			}
		}
	}

	@Override
	public NoticeEvent clone() {
		return (NoticeEvent) super.clone();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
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

	public Long getSentDate() {
		return sentDate;
	}

	public void setSentDate(Long sentDate) {
		this.sentDate = sentDate;
	}

	public Long getLastViewedDate() {
		return lastViewedDate;
	}

	/**
	 * The first call also sets firstViewedDate and later calls leave it alone. Example: views at
	 * 100 and then 200 give first 100 and last 200. Passing null while firstViewedDate is null
	 * leaves both null, so a later real time still counts as the first.
	 */
	public void setLastViewedDate(Long lastViewedDate) {
		this.lastViewedDate = lastViewedDate;
		if (this.firstViewedDate == null) {
			this.firstViewedDate = lastViewedDate;
		}
	}

	public Long getFirstViewedDate() {
		return firstViewedDate;
	}

	public void setFirstViewedDate(Long firstViewedDate) {
		this.firstViewedDate = firstViewedDate;
	}

	public Long getLastRespondedDate() {
		return lastRespondedDate;
	}

	public void setLastRespondedDate(Long lastRespondedDate) {
		this.lastRespondedDate = lastRespondedDate;
	}

	public Long getRespondedDate() {
		return respondedDate;
	}

	public void setRespondedDate(Long respondedDate) {
		this.respondedDate = respondedDate;
	}

	public Long getEscalatedDate() {
		return escalatedDate;
	}

	public void setEscalatedDate(Long escalatedDate) {
		this.escalatedDate = escalatedDate;
	}

	public Long getLastRemindedDate() {
		return lastRemindedDate;
	}

	public void setLastRemindedDate(Long lastRemindedDate) {
		this.lastRemindedDate = lastRemindedDate;
	}

	public Long getLastCommentedDate() {
		return lastCommentedDate;
	}

	public void setLastCommentedDate(Long lastCommentedDate) {
		this.lastCommentedDate = lastCommentedDate;
	}

	public String getLastCommentedUserId() {
		return lastCommentedUserId;
	}

	public void setLastCommentedUserId(String lastCommentedUserId) {
		this.lastCommentedUserId = lastCommentedUserId;
	}

	public Long getLastAdminNoteDate() {
		return lastAdminNoteDate;
	}

	public void setLastAdminNoteDate(Long lastAdminNoteDate) {
		this.lastAdminNoteDate = lastAdminNoteDate;
	}

	public String getLastAdminNoteUserId() {
		return lastAdminNoteUserId;
	}

	public void setLastAdminNoteUserId(String lastAdminNoteUserId) {
		this.lastAdminNoteUserId = lastAdminNoteUserId;
	}

	public Map<String, Long> getAdminLastViewedDate() {
		return adminLastViewedDate;
	}

	public void setAdminLastViewedDate(Map<String, Long> adminLastViewedDate) {
		this.adminLastViewedDate = adminLastViewedDate;
	}

	public Map<String, String> getSurveyFormValues() {
		return surveyFormValues;
	}

	public void setSurveyFormValues(Map<String, String> surveyFormValues) {
		this.surveyFormValues = surveyFormValues;
	}

	public Boolean getDisableComments() {
		return disableComments;
	}

	public void setDisableComments(Boolean disableComments) {
		this.disableComments = disableComments;
	}
}

/*
 * A per-user view of a notice, built from a notice template (Notice), one recipient's event record
 * (NoticeEvent) and the permission set inherited from UserPermissionModel. The two-argument
 * constructor copies ids, text and dates, turns each flag into a plain true or false, and starts
 * an empty survey option list. setSurveyFormOptions(Notice, NoticeEvent) fills that list, showing
 * stored answers only to users with sensitive, respond or manage permission. evaluateParameters
 * puts parameter values into the text, and evaluateOutstanding and canView use the permissions and
 * dates to decide whether the notice needs attention and whether it may be shown. Permissions must
 * be set before the survey options or the outstanding state are worked out, because both read
 * them.
 */
package com.ralravia.automate.utils.models.api.notice;

import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.models.api.job.Parameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserNotice extends UserPermissionModel {
	@Schema(description = "User Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
	@Schema(description = "Notice Event Parent ID", example = "11111111-1111-1111-1111-111111111111")
    private String parentId;
	@Schema(description = "Legal Hold ID", example = "11111111-1111-1111-1111-111111111111")
    private String legalHoldId;
	@Schema(description = "Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeId;
	@Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
	@Schema(description = "Is User Notice Enabled?", example = "true")
    private Boolean enabled;
	@Schema(description = "Is Template Notice Enabled?", example = "true")
    private Boolean noticeEnabled;
	@Schema(description = "Are User Notice Comments Disabled?", example = "true")
    private Boolean disableComments;
	@Schema(description = "Are User Notice Admin Notes Disabled?", example = "true")
    private Boolean disableAdminNotes;
	@Schema(description = "Are Notice Template Comments Disabled?", example = "true")
    private Boolean noticeDisableComments;
	@Schema(description = "User Notice Type")
    private NoticeType type;
	@Schema(description = "User Notice Subject", example = "Sample Notice")
    private String subject;
	@Schema(description = "User Notice Message", example = "This is a sample notice")
    private String message;
	/**
	 * Filled by setSurveyFormOptions(Notice, NoticeEvent). When it is null or empty,
	 * evaluateOutstanding treats the notice as having no survey questions.
	 */
	@Schema(description = "User Notice Survey Form Options")
	private List<FormOption> surveyFormOptions;
	@Schema(description = "User Notice Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;
	@Schema(description = "User Notice Reissued Date (Epoch)", example = "1641034800000")
    private Long sentDate;
	@Schema(description = "User Notice Last Viewed Date (Epoch)", example = "1641034800000")
    private Long lastViewedDate;
	@Schema(description = "User Notice Last Responded Date (Epoch)", example = "1641034800000")
    private Long lastRespondedDate;
	@Schema(description = "User Notice Responded Date (Epoch)", example = "1641034800000")
    private Long respondedDate;
	@Schema(description = "User Notice Escalated Date (Epoch)", example = "1641034800000")
    private Long escalatedDate;
	/**
	 * Set only when the template requires a response, and worked out from sentDate. Otherwise it
	 * stays null.
	 */
	@Schema(description = "User Notice Respond By Date (Epoch)", example = "1641034800000")
    private Long respondByDate;
	@Schema(description = "User Notice Last Reminded Date (Epoch)", example = "1641034800000")
    private Long lastRemindedDate;
	@Schema(description = "User Notice Last Comment Date (Epoch)", example = "1641034800000")
    private Long lastCommentedDate;
	@Schema(description = "Notice Event Last Comment User ID", example = "11111111-1111-1111-1111-111111111111")
    private String lastCommentedUserId;
	@Schema(description = "User Notice Last Admin Note Date (Epoch)", example = "1641034800000")
    private Long lastAdminNoteDate;
	@Schema(description = "Notice Event Last Admin Note User ID", example = "11111111-1111-1111-1111-111111111111")
    private String lastAdminNoteUserId;
	/**
	 * Keyed by admin user id. Each value is when that admin last viewed the notice, and
	 * evaluateOutstanding compares it with lastAdminNoteDate.
	 */
	@Schema(description = "User Notice Last Admins View Date")
    private Map<String, Long> adminLastViewedDate;
	/**
	 * Not copied from the event. It is written only by evaluateOutstanding or its setter, so it is
	 * null until one of them runs.
	 */
	@Schema(description = "Is User Notice Outstanding?", example = "true")
    private Boolean outstanding;

    public UserNotice() {}

    /**
     * Merges the template and the event into one view. Survey options and parameter substitution
     * are left for later calls.
     */
    public UserNotice(Notice noticeModel, NoticeEvent noticeEvent) {
		this.legalHoldId = noticeModel.getLegalHoldId();
		this.noticeId = noticeModel.getId();
		this.type = noticeModel.getType();
		this.subject = noticeModel.getSubject();
		this.message = noticeModel.getMessage();
		// Starts empty rather than null so that setSurveyFormOptions(Notice, NoticeEvent) can
		// append to it straight away.
		this.surveyFormOptions = new ArrayList<FormOption>();
		this.id = noticeEvent.getId();
		this.parentId = noticeEvent.getParentId();
		this.userId = noticeEvent.getUserId();
		this.createdDate = noticeEvent.getCreatedDate();
		this.sentDate = noticeEvent.getSentDate();
		this.lastViewedDate = noticeEvent.getLastViewedDate();
		this.lastRespondedDate = noticeEvent.getLastRespondedDate();
		this.respondedDate = noticeEvent.getRespondedDate();
		this.escalatedDate = noticeEvent.getEscalatedDate();
		// The comparison with Boolean.TRUE also treats a null requireResponse as false, so
		// respondByDate then stays null.
		if(noticeModel.getConfiguration().getRequireResponse() == Boolean.TRUE) {
			this.respondByDate = noticeModel.getConfiguration().getRespondByMillis(this.sentDate);
		}
		this.lastRemindedDate = noticeEvent.getLastRemindedDate();
		this.lastCommentedDate = noticeEvent.getLastCommentedDate();
		this.lastCommentedUserId = noticeEvent.getLastCommentedUserId();
		this.lastAdminNoteDate = noticeEvent.getLastAdminNoteDate();
		this.lastAdminNoteUserId = noticeEvent.getLastAdminNoteUserId();
		// Each flag is turned into a plain true or false here, with null reading as false.
		// evaluateOutstanding unboxes enabled and noticeEnabled and relies on this.
		this.enabled = noticeEvent.getEnabled() == Boolean.TRUE;
		this.noticeEnabled = noticeModel.getEnabled() == Boolean.TRUE;
		this.disableComments = noticeEvent.getDisableComments() == Boolean.TRUE;
		// Admin notes and template comments are governed by the template configuration, while
		// disableComments above comes from this user's event.
		this.disableAdminNotes = noticeModel.getConfiguration().getDisableAdminNotes() == Boolean.TRUE;
		this.noticeDisableComments = noticeModel.getConfiguration().getDisableComments() == Boolean.TRUE;
    }

    /**
     * Needs permissions to be set first and the list created by the constructor or a setter. Each
     * call appends, so calling it twice duplicates the options.
     */
    public void setSurveyFormOptions(Notice noticeModel, NoticeEvent noticeEvent) {
		// Any one of VIEW_SENSITIVE, RESPOND or MANAGE lets stored answers through. Null
		// permissions hide them.
		boolean showValues = this.getUserPermissions() != null
				&& (this.getUserPermissions().contains(Permission.VIEW_SENSITIVE) || this.getUserPermissions().contains(Permission.RESPOND) || this.getUserPermissions().contains(Permission.MANAGE));
		Map<String, String> surveyFormValues = noticeEvent.getSurveyFormValues();
		for(FormOption formOption : noticeModel.getSurveyFormOptions()) {
			String key = formOption.getKey();
			// A new option is built for each template option, so setting a value below changes
			// only this user's view.
			FormOption valueUpdatedOption = new FormOption(formOption);
			// A missing map, a missing key or a null answer leaves the option's value as the
			// constructor of FormOption set it.
			if(showValues && surveyFormValues != null && surveyFormValues.get(key) != null) {
				String value = surveyFormValues.get(key);
				valueUpdatedOption.setValue(value);
			}
			this.surveyFormOptions.add(valueUpdatedOption);
		}
    }

    /**
     * Parameter names are matched as literal text with String.replace, not as patterns. Subject
     * and message are used without a null check. Names are applied one after another in the map's
     * key order, so a value that contains another parameter's name may be replaced again.
     */
    public void evaluateParameters(Map<String, Parameter> parameters) {
		for(String parameterName : parameters.keySet()) {
			String parameterValue = parameters.get(parameterName).getValue();
			// Example: the name "{hold}" with the value "Case A" turns the subject "Notice for
			// {hold}" into "Notice for Case A".
			this.subject = this.subject.replace(parameterName, parameterValue);
			this.message = this.message.replace(parameterName, parameterValue);
			if(this.surveyFormOptions != null) {
				for(FormOption formOption : this.surveyFormOptions) {
					if(formOption.getTitle() != null) {
						formOption.setTitle(formOption.getTitle().replace(parameterName, parameterValue));
					}
					if(formOption.getDescription() != null) {
						formOption.setDescription(formOption.getDescription().replace(parameterName, parameterValue));
					}
					if(formOption.getLabel() != null) {
						formOption.setLabel(formOption.getLabel().replace(parameterName, parameterValue));
					}
					// Only dropdown options have their allowed values rewritten.
					if(FormElementType.DROPDOWN.equals(formOption.getType()) && formOption.getAllowedValues() != null) {
						// A LinkedHashSet keeps the original order. Two allowed values that become
						// equal after replacement collapse into one entry.
						LinkedHashSet<String> allowedValues = new LinkedHashSet<String>();
						for(String allowedValue : formOption.getAllowedValues()) {
							allowedValues.add(allowedValue.replace(parameterName, parameterValue));
						}
						formOption.setAllowedValues(allowedValues);
					}
				}
			}
		}
    }

    /**
     * The result goes into the outstanding field instead of being returned. viewingAdminId must be
     * non-null when an admin note exists, and adminLastViewedDate must be non-null when someone
     * other than the viewer wrote that note.
     */
    public void evaluateOutstanding(String viewingAdminId) {
		// Calculate if the Notice is outstanding for the User
		// Default is false
		boolean outstanding = false;
		// Needs to be Enabled
		Set<Permission> userPermissions = this.getUserPermissions();
		// A user with no permissions, or a notice disabled at either level, is never outstanding.
		if(userPermissions != null && this.noticeEnabled && this.enabled) {
			// RESPOND is checked before MANAGE, so a user holding both is judged only by the
			// responder rules.
			if(userPermissions.contains(Permission.RESPOND)) {
				// Responding User
				// Is Outstanding when:
				// 1. Has not been viewed by the User
				//    OR
				// 2. Notice has Survey Questions AND has not responded
				outstanding = this.lastViewedDate == null
						|| (this.surveyFormOptions != null && this.surveyFormOptions.size() > 0 && this.lastRespondedDate == null);
			} else if(userPermissions.contains(Permission.MANAGE)) {
				// Managing User
				// Is Outstanding when:
				// 1. Has never been marked responded
				//    AND
				// 2. Last Comment by User
				//    OR
				// 3. Last Admin Note by someone other than the viewing Admin
				//    AND
				// 3a. Viewing Admin has never viewed
				//    OR
				// 3b. Viewing Admin Last Viewed at or before Last Admin Note
				outstanding = this.lastRespondedDate == null
						&& this.lastCommentedDate != null
						&& this.userId.equals(this.lastCommentedUserId);
				// The admin-note check runs only when the comment rule did not already mark the
				// notice outstanding.
				if(!outstanding && this.lastAdminNoteDate != null) {
					if(!viewingAdminId.equals(this.lastAdminNoteUserId)) {
						Long adminLastViewed = this.adminLastViewedDate.get(viewingAdminId);
						// Equal times count as unread. A note at 1000 with the admin's last view
						// at 1000 gives true, and a view at 1001 gives false.
						outstanding = adminLastViewed == null || adminLastViewed <= this.lastAdminNoteDate;
					}
				}
			}
		}
		this.setOutstanding(outstanding);
    }

    /**
     * Null permissions always give false. Holding any one of VIEW, MANAGE or RESPOND is enough to
     * give true.
     */
    public boolean canView() {
		Set<Permission> userPermissions = this.getUserPermissions();
		if(userPermissions != null) {
			if(userPermissions.contains(Permission.VIEW)) {
				return true;
			} else if(userPermissions.contains(Permission.MANAGE)) {
				return true;
			} else if(userPermissions.contains(Permission.RESPOND)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Overridden only to return UserNotice, so callers need no cast. The copy itself comes from
     * the superclass.
     */
    @Override
    public UserNotice clone() {
    	return (UserNotice) super.clone();
    }

    public String getId() {
		return this.id;
	}

    public void setId(String id) {
		this.id = id;
	}


    public String getParentId() {
		return this.parentId;
	}

    public void setParentId(String parentId) {
		this.parentId = parentId;
	}


    public String getLegalHoldId() {
		return this.legalHoldId;
	}

    public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}


    public String getNoticeId() {
		return this.noticeId;
	}

    public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}


    public String getUserId() {
		return this.userId;
	}

    public void setUserId(String userId) {
		this.userId = userId;
	}


    public Boolean getEnabled() {
		return this.enabled;
	}

    public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}


    public Boolean getNoticeEnabled() {
		return this.noticeEnabled;
	}

    public void setNoticeEnabled(Boolean noticeEnabled) {
		this.noticeEnabled = noticeEnabled;
	}


    public Boolean getDisableComments() {
		return this.disableComments;
	}

    public void setDisableComments(Boolean disableComments) {
		this.disableComments = disableComments;
	}


    public Boolean getDisableAdminNotes() {
		return this.disableAdminNotes;
	}

    public void setDisableAdminNotes(Boolean disableAdminNotes) {
		this.disableAdminNotes = disableAdminNotes;
	}


    public Boolean getNoticeDisableComments() {
		return this.noticeDisableComments;
	}

    public void setNoticeDisableComments(Boolean noticeDisableComments) {
		this.noticeDisableComments = noticeDisableComments;
	}


    public NoticeType getType() {
		return this.type;
	}

    public void setType(NoticeType type) {
		this.type = type;
	}


    public String getSubject() {
		return this.subject;
	}

    public void setSubject(String subject) {
		this.subject = subject;
	}


    public String getMessage() {
		return this.message;
	}

    public void setMessage(String message) {
		this.message = message;
	}


    public List<FormOption> getSurveyFormOptions() {
		return this.surveyFormOptions;
	}

    public void setSurveyFormOptions(List<FormOption> surveyFormOptions) {
		this.surveyFormOptions = surveyFormOptions;
	}


    public Long getCreatedDate() {
		return this.createdDate;
	}

    public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}


    public Long getSentDate() {
		return this.sentDate;
	}

    public void setSentDate(Long sentDate) {
		this.sentDate = sentDate;
	}


    public Long getLastViewedDate() {
		return this.lastViewedDate;
	}

    public void setLastViewedDate(Long lastViewedDate) {
		this.lastViewedDate = lastViewedDate;
	}


    public Long getLastRespondedDate() {
		return this.lastRespondedDate;
	}

    public void setLastRespondedDate(Long lastRespondedDate) {
		this.lastRespondedDate = lastRespondedDate;
	}


    public Long getRespondedDate() {
		return this.respondedDate;
	}

    public void setRespondedDate(Long respondedDate) {
		this.respondedDate = respondedDate;
	}


    public Long getEscalatedDate() {
		return this.escalatedDate;
	}

    public void setEscalatedDate(Long escalatedDate) {
		this.escalatedDate = escalatedDate;
	}


    public Long getRespondByDate() {
		return this.respondByDate;
	}

    public void setRespondByDate(Long respondByDate) {
		this.respondByDate = respondByDate;
	}


    public Long getLastRemindedDate() {
		return this.lastRemindedDate;
	}

    public void setLastRemindedDate(Long lastRemindedDate) {
		this.lastRemindedDate = lastRemindedDate;
	}


    public Long getLastCommentedDate() {
		return this.lastCommentedDate;
	}

    public void setLastCommentedDate(Long lastCommentedDate) {
		this.lastCommentedDate = lastCommentedDate;
	}


    public String getLastCommentedUserId() {
		return this.lastCommentedUserId;
	}

    public void setLastCommentedUserId(String lastCommentedUserId) {
		this.lastCommentedUserId = lastCommentedUserId;
	}


    public Long getLastAdminNoteDate() {
		return this.lastAdminNoteDate;
	}

    public void setLastAdminNoteDate(Long lastAdminNoteDate) {
		this.lastAdminNoteDate = lastAdminNoteDate;
	}


    public String getLastAdminNoteUserId() {
		return this.lastAdminNoteUserId;
	}

    public void setLastAdminNoteUserId(String lastAdminNoteUserId) {
		this.lastAdminNoteUserId = lastAdminNoteUserId;
	}


    public Map<String, Long> getAdminLastViewedDate() {
		return this.adminLastViewedDate;
	}

    public void setAdminLastViewedDate(Map<String, Long> adminLastViewedDate) {
		this.adminLastViewedDate = adminLastViewedDate;
	}


    public Boolean getOutstanding() {
		return this.outstanding;
	}

    public void setOutstanding(Boolean outstanding) {
		this.outstanding = outstanding;
	}

}

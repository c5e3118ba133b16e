/*
 * Collects string constants that name elements of a user notice view. The header group covers the
 * subject, type, sent date and recipient. The body group covers the legal hold name and the
 * respond-by, responded, last-reminded and escalated dates, along with the message, survey and
 * comment containers. A last constant gives a comment style name. Every member is static final, so
 * the values are read without an instance.
 */
package com.ralravia.automate.utils.models.api.notice;

public final class HtmlIdLocators {
    // Header
    public static final String iconSubtitle = "userNoticeHeaderIconSubtitle";
    public static final String tableSpacer = "userNoticeTableSpacer";
    public static final String subjectValue = "userNoticeSubjectValue";
    public static final String typeLabel = "userNoticeTypeLabel";
    public static final String sentDateLabel = "userNoticeSentLabel";
    public static final String sentDateValue = "userNoticeSentValue";
    public static final String recipientToLabel = "userNoticeToLabel";
    public static final String recipientUserIconContainer = "userNoticeRecipientUserIconContainer";
    public static final String recipientUserIcon = "userNoticeRecipientUserIcon";
    public static final String recipientNameValue = "userNoticeRecipientNameValue";

    // Body
    public static final String legalHoldNameLabel = "userNoticeLegalHoldNameLabel";
    public static final String legalHoldNameValue = "userNoticeLegalHoldNameValue";
    /**
     * Each of these dates has a Row, Label and Value name, so the row, its caption and its text
     * can be addressed separately.
     */
    public static final String respondByDateRow = "userNoticeRespondByRow";
    public static final String respondByDateLabel = "userNoticeRespondByLabel";
    public static final String respondByDateValue = "userNoticeRespondByValue";
    public static final String respondedDateRow = "userNoticeRespondedRow";
    public static final String respondedDateLabel = "userNoticeRespondedLabel";
    public static final String respondedDateValue = "userNoticeRespondedValue";
    public static final String lastRemindedDateRow = "userNoticeLastRemindedRow";
    public static final String lastRemindedDateLabel = "userNoticeLastRemindedLabel";
    public static final String lastRemindedDateValue = "userNoticeLastRemindedValue";
    public static final String escalatedDateRow = "userNoticeEscalatedRow";
    public static final String escalatedDateLabel = "userNoticeEscalatedLabel";
    public static final String escalatedDateValue = "userNoticeEscalatedValue";
    public static final String messageContainer = "userNoticeMessageContainer";
    public static final String surveyContainer = "userNoticeSurveyContainer";
    /**
     * Unlike the surrounding names, these two have no userNotice prefix.
     */
    public static final String checkboxTemplate = "checkboxTemplate";
    public static final String dataUploadTemplate = "dataUploadTemplate";
    public static final String commentDisplay = "userNoticeCommentDisplay";
    public static final String commentContainer = "userNoticeCommentContainer";

    // Notice Comment
    public static final String commentClass = "notice-comment__background";
}

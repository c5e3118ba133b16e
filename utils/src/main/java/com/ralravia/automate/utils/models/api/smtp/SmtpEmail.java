/*
 * Record of one outgoing email: addressing, content, attachments, lifecycle state and delivery
 * attempts, with user permissions from UserPermissionModel. The LegalHold and
 * EmailNotificationRule constructors delegate to the (initiatorId, smtpServerId) constructor and
 * then record which kind of object started the email. buildTemplateHtmlMessage renders an HTML
 * body from a classpath template using this email's type and createdDate, so both must be set
 * before it is called. The status object is created lazily on first access.
 */
package com.ralravia.automate.utils.models.api.smtp;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SmtpEmail extends UserPermissionModel
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SmtpEmail.class);
    private String id;
    /**
     * Id of the legal hold or notification rule that created this email; initiatorType tells which
     * of the two it is.
     */
    private String initiatorId;
    private String smtpServerId;
    private String submittedUserId;

    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String message;
    private Set<String> additionalAttachments;
    private String reportFilePath;
    private String workflowLog;
    private Boolean htmlFormat;

    /**
     * Epoch milliseconds in UTC, stamped by the two-argument constructor; the no-argument
     * constructor leaves it null.
     */
    private Long createdDate;
    private Long sentDate;
    private EmailState state;
    private EmailType type;
    private InitiatorType initiatorType;

    /**
     * Starts at 0 and grows through incrementAttempts or setAttempts.
     */
    private int attempts;
    /**
     * Null until getStatus creates one.
     */
    private Status status;

    public SmtpEmail() {}

    /**
     * Fields are set by the delegated constructor first; initiatorType is assigned after it
     * returns. A null legalHold throws NullPointerException.
     */
    public SmtpEmail(LegalHold legalHold) {
        this(legalHold.getId(), legalHold.getSmtpServerId());
        this.initiatorType = InitiatorType.LEGAL_HOLD;
    }

    public SmtpEmail(EmailNotificationRule notificationRule) {
        // The rule's getSmtpServiceId value is stored as this email's smtpServerId.
        this(notificationRule.getId(), notificationRule.getSmtpServiceId());
        this.initiatorType = InitiatorType.NOTIFICATION_RULE;
    }

    /**
     * Assigns a random id from UidUtils and starts the email as PENDING with zero attempts and the
     * current UTC time as createdDate.
     */
    public SmtpEmail(String initiatorId, String smtpServerId) {
        this.id = UidUtils.getRandom();
        this.initiatorId = initiatorId;
        this.smtpServerId = smtpServerId;
        this.state = EmailState.PENDING;
        this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
        this.attempts = 0;
    }

    @Override
    public SmtpEmail clone(){
        // Returns the inherited clone result typed as SmtpEmail.
        return (SmtpEmail)super.clone();
    }

    /**
     * Formats a message using the email template to render its output
     * @param submittedBy Should be set to the name of the user responsible for this change.
     * @param description Should be set to any details about the change specific to the change event.
     * @param viewLink Should be set to a URL link (or null) to where the user can view the change.
     * @return An HTML rendering of a message based on the email template.
     */
    public String buildTemplateHtmlMessage(String submittedBy, String description, String viewLink){
        try {
            // Create HTML message from template
            String resourceName = "/templates/smtpEmailTestMessage.html";
            // The leading slash makes the path absolute from the classpath root, not relative to
            // this package.
            InputStream stream = SmtpEmail.class.getResourceAsStream(resourceName);
            // A missing template throws IllegalStateException, which the IOException handler below
            // does not catch, so it reaches the caller.
            if(stream == null) throw new IllegalStateException("Missing template SMTP email message: " + resourceName);
            String messageHtml = IOUtils.toString(stream, StandardCharsets.UTF_8);

            // Escape values before inserting them into the template
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z").withZone(ZoneId.of("UTC"));
            // getType() must be non-null here, or a NullPointerException escapes the method.
            messageHtml = messageHtml.replace("{email_type}", FormattingUtils.encodeForHtml(getType().toString()));
            // createdDate must be non-null because it is unboxed for Instant.ofEpochMilli. It is
            // rendered at minute precision in UTC with the zone shown.
            messageHtml = messageHtml.replace("{created_date}", FormattingUtils.encodeForHtml(dateTimeFormatter.format(Instant.ofEpochMilli(getCreatedDate()))));

            // String.replace swaps every occurrence. A null argument leaves its placeholder in the
            // text, and the matching element is removed after parsing below.
            if (submittedBy != null)
                messageHtml = messageHtml.replace("{created_by}", FormattingUtils.encodeForHtml(submittedBy));

            if (description != null)
                messageHtml = messageHtml.replace("{email_description}", FormattingUtils.encodeForHtml(description));

            // The link goes inside a quoted attribute, so it is encoded for URI quotes instead of
            // HTML text.
            if (viewLink != null)
                messageHtml = messageHtml.replace("{view_link}", FormattingUtils.encodeForUriQuotes(viewLink));

            // Parsing into a DOM lets whole rows be removed by element id instead of by string
            // editing.
            Document messageDoc = Jsoup.parse(messageHtml);

            // Remove any element that is missing replacements
            Element createdByElement = messageDoc.getElementById("created-by-row");
            // If the template has no element with this id, nothing is removed; the same holds for
            // the two checks below.
            if (submittedBy == null && createdByElement != null)
            {
                createdByElement.remove();
            }

            Element descriptionElement = messageDoc.getElementById("email-description");
            if (description == null && descriptionElement != null)
            {
                descriptionElement.remove();
            }

            Element viewLinkElement = messageDoc.getElementById("view-link");
            if (viewLink == null && viewLinkElement != null)
            {
                viewLinkElement.remove();
            }

            // Serializes the whole parsed document, including any html and body wrapper Jsoup
            // adds.
            return messageDoc.toString();

        } catch(IOException e) {
            // If reading fails, the method returns a bare link to viewLink, or an empty string
            // when there is none.
            LOGGER.error("Error building templateHtmlMessage: ", e);
            if(viewLink != null) {
                // The href is URL-encoded while the visible text is HTML-encoded, each matching
                // its position in the tag.
                return "<a href='" + FormattingUtils.encodeForUrl(viewLink) + "'>" + FormattingUtils.encodeForHtml(viewLink) + "</a>";
            } else {
                return "";
            }
        }
    }

    /**
     * Pre-increment returns the new count, so the first call on a fresh email returns 1.
     */
    public int incrementAttempts(){
        return ++this.attempts;
    }

    public Status getStatus(){
        // Never returns null: even after setStatus(null), the next call creates a fresh Status.
        if(status == null) status = new Status();
        return status;
    }

    public void setStatus(Status value) {
        status = value;
    }

    public String getId() {
        return id;
    }

    public String getInitiatorId() {
        return initiatorId;
    }

    public String getSmtpServerId() {
        return smtpServerId;
    }

    public String getSubmittedUserId() {
        return submittedUserId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public Set<String> getAdditionalAttachments() {
        return additionalAttachments;
    }

    public String getReportFilePath() {
        return reportFilePath;
    }

    public String getWorkflowLog() {
        return workflowLog;
    }

    public Boolean getHtmlFormat() {
        return htmlFormat;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public Long getSentDate() {
        return sentDate;
    }

    public EmailState getState() {
        return state;
    }

    public EmailType getType() {
        return type;
    }

    public InitiatorType getInitiatorType() { return initiatorType; }

    public int getAttempts() {
        return attempts;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public void setSmtpServerId(String smtpServerId) {
        this.smtpServerId = smtpServerId;
    }

    public void setSubmittedUserId(String submittedUserId) {
        this.submittedUserId = submittedUserId;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAdditionalAttachments(Set<String> additionalAttachments) {
        this.additionalAttachments = additionalAttachments;
    }

    public void setReportFilePath(String reportFilePath) {
        this.reportFilePath = reportFilePath;
    }

    public void setWorkflowLog(String workflowLog) {
        this.workflowLog = workflowLog;
    }

    public void setHtmlFormat(Boolean htmlFormat) {
        this.htmlFormat = htmlFormat;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public void setSentDate(Long sentDate) {
        this.sentDate = sentDate;
    }

    public void setState(EmailState state) {
        this.state = state;
    }

    public void setType(EmailType type) {
        this.type = type;
    }

    public void setInitiatorType(InitiatorType initiatorType) {
        this.initiatorType = initiatorType;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}

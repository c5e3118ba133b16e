package com.ralravia.automate.utils.models.internal.smtp;

import java.util.Set;

/**
 * An email to send straight through an SMTP server: the server settings, the sign-in (left null
 * when the server needs none), the participants, the message and what is attached to it. To, cc
 * and bcc hold addresses separated by ";".
 */
public class EmailModel {
    /**
     * Server, port, HTML and TLS flags are set only by the constructor and have no setters.
     */
    private String smtpServer;
    private int smtpPort;
    private boolean htmlMessage;
    private boolean emailTls;
    /**
     * Username and password stay null until setSmtpUser and are always set together.
     */
    private String smtpUsername;
    private String smtpPassword;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String message;
    /**
     * Stored by reference; getAdditionalAttachments returns the caller's own set.
     */
    private Set<String> additionalAttachments;
    private String reportFilePath;
    private String workflowLog;

    /**
     * Every field not passed here stays null until its setter runs.
     */
    public EmailModel(String smtpServer, int smtpPort, boolean htmlMessage, boolean emailTls) {
        this.smtpServer = smtpServer;
        this.smtpPort = smtpPort;
        this.htmlMessage = htmlMessage;
        this.emailTls = emailTls;
    }

    /**
     * Passing null for both leaves the email without sign-in.
     */
    public void setSmtpUser(String smtpUsername, String smtpPassword) {
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
    }

    /**
     * Overwrites all four fields together, so a later call with a null cc clears an earlier cc.
     */
    public void setParticipants(String from, String to, String cc, String bcc) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    /**
     * Whether the message is HTML comes from the constructor flag, not from this call.
     */
    public void setMessage(String subject, String message) {
        this.subject = subject;
        this.message = message;
    }

    /**
     * @param additionalAttachments paths of files to attach
     * @param reportFilePath path of a report to attach, or null
     * @param workflowLog workflow log to attach, or null
     */
    public void setAdditionalMessages(Set<String> additionalAttachments, String reportFilePath, String workflowLog) {
        this.additionalAttachments = additionalAttachments;
        this.reportFilePath = reportFilePath;
        this.workflowLog = workflowLog;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public boolean isHtmlMessage() {
        return htmlMessage;
    }

    public boolean isEmailTls() {
        return emailTls;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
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
}

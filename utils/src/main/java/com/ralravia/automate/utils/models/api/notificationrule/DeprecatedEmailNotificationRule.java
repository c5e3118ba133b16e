package com.ralravia.automate.utils.models.api.notificationrule;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Email rule as stored before rules sent through an SMTP service: it holds its own SMTP server
 * settings. Read only to migrate such rules to an SMTP service.
 */
@Deprecated
public class DeprecatedEmailNotificationRule extends EmailNotificationRule {
    @Schema(description = "SMTP Server", example = "smtp.example.com")
    private String smtpServer;
    /**
     * Boxed, so a port that was never stored stays null rather than 0.
     */
    @Schema(description = "SMTP Port", example = "25")
    private Integer smtpPort;
    @Schema(description = "Does the SMTP server need authentication?", example = "true")
    private Boolean smtpAuthentication;
    @Schema(description = "SMTP Username", example = "jsmith@example.com")
    private String smtpUsername;
    /**
     * Stored and returned unchanged; nothing in this class clears it.
     */
    @Schema(description = "SMTP Password")
    private String smtpPassword;
    @Schema(description = "Email From", example = "automate@example.com")
    private String from;
    /**
     * tls and smtpAuthentication are boxed, so null is a third state that readers must handle
     * before unboxing.
     */
    @Schema(description = "Use TLS?", example = "true")
    private Boolean tls;

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public Integer getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(Integer smtpPort) {
        this.smtpPort = smtpPort;
    }

    public Boolean getSmtpAuthentication() {
        return smtpAuthentication;
    }

    public void setSmtpAuthentication(Boolean smtpAuthentication) {
        this.smtpAuthentication = smtpAuthentication;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Boolean getTls() {
        return tls;
    }

    public void setTls(Boolean tls) {
        this.tls = tls;
    }
}

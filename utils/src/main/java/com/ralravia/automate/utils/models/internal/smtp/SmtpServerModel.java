package com.ralravia.automate.utils.models.internal.smtp;

import java.io.Serializable;

/**
 * SMTP server as stored before SMTP servers became third-party SMTP services. Read only to migrate
 * them to such services.
 */
public class SmtpServerModel implements Serializable {
    private String id;
    private String name;
    private String description;
    /**
     * Host and port are kept apart; nothing here joins or checks them.
     */
    private String host;
    /**
     * Port, tls and authentication are boxed, so records stored without them read as null.
     */
    private Integer port;
    private String from;
    private Boolean tls;
    private Boolean authentication;
    private String username;
    /**
     * Held as stored; this class has no way to clear it other than setPassword with null.
     */
    private String password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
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

    public Boolean getAuthentication() {
        return authentication;
    }

    public void setAuthentication(Boolean authentication) {
        this.authentication = authentication;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

package com.ralravia.automate.workflow.core.utils.es;

/**
 * Connection details of an Elasticsearch server.
 */
public class EsConfig {
    /**
     * A plain mutable holder: setters store values as given, with no null or port range checks, so
     * callers validate.
     */
    private String host;
    private int port;
    private String username;
    /**
     * Held and returned as plain text.
     */
    private String password;
    private String certFingerprint;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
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

    public String getCertFingerprint() {
        return certFingerprint;
    }

    public void setCertFingerprint(String certFingerprint) {
        this.certFingerprint = certFingerprint;
    }
}

/*
 * Carries the settings for an LDAP user service as received through the API. They cover the
 * service account name and password, base DNs and search scopes for users and computers, and the
 * host, port and domain DN. They also cover a secure-LDAP flag, a set of whitelisted certificate
 * fingerprints and the login-link options. The login-link getters and setters override those of
 * UserServiceSubmission, so code that holds the base type reads and writes the fields of this
 * class. Every field is a reference type and may be null, and every setter stores its argument
 * without checking or defaulting it.
 */
package com.ralravia.automate.utils.models.api.userservice;

import com.ralravia.automate.utils.models.api.user.LoginLinkScope;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

// Base DN, Search Scope, Host Domain DN, Secure LDAP, Whitelisted Certs Fingerprints, Port, Service Account, Password
public class LdapUserServiceSubmission extends UserServiceSubmission {
    @Schema(description = "Service Account Name", example = "DOMAIN\\Administrator")
    private String serviceAccountName;

    @Schema(description = "Service Account Password", example = "Password1234")
    private String serviceAccountPassword;

    @Schema(description = "LDAP User Base DN", example = "CN=Users,DC=sample,DC=local")
    private String userBaseDn;

    /**
     * Held as an Integer rather than an enum, so any number or null is accepted here; the schema
     * example is 2.
     */
    @Schema(description = "LDAP User Search Scope", example = "2")
    private Integer userSearchScope;

    @Schema(description = "LDAP Computer Base DN", example = "CN=Computers,DC=sample,DC=local")
    private String computerBaseDn;

    /**
     * Kept apart from userSearchScope, so users and computers can be searched with different
     * scopes under their own base DNs.
     */
    @Schema(description = "LDAP Computer Search Scope", example = "2")
    private Integer computerSearchScope;

    @Schema(description = "LDAP Host", example = "127.0.0.1")
    private String ldapHost;

    /**
     * No range check is made here, so null or a value outside the valid port range passes through
     * unchanged.
     */
    @Schema(description = "LDAP Port", example = "389")
    private Integer ldapPort;

    @Schema(description = "LDAP Domain DN", example = "DC=sample,DC=local")
    private String domainDn;

    /**
     * Boolean, not boolean, so the value can be true, false or null when the client leaves it out.
     */
    @Schema(description = "Is secure LDAP enabled?", example = "true")
    private Boolean secureLdap;

    /**
     * Being a Set, a fingerprint that is submitted twice is kept only once.
     */
    @Schema(description = "LDAP User Service Whitelisted Certificate Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    /**
     * Like secureLdap, this can be null as well as true or false; the class leaves the meaning of
     * null to its readers.
     */
    @Schema(description = "Is login links enabled?", example = "true")
    private Boolean enableLoginLinks;

    /**
     * Uses LoginLinkScope, whose constants are ALL and LEGAL_HOLD.
     */
    @Schema(description = "LDAP Login Link Scope")
    private LoginLinkScope loginLinkScope;

    /**
     * The schema example is 3600; no unit or bounds are applied in this class.
     */
    @Schema(description = "LDAP Login Link Expire Interval", example = "3600")
    private Integer loginLinkAutoExpireInterval;

    public String getUserBaseDn() {
        return this.userBaseDn;
    }

    public void setUserBaseDn(String userBaseDn) {
        this.userBaseDn = userBaseDn;
    }

    public Integer getUserSearchScope() {
        return this.userSearchScope;
    }

    public void setUserSearchScope(Integer userSearchScope) {
        this.userSearchScope = userSearchScope;
    }

    public String getComputerBaseDn() {
        return computerBaseDn;
    }

    public void setComputerBaseDn(String computerBaseDn) {
        this.computerBaseDn = computerBaseDn;
    }

    public Integer getComputerSearchScope() {
        return this.computerSearchScope;
    }

    public void setComputerSearchScope(Integer computerSearchScope) {
        this.computerSearchScope = computerSearchScope;
    }

    public String getLdapHost() {
        return this.ldapHost;
    }

    public void setLdapHost(String ldapHost) {
        this.ldapHost = ldapHost;
    }

    public Integer getLdapPort() {
        return this.ldapPort;
    }

    public void setLdapPort(Integer ldapPort) {
        this.ldapPort = ldapPort;
    }

    public String getDomainDn() {
        return this.domainDn;
    }

    public void setDomainDn(String domainDn) {
        this.domainDn = domainDn;
    }

    public Boolean getSecureLdap() {
        return this.secureLdap;
    }

    public void setSecureLdap(Boolean secureLdap) {
        this.secureLdap = secureLdap;
    }

    /**
     * Returns the very Set given to the setter, so changes the caller makes to it show up in this
     * object.
     */
    public Set<String> getWhitelistedCertFingerprints() {
        return this.whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    /**
     * Overrides the base-class accessor, so reading it through a UserServiceSubmission reference
     * returns this class's field.
     */
    @Override
    public Boolean getEnableLoginLinks() {
        return this.enableLoginLinks;
    }

    @Override
    public void setEnableLoginLinks(Boolean enableLoginLinks) {
        this.enableLoginLinks = enableLoginLinks;
    }

    @Override
    public LoginLinkScope getLoginLinkScope() {
        return this.loginLinkScope;
    }

    @Override
    public void setLoginLinkScope(LoginLinkScope loginLinkScope) {
        this.loginLinkScope = loginLinkScope;
    }

    @Override
    public Integer getLoginLinkAutoExpireInterval() {
        return this.loginLinkAutoExpireInterval;
    }

    @Override
    public void setLoginLinkAutoExpireInterval(Integer loginLinkAutoExpireInterval) {
        this.loginLinkAutoExpireInterval = loginLinkAutoExpireInterval;
    }

    public String getServiceAccountName() {
        return this.serviceAccountName;
    }

    public void setServiceAccountName(String serviceAccountName) {
        this.serviceAccountName = serviceAccountName;
    }

    /**
     * Returns the password exactly as it was set; nothing in this class transforms it.
     */
    public String getServiceAccountPassword() {
        return this.serviceAccountPassword;
    }

    public void setServiceAccountPassword(String serviceAccountPassword) {
        this.serviceAccountPassword = serviceAccountPassword;
    }
}

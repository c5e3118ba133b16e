/*
 * Holds settings for an LDAP login: a display name, a domain DN, whether to use TLS, accepted
 * certificate fingerprints and a list of host and port pairs. The class only stores values; it
 * makes no connections and validates nothing.
 */
package com.ralravia.automate.scheduler.security.ldap;

import java.util.List;
import java.util.Set;

public class LdapConfiguration {
    private String displayName;
    private String domainDn;
    private boolean secureLdap;
    private Set<String> whitelistedCertFingerprints;
    /**
     * Each entry names one server by bind host and port; the list is null until set.
     */
    private List<LdapServerSet> serverSets;

    public String getDomainDn() {
        return domainDn;
    }

    public void setDomainDn(String domainDn) {
        this.domainDn = domainDn;
    }

    public boolean getSecureLdap() {
        return secureLdap;
    }

    public void setSecureLdap(boolean secureLdap) {
        this.secureLdap = secureLdap;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public List<LdapServerSet> getServerSets() {
        return serverSets;
    }

    public void setServerSets(List<LdapServerSet> serverSets) {
        this.serverSets = serverSets;
    }

    // A bind host and port of an LDAP server.
    public static class LdapServerSet {
        /**
         * The port is a primitive, so an unset port reads as 0.
         */
        private String bindHost;
        private int port;

        public String getBindHost() {
            return bindHost;
        }

        public void setBindHost(String bindHost) {
            this.bindHost = bindHost;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

    public String getDisplayName() {
        // An unset display name falls back to the fixed "LDAP" label, so the getter never returns
        // null.
        if (displayName == null) {
            return "LDAP";
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}

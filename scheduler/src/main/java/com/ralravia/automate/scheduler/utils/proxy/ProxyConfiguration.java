/*
 * Mutable holder for a proxy base URL and a set of accepted certificate fingerprint strings,
 * filled through setters; both fields are null until set, and the getter returns the same set that
 * was passed in.
 */
package com.ralravia.automate.scheduler.utils.proxy;

import java.util.Set;

public class ProxyConfiguration
{
    private Set<String> whitelistedCertFingerprints;
    private String baseUrl;

    public Set<String> getWhitelistedCertFingerprints()
    {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints)
    {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }
}

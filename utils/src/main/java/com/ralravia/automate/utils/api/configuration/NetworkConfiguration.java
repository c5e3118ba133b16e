/*
 * Holds the JVM proxy settings (host, port, hosts that bypass the proxy, and certificate
 * fingerprints) and keeps them in sync with the http.* and https.* system properties. Values come
 * in from the system properties through fromSystemProperties or updateFromSystemProperties. They
 * go out through updateNetworkSystemProperties, which update and clear call after changing the
 * fields. validateUpdate normalizes an incoming update's host in place, and update merges that
 * update's non-null fields, so the normalized host is applied only when validateUpdate runs first.
 * The same fields are also rendered as JVM -D flags by toCommandLine and as a log line by
 * proxySettingsToString.
 */
package com.ralravia.automate.utils.api.configuration;

import com.ralravia.automate.utils.api.internal.permission.UserPermissionModel;
import com.ralravia.automate.utils.exceptions.ResponseException;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkConfiguration extends UserPermissionModel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NetworkConfiguration.class);

    /**
     * These are the property keys read and written below. Host and port exist under both https and
     * http names; the other two keys exist only under an http prefix.
     */
    private static final String HTTPS_PROXY_HOST = "https.proxyHost";
    private static final String HTTPS_PROXY_PORT = "https.proxyPort";
    private static final String HTTP_PROXY_HOST = "http.proxyHost";
    private static final String HTTP_PROXY_PORT = "http.proxyPort";
    private static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
    private static final String HTTP_WHITELISTED_CERT_FINGERPRINTS = "http.whitelistedCertFingerprints";

    @Schema(description = "Network Configuration ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Proxy Host", example = "10.0.0.100")
    private String proxyHost;

    @Schema(description = "Proxy Host", example = "80")
    private Integer proxyPort;

    @Schema(description = "Proxy Non-Hosts", example = "[\"localhost\",\"127.*\",\"[::1]]\"]")
    private Set<String> nonProxyHosts;

    @Schema(description = "Whitelisted Certificates Fingerprints (SHA-512)",
            example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\"," +
                    "\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    /**
     * Builds a fresh instance whose fields mirror the current system properties; the id stays
     * null.
     */
    public static NetworkConfiguration fromSystemProperties() {
        NetworkConfiguration networkConfiguration = new NetworkConfiguration();
        networkConfiguration.updateFromSystemProperties();
        return networkConfiguration;
    }

    /**
     * The clone gets its own sets, so adding or removing entries in it does not affect this
     * instance; a null set here becomes an empty set in the clone.
     */
    @Override
    public NetworkConfiguration clone() {
        NetworkConfiguration clone = (NetworkConfiguration) super.clone();
        clone.nonProxyHosts = new HashSet<>();
        if (nonProxyHosts != null)
            clone.nonProxyHosts.addAll(nonProxyHosts);
        clone.whitelistedCertFingerprints = new HashSet<>();
        if (whitelistedCertFingerprints != null)
            clone.whitelistedCertFingerprints.addAll(whitelistedCertFingerprints);
        return clone;
    }

    /**
     * Only the id and user permissions are kept; proxy host, port and both sets stay null in the
     * limited copy.
     */
    public NetworkConfiguration cloneLimited() {

        // Limited model cloning
        NetworkConfiguration limited = new NetworkConfiguration();
        limited.id = id;

        // Inherited cloning
        limited.setUserPermissions(cloneUserPermissions());

        return limited;
    }

    /**
     * Both host and port are required. A host of only spaces or a null port counts as not
     * configured, and toCommandLine and proxySettingsToString then emit no proxy details.
     */
    public boolean isProxyConfigured() {
        return proxyHost != null && !proxyHost.trim().isEmpty() && proxyPort != null;
    }

    /**
     * Changes configurationUpdate.proxyHost in place and leaves this instance untouched. A null
     * host stays null, so update later skips it; a host that fails URI parsing keeps its trimmed
     * text.
     */
    public void validateUpdate(NetworkConfiguration configurationUpdate) throws ResponseException {

        // treat proxy address to use either hostname (URL), or IP address without the protocol and/or port
        String proxyHost = FormattingUtils.getTrimmedText(configurationUpdate.proxyHost);
        if (proxyHost != null)
            try {
                proxyHost = FormattingUtils.getHostnameFromUrl(proxyHost);
            } catch (URISyntaxException e) {
                // If the host cannot be parsed, it simply stays as is.
            }
        configurationUpdate.setProxyHost(proxyHost);

    }

    /**
     * Only non-null fields of the update overwrite this instance, so a field cannot be cleared
     * through update; clear() does that. The update's sets are adopted by reference, and their
     * setters strip blank entries from those same sets. After merging, the system properties are
     * rewritten from the resulting state.
     */
    public void update(NetworkConfiguration configurationUpdate) {
        if (configurationUpdate.proxyHost != null)
            setProxyHost(configurationUpdate.proxyHost);
        if (configurationUpdate.proxyPort != null)
            setProxyPort(configurationUpdate.proxyPort);
        if (configurationUpdate.nonProxyHosts != null)
            setNonProxyHosts(configurationUpdate.nonProxyHosts);
        if (configurationUpdate.whitelistedCertFingerprints != null)
            setWhitelistedCertFingerprints(configurationUpdate.whitelistedCertFingerprints);
        updateNetworkSystemProperties();
    }

    /**
     * Nulls every proxy field and then rewrites the system properties, which leaves all six keys
     * cleared because the write step only sets keys for non-null, non-empty values. The id is
     * kept.
     */
    public void clear() {
        proxyHost = null;
        proxyPort = null;
        nonProxyHosts = null;
        whitelistedCertFingerprints = null;
        updateNetworkSystemProperties();
    }

    /**
     * An https value wins over the http one when both are set; a mismatch is only logged. For
     * example, https.proxyHost unset and http.proxyHost=hostA gives proxyHost hostA.
     */
    public void updateFromSystemProperties() {

        String httpsProxyHost = System.getProperty(HTTPS_PROXY_HOST);
        String httpProxyHost = System.getProperty(HTTP_PROXY_HOST);

        if (httpsProxyHost != null && !httpsProxyHost.equals(httpProxyHost)) {
            LOGGER.info("Detected different https and http proxy host, https " + httpsProxyHost + "; http " + httpProxyHost);
        }

        proxyHost = httpsProxyHost;
        if (proxyHost == null)
            proxyHost = httpProxyHost;

        String httpsProxyPort = System.getProperty(HTTPS_PROXY_PORT);
        String httpProxyPort = System.getProperty(HTTP_PROXY_PORT);

        if (httpsProxyPort != null && !httpsProxyPort.equals(httpProxyPort)) {
            LOGGER.info("Detected different https and http proxy port, https " + httpsProxyPort + "; http " + httpProxyPort);
        }

        // The port is reset first so a value from an earlier read does not survive when neither
        // property is set. A non-numeric value makes Integer.parseInt throw NumberFormatException,
        // which aborts the refresh after the host has already been overwritten.
        proxyPort = null;
        if (httpsProxyPort != null) {
            proxyPort = Integer.parseInt(httpsProxyPort);
        } else if (httpProxyPort != null) {
            proxyPort = Integer.parseInt(httpProxyPort);
        }

        // The property is split on a literal pipe, the separator http.nonProxyHosts uses; for
        // example "localhost|127.*" gives {"localhost", "127.*"}.
        nonProxyHosts = new HashSet<>();
        String nonProxyHostsProp = System.getProperty(HTTP_NON_PROXY_HOSTS);
        if (nonProxyHostsProp != null) {
            String[] splits = nonProxyHostsProp.split("\\|");
            nonProxyHosts.addAll(Arrays.asList(splits));
        }
        // Passing the field back through its setter strips blank entries; an empty property value
        // splits to [""] and ends as an empty set.
        setNonProxyHosts(nonProxyHosts);

        // Fingerprints use the same pipe-separated format and blank stripping as the non-proxy
        // hosts.
        whitelistedCertFingerprints = new HashSet<>();
        String whitelistedCertFingerprintsProp = System.getProperty(HTTP_WHITELISTED_CERT_FINGERPRINTS);
        if (whitelistedCertFingerprintsProp != null) {
            String[] splits = whitelistedCertFingerprintsProp.split("\\|");
            whitelistedCertFingerprints.addAll(Arrays.asList(splits));
        }
        setWhitelistedCertFingerprints(whitelistedCertFingerprints);

    }

    /**
     * Apply current proxy configuration to the system properties.
     * Any null/empty field will reset the values in the system properties.
     */
    public void updateNetworkSystemProperties() {
        // All six keys are cleared first, so a field that is now null or empty leaves no stale
        // value behind.
        System.clearProperty(HTTPS_PROXY_HOST);
        System.clearProperty(HTTPS_PROXY_PORT);
        System.clearProperty(HTTP_PROXY_HOST);
        System.clearProperty(HTTP_PROXY_PORT);
        System.clearProperty(HTTP_NON_PROXY_HOSTS);
        System.clearProperty(HTTP_WHITELISTED_CERT_FINGERPRINTS);
        if (proxyHost != null) {
            // The single host and port are written under both the https and http keys, so the two
            // schemes always end up with the same proxy.
            System.setProperty(HTTPS_PROXY_HOST, proxyHost);
            System.setProperty(HTTP_PROXY_HOST, proxyHost);
        }
        if (proxyPort != null) {
            System.setProperty(HTTPS_PROXY_PORT, String.valueOf(proxyPort));
            System.setProperty(HTTP_PROXY_PORT, String.valueOf(proxyPort));
        }
        // An empty set is treated like null: the key stays cleared instead of being set to an
        // empty string.
        if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
            System.setProperty(HTTP_NON_PROXY_HOSTS, getNonProxyHostsAsString());
        }
        if (whitelistedCertFingerprints != null && !whitelistedCertFingerprints.isEmpty()) {
            System.setProperty(HTTP_WHITELISTED_CERT_FINGERPRINTS, getWhitelistedCertFingerprintsAsString());
        }
    }

    /**
     * Renders the settings as space-separated -D flags. For example, host hostA and port 80 give
     * "-Dhttps.proxyHost=hostA -Dhttps.proxyPort=80 -Dhttp.proxyHost=hostA -Dhttp.proxyPort=80".
     * Without a configured proxy the result is an empty string, and the bypass list and
     * fingerprints are dropped as well.
     */
    public String toCommandLine() {
        List<String> commands = new ArrayList<>();
        if (isProxyConfigured()) {
            commands.add("-D" + HTTPS_PROXY_HOST + "=" + proxyHost);
            commands.add("-D" + HTTPS_PROXY_PORT + "=" + proxyPort);
            commands.add("-D" + HTTP_PROXY_HOST + "=" + proxyHost);
            commands.add("-D" + HTTP_PROXY_PORT + "=" + proxyPort);
            if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
                commands.add("-D" + HTTP_NON_PROXY_HOSTS + "=" + getNonProxyHostsAsString());
            }
            if (whitelistedCertFingerprints != null && !whitelistedCertFingerprints.isEmpty()) {
                commands.add("-D" + HTTP_WHITELISTED_CERT_FINGERPRINTS + "=" + getWhitelistedCertFingerprintsAsString());
            }
        }
        return String.join(" ", commands);
    }

    /**
     * Uses the same isProxyConfigured gate as toCommandLine and returns the fixed "Proxy: Not
     * configured" text when no proxy is set.
     */
    public String proxySettingsToString() {
        StringBuilder result = new StringBuilder();
        if (isProxyConfigured()) {
            result.append("Proxy: ");
            result.append(", Host ").append(proxyHost);
            result.append(", Port ").append(proxyPort);
            if (nonProxyHosts != null && !nonProxyHosts.isEmpty()) {
                result.append(", NonProxyHosts:").append(getNonProxyHostsAsString());
            }
            if (whitelistedCertFingerprints != null && !whitelistedCertFingerprints.isEmpty()) {
                result.append(", WhitelistedCertFingerprints:").append(getWhitelistedCertFingerprintsAsString());
            }
        } else {
            result.append("Proxy: Not configured");
        }
        return result.toString();
    }

    /**
     * Joins entries with a pipe, the format updateFromSystemProperties splits. The set's iteration
     * order decides the entry order, and the result is null only when the set itself is null.
     */
    public String getNonProxyHostsAsString() {
        if (nonProxyHosts != null) {
            return String.join("|", nonProxyHosts);
        }
        return null;
    }

    /**
     * Stores the caller's set itself, not a copy, and removes null or blank entries from it in
     * place, so the caller sees the removal; an unmodifiable set makes removeIf throw
     * UnsupportedOperationException.
     */
    public void setNonProxyHosts(Set<String> nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
        if (this.nonProxyHosts != null)
            this.nonProxyHosts.removeIf(e -> e == null || e.trim().isEmpty());
    }

    /**
     * Follows the same pipe-joined format and null rule as getNonProxyHostsAsString.
     */
    public String getWhitelistedCertFingerprintsAsString() {
        if (whitelistedCertFingerprints != null) {
            return String.join("|", whitelistedCertFingerprints);
        }
        return null;
    }

    /**
     * Strips null and blank entries from the caller's set in place, the same way setNonProxyHosts
     * does.
     */
    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
        if (this.whitelistedCertFingerprints != null)
            this.whitelistedCertFingerprints.removeIf(e -> e == null || e.trim().isEmpty());
    }

    public String getId() {
        return id;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public Set<String> getNonProxyHosts() {
        return nonProxyHosts;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the host as given, with no trimming or hostname extraction; that normalization
     * happens only in validateUpdate.
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

}

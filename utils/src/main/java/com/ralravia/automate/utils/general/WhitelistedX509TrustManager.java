/*
 * X509 trust manager that first defers to the JVM's default trust managers and, for servers only,
 * falls back to a set of accepted SHA-256 certificate fingerprints. The constructor collects the
 * default X509 managers. checkServerTrusted tries each of them, then checks that the chain is
 * linked by signatures and compares the last certificate's fingerprint with the set. Client checks
 * use the default managers alone. The set is given at construction or later through
 * setWhitelistedCertFingerprints, and the given set itself is held.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

public class WhitelistedX509TrustManager implements X509TrustManager {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WhitelistedX509TrustManager.class);

    private static final InternationalizationUtils internationalizationUtils = InternationalizationUtils.getInstance("SchedulerText");

    private final List<X509TrustManager> trustManagers;

    /**
     * Stays null when the no-argument constructor is used; no server certificate then passes the
     * fallback.
     */
    private Set<String> whitelistedCertFingerprints;

    public WhitelistedX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);

        trustManagers = new ArrayList<>();
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Trust manager: " + trustManager);
            }

            // Only X509 managers are kept, since only they offer the checks delegated below.
            if (trustManager instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager) trustManager);
            }
        }
    }

    public WhitelistedX509TrustManager(final Set<String> whitelistedCertFingerprints) throws KeyStoreException,
            NoSuchAlgorithmException {
        this();
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Without this guard the loop would not run, and throwing the null exception below would
        // fail with NullPointerException instead.
        if (trustManagers.isEmpty()) {
            throw new IllegalArgumentException("No trust managers");
        }

        // The first manager that accepts ends the check; if all reject, the last rejection is
        // rethrown.
        CertificateException exception = null;
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                LOGGER.warn("Client not trusted by JVM");
                exception = e;
            }
        }
        throw exception;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Any default manager that accepts the chain ends the check, and rejections fall through
        // to the fingerprint check. With no default managers, the fingerprint check alone decides.
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // not trusted by the JVM, fall back to the whitelist below
            }
        }

        // Check if the certificate is whitelisted
        String fingerprint = null;
        if (chain.length > 0) {
            // Verifies the signatures along the chain before trusting it by fingerprint.
            if (!isChainLinked(chain)) {
                throw new CertificateException("Server certificate chain is not signed by its issuers");
            }
            // The fingerprint comes from the last certificate in the chain, taken over its DER
            // encoding as lowercase hex; an entry must be in that form to match.
            X509Certificate cert = chain[chain.length - 1];
            try {
                fingerprint = DatatypeConverter.printHexBinary(
                        MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())
                ).toLowerCase();
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error("Cannot compute certificate fingerprint", e);
            }
        }

        if (whitelistedCertFingerprints != null && whitelistedCertFingerprints.contains(fingerprint)) {
            return;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Server SHA-256 fingerprint " + fingerprint + " not whitelisted");
            }

            // The exception carries the fingerprint, so callers can show it or add it to the set.
            throw new CertificateFingerprintException(internationalizationUtils.getFormattedString(
                    "RestClientFactory.CertificateFingerprintNotTrusted", fingerprint),
                    fingerprint);
        }
    }

    /**
     * Checks that each certificate is signed by the key of the next one. E.g. for [leaf,
     * intermediate, root], the leaf is checked against the intermediate's key and the intermediate
     * against the root's key. The last certificate is not checked, so a chain of one is always
     * accepted.
     */
    private static boolean isChainLinked(X509Certificate[] chain) {
        for (int i = 0; i < chain.length - 1; i++) {
            try {
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises no accepted issuers.
        return new X509Certificate[0];
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }
}

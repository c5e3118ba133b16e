/*
 * Builds and caches JAX-RS clients keyed by name plus certificate fingerprints.
 * getClientWithWhitelistValidation looks up or replaces a ClientManager in a static map. The
 * manager's createClient calls getClientWithWhitelistValidationInternal. That method merges
 * fingerprints from system properties and from the caller, and installs a fingerprint-based TLS
 * trust manager when any exist. It also adds an HTTP proxy route planner when a proxy is
 * configured, and turns off redirects. remove and restartClients act on the same map, so every
 * cached client can be closed or restarted from one place.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.utilization.AutomateModule;

import io.dropwizard.client.proxy.NonProxyListProxyRoutePlanner;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public final class WsRsRestClientFactory {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WsRsRestClientFactory.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Maps the key built from name and flattenFingerprints to the manager handed out for it, so
     * later calls can reuse, replace, close or restart it; a plain HashMap with no locking of its
     * own.
     */
    private static final Map<String, ClientManager> clientManagers = new HashMap<>();

    /**
     * The returned verifier answers true for every host name and session.
     */
    public static HostnameVerifier getAllowAllHostnameVerifier() {
        return new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * @return always a whitelisted trust manager
     */
    public static X509TrustManager getTrustManager(final Set<String> whitelistedFingerprints) throws NoSuchAlgorithmException, KeyStoreException {
        return new WhitelistedX509TrustManager(whitelistedFingerprints);
    }

    /**
     * Passes no extra fingerprints and no multipart support, and reuses an existing client with
     * the same name; a GeneralSecurityException is rethrown wrapped in a RuntimeException.
     */
    public static Client getClient(String name) {
        try {
            return getClientWithWhitelistValidation(name, null, false, true);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static Client getClientWithWhitelistValidation(String name, Set<String> whitelistedCertFingerprints, boolean multipartFeature) throws GeneralSecurityException {
        // Passes no ClientConfig and always asks to reuse an existing client.
        return getClientWithWhitelistValidation(name, whitelistedCertFingerprints, multipartFeature, null, true);
    }

    public static Client getClientWithWhitelistValidation(String name, Set<String> whitelistedCertFingerprints, boolean multipartFeature, boolean reuseExistingClient) throws GeneralSecurityException {
        // Same as the five-argument overload with no ClientConfig.
        return getClientWithWhitelistValidation(name, whitelistedCertFingerprints, multipartFeature, null, reuseExistingClient);
    }

    /**
     * Builds the cache-key suffix. Null or empty gives "", so the key is the bare name.
     * {"bb","aa"} is sorted and gives "-aa,bb", so the same set in any iteration order maps to one
     * key. Values are used as given, without the trimming and lowercasing applied when the client
     * is built.
     */
    public static String flattenFingerprints(Set<String> whitelistedCertFingerprints) {
        String result ="";
        if(whitelistedCertFingerprints != null){
            if(whitelistedCertFingerprints.size()>0){
                List<String> sortedFingerprints = new ArrayList<>(whitelistedCertFingerprints);
                Collections.sort(sortedFingerprints);
                result = "-"+String.join(",", sortedFingerprints);
            }
        }
        return result;
    }
    /**
     * Synchronized on the class, so concurrent lookups of one key build a single manager. A cached
     * manager is probed by creating a target for a localhost URL; if that throws, the exception is
     * ignored and the manager is replaced. With reuseExistingClient false, any manager under the
     * key is always replaced.
     */
    public static synchronized Client getClientWithWhitelistValidation(String name, final Set<String> whitelistedCertFingerprints, boolean multipartFeature, ClientConfig clientConfig, boolean reuseExistingClient) throws GeneralSecurityException {
        String nameFingerprint = name + flattenFingerprints(whitelistedCertFingerprints);
        if (reuseExistingClient) {
            ClientManager existingClientManager = clientManagers.get(nameFingerprint);
            if (existingClientManager != null) {
                try {
                    existingClientManager.target("http://localhost");
                    LOGGER.info("Reusing client " + name);
                    return existingClientManager;
                } catch (Exception e) {
                    //noop
                }
            }
        }

        // Closes and drops the previous manager, if any, before the new one takes its key.
        remove(nameFingerprint);
        // createClient delegates to the internal builder with the arguments captured here, so each
        // client this manager creates uses the same name, fingerprints, multipart flag and config.
        ClientManager clientManager = new ClientManager() {
            @Override
            protected Client createClient() throws GeneralSecurityException {
                return getClientWithWhitelistValidationInternal(name, whitelistedCertFingerprints, multipartFeature, clientConfig);
            }
        };
        clientManagers.put(nameFingerprint, clientManager);
        return clientManager;
    }

    /**
     * Creates a new Client each call with no caching: TLS trust comes from the merged
     * fingerprints, routing from the system-property proxy settings, redirects are off, and a
     * request filter is added for names containing "call-api".
     */
    public static Client getClientWithWhitelistValidationInternal(String name, Set<String> whitelistedCertFingerprints, boolean multipartFeature, ClientConfig clientConfig) throws GeneralSecurityException {

        // Fingerprints from NetworkConfiguration and from the argument are merged into one set
        // after trimming and lowercasing; null or blank entries are dropped, so " AB:CD " and
        // "ab:cd" count once.
        Set<String> fingerprints = new HashSet<>();

        NetworkConfiguration networkConfiguration = NetworkConfiguration.fromSystemProperties();
        if (networkConfiguration.getWhitelistedCertFingerprints() != null) {
            for (String fingerprint : networkConfiguration.getWhitelistedCertFingerprints()) {
                if (fingerprint != null && !fingerprint.trim().isEmpty()) {
                    fingerprints.add(fingerprint.trim().toLowerCase());
                }
            }
        }

        if (whitelistedCertFingerprints != null) {
            for (String fingerprint : whitelistedCertFingerprints) {
                if (fingerprint != null && !fingerprint.trim().isEmpty()) {
                    fingerprints.add(fingerprint.trim().toLowerCase());
                }
            }
        }

        // A supplied ClientConfig is applied first; the multipart feature and later registrations
        // are added on top of it.
        ClientBuilder builder = ClientBuilder.newBuilder();
        if(clientConfig != null) {
            builder = builder.withConfig(clientConfig);
        }
        if (multipartFeature) {
            builder = builder.register(MultiPartFeature.class);
        }

        // With no fingerprints from either source, the builder's default SSL setup is left in
        // place.
        if (fingerprints.isEmpty()) {
            LOGGER.info("Initializing API Client " + name + " without fingerprints");
        } else {
            LOGGER.info("Initializing API Client " + name + " with fingerprints=" + String.join(";", fingerprints));

            // A TLS context whose only trust manager is the whitelisted one built from the merged
            // set; the host name verifier accepts any host.
            final SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[]{getTrustManager(fingerprints)}, new SecureRandom());
            builder.sslContext(sslcontext).hostnameVerifier((s1, s2) -> true);
        }

        // Requests go through the configured proxy host and port, except hosts on the non-proxy
        // list, which the route planner sends directly.
        if (networkConfiguration.isProxyConfigured()) {
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            HttpHost httpHost = new HttpHost(networkConfiguration.getProxyHost(), networkConfiguration.getProxyPort());
            httpClientBuilder.setRoutePlanner(new NonProxyListProxyRoutePlanner(httpHost, new ArrayList<>(networkConfiguration.getNonProxyHosts())));

            builder.register(httpClientBuilder);
        }

        Client client = builder.build();
        // Redirects are not followed, so 3xx responses reach the caller unchanged.
        client.property("jersey.config.client.followRedirects",false);

        // Matches any name containing "call-api", for example "x-call-api"; the filter is
        // registered both as an instance built with the engine-service module and as a class.
        if(name.contains("call-api")){//this is api call client
            client.register(new AutomateGeneratedRequestFilter(AutomateModule.AUTOMATE_ENGINE_SERVICE));
            client.register(AutomateGeneratedRequestFilter.class);
        }
        return client;
    }

    /**
     * Takes the full map key (name plus fingerprint suffix), not the bare name. An unknown key
     * does nothing. Close failures are swallowed and logged only when debug is on.
     */
    public static void remove(String name) {
        Client previousClient = clientManagers.remove(name);
        if (previousClient != null) {
            try {
                previousClient.close();
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot close client", e);
                }
            }
        }
    }

    public static void restartClients() {
        // Iterates over a copy of the values, so the map may change during the loop. The first
        // GeneralSecurityException stops the loop, and managers after it are not restarted.
        for (ClientManager clientManager : new ArrayList<>(clientManagers.values())) {
            try {
                clientManager.restart();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

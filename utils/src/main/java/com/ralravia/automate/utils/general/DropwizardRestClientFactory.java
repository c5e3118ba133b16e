/*
 * Builds named JAX-RS clients through Dropwizard's Jersey builder and keeps one ClientManager per
 * name in a static map, so a new request for a name closes and replaces the earlier client, and
 * restartClients can reach every registered client. Every public getClient call funnels into
 * getClientWithWhitelistValidation, which wraps the real build in a ClientManager whose
 * createClient runs getClientWithWhitelistValidationInternal. That method merges certificate
 * fingerprints from system properties and from the caller. With none, it takes the plain path in
 * getClientInternal; otherwise it builds a TLS socket registry around WhitelistedX509TrustManager.
 * Both paths share buildJerseyConfiguration for timeouts and proxy, and buildClient for the name,
 * timeouts, JSON provider and request filter, while an optional latch can hold back replacements.
 */
package com.ralravia.automate.utils.general;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.template.AutomateApplication;
import com.ralravia.automate.utils.models.internal.template.AutomateConfiguration;
import com.ralravia.automate.utils.utilization.AutomateModule;

import io.dropwizard.client.JerseyClientBuilder;
import io.dropwizard.client.JerseyClientConfiguration;
import io.dropwizard.client.proxy.ProxyConfiguration;
import io.dropwizard.util.Duration;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.glassfish.jersey.client.ClientProperties;

public final class DropwizardRestClientFactory {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DropwizardRestClientFactory.class);

	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * Keyed by client name and read by restartClients. It holds at most one manager per name,
	 * because closePreviousClient removes and closes the old entry before the new one is put.
	 */
	private static final Map<String, ClientManager> clientManagers = new HashMap<>();

	/**
	 * Null until setClientBuilderCountDownLatch is called. While it is set, closePreviousClient
	 * blocks on it, so every new or replacement client waits until the latch reaches zero.
	 */
	private static CountDownLatch clientBuilderCountDownLatch;

	public static Client getClient(String apiClientName, AutomateApplication app, AutomateConfiguration config) {
		// Defaults: unknown JSON properties are tolerated, and chunked and gzip encoding are both
		// switched off.
		return getClient(apiClientName, false, true, true, app, config);
	}

	public static Client getClient(String apiClientName, boolean failOnUnknownProperties, boolean disableChunkedEncoding,
			boolean disableGzipEncoding, AutomateApplication app, AutomateConfiguration config) {
		try {
			// Null fingerprints mean only fingerprints from system properties can turn on pinning.
			// The checked security exception is rethrown unchecked, so callers need no throws
			// clause.
			return getClientWithWhitelistValidation(apiClientName, null, failOnUnknownProperties, disableChunkedEncoding,
					disableGzipEncoding, app, config);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static Client getClientWithWhitelistValidation(final String apiClientName, final Set<String> whitelistedCertFingerprints,
			final AutomateApplication app, final AutomateConfiguration config) throws GeneralSecurityException {

		return getClientWithWhitelistValidation(apiClientName, whitelistedCertFingerprints,
				false, true, true, app, config);
	}

	public static Client getClientWithWhitelistValidation(final String name, final Set<String> whitelistedCertFingerprints,
			final boolean failOnUnknownProperties, final boolean disableChunkedEncoding, final boolean disableGzipEncoding,
			final AutomateApplication app, final AutomateConfiguration config) throws GeneralSecurityException {

		// Runs first so the old client under this name is closed before its map slot is reused.
		closePreviousClient(name);

		// The caller receives the manager itself, not a built client. createClient captures all
		// the arguments, so every call to it rebuilds with identical settings.
		final ClientManager clientManager = new ClientManager() {

			@Override
			protected Client createClient() throws GeneralSecurityException {
				return getClientWithWhitelistValidationInternal(name, whitelistedCertFingerprints,
						failOnUnknownProperties, disableChunkedEncoding, disableGzipEncoding, app, config);
			}
		};
		clientManagers.put(name, clientManager);

		return clientManager;
	}

	private static Client getClientInternal(String apiClientName, boolean failOnUnknownProperties,
			boolean disableChunkedEncoding, boolean disableGzipEncoding, AutomateApplication app, AutomateConfiguration config) {

		LOGGER.info("Initializing API Client " + apiClientName + " with failOnUnknownProperties=" + failOnUnknownProperties
				+ ", disableChunkedEncoding=" + disableChunkedEncoding + ", disableGzipEncoding=" + disableGzipEncoding);

		// The chunked and gzip flags can only switch features off. A false argument leaves
		// whatever JerseyClientConfiguration defaults to.
		JerseyClientConfiguration jerseyConfig = buildJerseyConfiguration(config);

		if (disableChunkedEncoding) {
			jerseyConfig.setChunkedEncodingEnabled(false);
		}

		if (disableGzipEncoding) {
			jerseyConfig.setGzipEnabled(false);
		}

		// Auto-discovery is disabled so Jersey features found on the classpath are not registered
		// on their own. buildClient registers what the client needs.
		JerseyClientBuilder clientBuilder = new JerseyClientBuilder(app.getEnvironment())
				.withProperty("jersey.config.disableAutoDiscovery", Boolean.TRUE)
				.using(jerseyConfig);

		return buildClient(clientBuilder, apiClientName, config, failOnUnknownProperties);
	}

	private static Client getClientWithWhitelistValidationInternal(final String apiClientName, final Set<String> whitelistedCertFingerprints,
			final boolean failOnUnknownProperties, final boolean disableChunkedEncoding, final boolean disableGzipEncoding,
			final AutomateApplication app, final AutomateConfiguration config) throws GeneralSecurityException {

		// Fingerprints are trimmed, lowercased and collected in a set, so entries that differ only
		// in case or surrounding spaces count once, and null or blank entries are dropped.
		// Example: " AB:CD " and "ab:cd" both become "ab:cd".
		final Set<String> fingerprints = new HashSet<>();

		final NetworkConfiguration networkConfiguration = NetworkConfiguration.fromSystemProperties();
		if (networkConfiguration.getWhitelistedCertFingerprints() != null) {
			for (final String fingerprint : networkConfiguration.getWhitelistedCertFingerprints()) {
				if (fingerprint != null && !fingerprint.trim().isEmpty()) {
					fingerprints.add(fingerprint.trim().toLowerCase());
				}
			}
		}

		if (whitelistedCertFingerprints != null) {
			for (final String fingerprint : whitelistedCertFingerprints) {
				if (fingerprint != null && !fingerprint.trim().isEmpty()) {
					fingerprints.add(fingerprint.trim().toLowerCase());
				}
			}
		}

		// With nothing to pin, the client falls back to the default TLS handling of the plain
		// path.
		if (fingerprints.isEmpty()) {
			return getClientInternal(apiClientName, failOnUnknownProperties, disableChunkedEncoding, disableGzipEncoding, app, config);
		}

		LOGGER.info("Initializing API Client " + apiClientName + " with fingerprints=" + String.join(";", fingerprints)
				+ ", failOnUnknownProperties=" + failOnUnknownProperties);

		final JerseyClientConfiguration jerseyConfig = buildJerseyConfiguration(config);

		if (disableGzipEncoding) {
			jerseyConfig.setGzipEnabled(false);
		}

		if (disableChunkedEncoding) {
			jerseyConfig.setChunkedEncodingEnabled(false);
		}

		final SSLContext sslcontext = SSLContext.getInstance("TLS");

		// Only certificates whose fingerprints are whitelisted are trusted
		sslcontext.init(null, new TrustManager[]{getTrustManager(fingerprints)}, new SecureRandom());

		// NoopHostnameVerifier accepts any host name, so whether a server is accepted rests on the
		// fingerprint check in the trust manager alone.
		final SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
				sslcontext, NoopHostnameVerifier.INSTANCE);

		// Plain HTTP keeps the default socket factory; only https goes through the pinned context.
		final Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", sslConnectionSocketFactory)
				.build();

		final JerseyClientBuilder clientBuilder = new JerseyClientBuilder(app.getEnvironment())
				.withProperty("jersey.config.disableAutoDiscovery", Boolean.TRUE)
				.using(registry)
				.using(jerseyConfig);

		final Client client = buildClient(clientBuilder, apiClientName, config, failOnUnknownProperties);

		// Redirect responses are handed back to the caller instead of being followed.
		client.property(ClientProperties.FOLLOW_REDIRECTS, false);

		return client;
	}

	private static Client buildClient(JerseyClientBuilder builder, String apiClientName,
			AutomateConfiguration config, boolean failOnUnknownProperties) {
		// The random suffix from UidUtils makes each built client's name unique, even when the
		// same apiClientName is built again.
		Client client = builder.build(apiClientName + "-" + UidUtils.getRandom());

		// The config timeouts are cast from long to int; values above
		// Integer.MAX_VALUE would wrap.
		client.property(ClientProperties.CONNECT_TIMEOUT, (int) config.getApiClientConnectionTimeout());

		client.property(ClientProperties.READ_TIMEOUT, (int) config.getApiClientReadTimeout());

		// When failOnUnknownProperties is true, no provider is registered here, and JSON handling
		// is left to what the builder supplies.
		if (!failOnUnknownProperties) {
			// Allow deserialization even when not all JSON properties are read by the client
			JacksonJsonProvider jacksonJsonProvider = new JacksonJaxbJsonProvider();
			// JodaMapper adds Joda-Time support, so Joda date types can be read and written.
			jacksonJsonProvider.setMapper(new JodaMapper());
			jacksonJsonProvider.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			client.register(jacksonJsonProvider);
		}
		// Every client, pinned or not, gets the request filter for the module found from the
		// configured role.
		client.register(new AutomateGeneratedRequestFilter(AutomateModule.find(config.getRole())));
		return client;
	}

	/**
	 * The internal caller passes a set that is already trimmed and lowercased.
	 */
	public static X509TrustManager getTrustManager(Set<String> fingerprints)
			throws NoSuchAlgorithmException, KeyStoreException {

		return new WhitelistedX509TrustManager(fingerprints);
	}

	private static void closePreviousClient(final String name) {
		if (clientBuilderCountDownLatch != null) {
			try {
				// Waits with no timeout until the latch reaches zero.
				clientBuilderCountDownLatch.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and carries on, so the old client is still removed
				// and closed even though the wait was cut short.
				Thread.currentThread().interrupt();

				LOGGER.error("Client Factory interrupted while waiting for clientBuilderCounterDownLatch", e);
			}
		}

		// remove rather than get, so a client whose close fails is still dropped from the map.
		final Client previousClient = clientManagers.remove(name);
		if (previousClient != null) {

			try {
				// Close failures are swallowed and logged only at debug level, so replacing a
				// client never fails because the old one could not be closed.
				previousClient.close();
			} catch (Exception any) {
				//Log the exception
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("Cannot close client", any);
				}
			}
		}
	}

	private static JerseyClientConfiguration buildJerseyConfiguration(final AutomateConfiguration config) {
		final JerseyClientConfiguration jerseyConfig = new JerseyClientConfiguration();

		// Config values are taken as milliseconds.
		jerseyConfig.setTimeout(Duration.milliseconds(config.getApiClientConnectionTimeout()));
		jerseyConfig.setConnectionTimeout(Duration.milliseconds(config.getApiClientReadTimeout()));
		jerseyConfig.setConnectionRequestTimeout(Duration.milliseconds(config.getApiClientConnectionTimeout()));

		final NetworkConfiguration networkConfiguration = NetworkConfiguration.fromSystemProperties();
		// Proxy settings come from system properties and are read again on each call, so a change
		// applies to the next client built.
		if (networkConfiguration.isProxyConfigured()) {
			final ProxyConfiguration proxyConfiguration = new ProxyConfiguration(
					networkConfiguration.getProxyHost(),
					networkConfiguration.getProxyPort());
			// The non-proxy hosts are copied into a new ArrayList for ProxyConfiguration.
			proxyConfiguration.setNonProxyHosts(new ArrayList<>(networkConfiguration.getNonProxyHosts()));

			jerseyConfig.setProxyConfiguration(proxyConfiguration);
		}

		return jerseyConfig;
	}


	public static void restartClients() {
		// Iterates over a snapshot of the values, so the map can change during a restart without
		// breaking the loop. The first GeneralSecurityException stops the loop and is rethrown
		// unchecked, and later clients are left as they were.
		for (final ClientManager clientManager : new ArrayList<>(clientManagers.values())) {
			try {
				clientManager.restart();
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void setClientBuilderCountDownLatch(CountDownLatch countDownLatch) {
		// Replaces any earlier latch; passing null turns the waiting off.
		clientBuilderCountDownLatch = countDownLatch;
	}
}

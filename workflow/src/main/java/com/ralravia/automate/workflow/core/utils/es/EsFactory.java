/*
 * Builds an Elasticsearch Java API client from an EsConfig. It sets up basic credentials, a TLS
 * context whose trust manager comes from WsRsRestClientFactory using the configured certificate
 * fingerprint, an https host, and an optional proxy read from system properties. The low-level
 * RestClient is wrapped in a RestClientTransport with a Jackson mapper and then in an
 * ElasticsearchClient. A GeneralSecurityException from the TLS setup is rethrown as IOException,
 * so callers only handle one checked type.
 */
package com.ralravia.automate.workflow.core.utils.es;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.ralravia.automate.utils.api.configuration.NetworkConfiguration;
import com.ralravia.automate.utils.general.WsRsRestClientFactory;

import io.dropwizard.client.proxy.NonProxyListProxyRoutePlanner;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(EsFactory.class);

    public static ElasticsearchClient getEsClient(EsConfig elasticConfig) throws IOException {

        try {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers these credentials to any host, port and realm that sends a
            // challenge.
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(elasticConfig.getUsername(), elasticConfig.getPassword()));

            Set<String> fingerprints = new HashSet<>();
            // The set holds exactly one entry, the configured fingerprint; how it is matched is
            // decided inside WsRsRestClientFactory.
            fingerprints.add(elasticConfig.getCertFingerprint());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null key-manager array means no client certificate is presented during the
            // handshake.
            sslContext.init(null, new TrustManager[] { WsRsRestClientFactory.getTrustManager(fingerprints) }, new SecureRandom());

            RestClientBuilder builder = RestClient.builder(
                    new HttpHost(elasticConfig.getHost(), elasticConfig.getPort(), "https"))
                    .setHttpClientConfigCallback(httpClientBuilder -> {
                        HttpAsyncClientBuilder clientBuilder = httpClientBuilder
                        .setSSLContext(sslContext)
                        .setSSLHostnameVerifier(WsRsRestClientFactory.getAllowAllHostnameVerifier())
                        .setDefaultCredentialsProvider(credentialsProvider);

                        // Apply network configuration if proxy is configured
                        NetworkConfiguration networkConfiguration = NetworkConfiguration.fromSystemProperties();
                        if (networkConfiguration.isProxyConfigured()) {
                            HttpHost httpHost = new HttpHost(networkConfiguration.getProxyHost(), networkConfiguration.getProxyPort());
                            clientBuilder.setProxy(httpHost);

                            // Hosts on the non-proxy list are routed directly and all others go
                            // through the proxy host.
                            clientBuilder.setRoutePlanner(new NonProxyListProxyRoutePlanner(httpHost, new ArrayList<>(networkConfiguration.getNonProxyHosts())));
                        }

                        return clientBuilder;
                    });

            // The log line shows the host, port and fingerprint but not the username or password.
            LOGGER.info("Creating Elasticsearch client (host=" + elasticConfig.getHost()+", port=" + elasticConfig.getPort()+", fingerprint=" + elasticConfig.getCertFingerprint()+")");
            RestClient restClient = builder.build();

            ElasticsearchTransport transport = new RestClientTransport(
                    restClient, new JacksonJsonpMapper());

            ElasticsearchClient client = new ElasticsearchClient(transport);

            return client;
        }
        catch (GeneralSecurityException e)
        {
            // Wraps security failures from SSLContext setup so the method only declares
            // IOException.
            throw new IOException("Cannot prepare HTTPS client", e);
        }
    }
}

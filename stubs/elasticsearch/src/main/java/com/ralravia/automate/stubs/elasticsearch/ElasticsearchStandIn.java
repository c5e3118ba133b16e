package com.ralravia.automate.stubs.elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for an Elasticsearch cluster (not the product): over HTTPS with a self-signed
 * certificate (made with the JDK's keytool at start) and basic sign-in, it answers the cluster
 * info (GET /), indexes documents sent by POST /_bulk (index actions) and PUT /{index}/_doc/{id},
 * and keeps each document's source as it was sent. Every answer carries the product header the
 * client checks. It needs the JDK alone: {@code java ElasticsearchStandIn.java <port> [user password]}.
 */
public class ElasticsearchStandIn implements AutoCloseable {
    private static final Pattern INDEX = Pattern.compile("^\\{\"index\":\\{.*\"_index\":\"([^\"]*)\"");
    private static final Pattern ID = Pattern.compile("^\\{\"index\":\\{.*\"_id\":\"([^\"]*)\"");
    private final HttpsServer server;
    private final String authorization;
    private final String fingerprint;
    private final Map<String, Map<String, String>> indices = new ConcurrentHashMap<>();
    private long sequence;

    public static void main(String[] args) throws Exception {
        ElasticsearchStandIn es = new ElasticsearchStandIn(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "elastic", args.length > 2 ? args[2] : "changeme");
        System.out.println("Elasticsearch stand-in at https://127.0.0.1:" + es.port() + ", certificate fingerprint " + es.fingerprint());
    }

    public ElasticsearchStandIn(int port, String username, String password) throws IOException, GeneralSecurityException, InterruptedException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        Path folder = Files.createTempDirectory("es-stand-in");
        Path keystore = folder.resolve("keystore.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "es",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        Files.delete(keystore);
        Files.delete(folder);
        fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("es").getEncoded()));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** SHA-256 of the server certificate, lowercase hex. */
    public String fingerprint() {
        return fingerprint;
    }

    /** The documents of an index: id to source, as sent. */
    public Map<String, String> documents(String index) {
        return indices.getOrDefault(index, Map.of());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
            send(exchange, 401, "{\"error\":{\"type\":\"security_exception\",\"reason\":\"" + (exchange.getRequestHeaders().containsKey("Authorization")
                    ? "unable to authenticate user" : "missing authentication credentials") + "\"},\"status\":401}");
        } else if (method.equals("GET") && path.equals("/")) {
            // The cluster info here is fixed, whereas Elasticsearch reports its own name, cluster
            // and version.
            send(exchange, 200, "{\"name\":\"stand-in\",\"cluster_name\":\"stand-in\",\"cluster_uuid\":\"stand-in\",\"version\":{\"number\":\"8.12.2\","
                    + "\"build_flavor\":\"default\",\"build_type\":\"stand-in\",\"build_hash\":\"none\",\"build_date\":\"2024-01-01T00:00:00Z\","
                    + "\"build_snapshot\":false,\"lucene_version\":\"9.9.2\",\"minimum_wire_compatibility_version\":\"7.17.0\","
                    + "\"minimum_index_compatibility_version\":\"7.0.0\"},\"tagline\":\"You Know, for Search\"}");
        } else if (method.equals("POST") && path.equals("/_bulk")) {
            StringBuilder items = new StringBuilder();
            String[] lines = body.split("\n");
            for (int i = 0; i + 1 < lines.length; i += 2) {
                Matcher index = INDEX.matcher(lines[i]);
                Matcher id = ID.matcher(lines[i]);
                // A line without _index or _id fails the whole request here, whereas Elasticsearch
                // makes an id itself for an index action that has no _id.
                if (!index.find() || !id.find()) {
                    send(exchange, 400, "{\"error\":{\"type\":\"illegal_argument_exception\",\"reason\":\"only index actions with _index and _id are taken\"},\"status\":400}");
                    return;
                }
                items.append(items.length() > 0 ? "," : "").append("{\"index\":").append(index(index.group(1), id.group(1), lines[i + 1])).append('}');
            }
            send(exchange, 200, "{\"took\":1,\"errors\":false,\"items\":[" + items + "]}");
        } else if (method.equals("PUT") && path.matches("/[^/]+/_doc/[^/]+")) {
            String[] parts = path.split("/");
            // The HTTP status is always 201 here, even when a document is replaced; Elasticsearch
            // answers 200 for an update.
            send(exchange, 201, index(parts[1], parts[3], body));
        } else {
            send(exchange, 404, "{\"error\":{\"type\":\"stand_in_exception\",\"reason\":\"" + method + " " + path + " is not stood in\"},\"status\":404}");
        }
    }

    private synchronized String index(String index, String id, String source) {
        String previous = indices.computeIfAbsent(index, name -> new ConcurrentHashMap<>()).put(id, source);
        // _version stays 1 here, whereas Elasticsearch raises it each time a document with the
        // same id is indexed again.
        return "{\"_index\":\"" + index + "\",\"_id\":\"" + id + "\",\"_version\":1,\"result\":\"" + (previous == null ? "created" : "updated")
                + "\",\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0},\"_seq_no\":" + sequence++ + ",\"_primary_term\":1,\"status\":"
                + (previous == null ? 201 : 200) + "}";
    }

    private static void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

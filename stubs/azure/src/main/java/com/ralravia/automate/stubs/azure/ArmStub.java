// Stand-in for the Azure sign-in and Resource Manager services that Azure cloud resource pools
// command (AzureResourcePoolWorker). It is not a cloud: over HTTPS (a certificate made for
// 127.0.0.1 at start, in a trust store the client is pointed at) it hands out a token for a client
// secret, names the subscription it is asked for, holds the resources put to it (such as
// virtual machines) and answers them back, lists them, and starts, deallocates and powers off the
// virtual machines it holds. No machine is started.
package com.ralravia.automate.stubs.azure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ArmStub {

    /** Password of the trust store that holds the stand-in's certificate. */
    public static final String STORE_PASSWORD = "changeit";

    private static final Pattern RESOURCE = Pattern.compile(
            "(/subscriptions/[^/]+/resourceGroups/[^/]+/providers/[^/]+/[^/]+)(?:/([^/]+))?(?:/([^/]+))?", Pattern.CASE_INSENSITIVE);

    /** Resource id (lower case) to its JSON. */
    private final Map<String, String> resources = new TreeMap<>();
    /** Virtual machine id (lower case) to its power state: running, stopped or deallocated. */
    private final Map<String, String> powerStates = new TreeMap<>();

    private final HttpsServer server;
    private final Path trustStore;

    private ArmStub(int port, Path folder) throws Exception {
        trustStore = folder.resolve("arm-stub.p12");
        Files.deleteIfExists(trustStore);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "arm-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", trustStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore.toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 at the port (0: a free one), its trust store made in the folder. */
    public static ArmStub start(int port, Path folder) throws Exception {
        return new ArmStub(port, folder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** PKCS12 store (password STORE_PASSWORD) holding the certificate the stand-in serves. */
    public Path getTrustStore() {
        return trustStore;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ArmStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 5891, Paths.get(args.length > 1 ? args[1] : "."));
        System.out.println("Azure stand-in at https://127.0.0.1:" + stub.getPort() + ", certificate in " + stub.getTrustStore().toAbsolutePath()
                + " (password " + STORE_PASSWORD + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Neither the bearer token nor the api-version parameter is checked; Resource Manager
        // rejects calls that lack either.
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String json;
        synchronized (this) {
            Matcher resource = RESOURCE.matcher(path);
            // Any client and secret get a token, since the body is never read; the sign-in service
            // rejects unknown credentials.
            if (path.endsWith("/oauth2/v2.0/token") && method.equals("POST")) {
                json = "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"ext_expires_in\":3600,\"access_token\":\"" + UUID.randomUUID() + "\"}";
            } else if (path.matches("/subscriptions/[^/]+") && method.equals("GET")) {
                // Any subscription id is answered as enabled; Azure gives an error for one the
                // caller cannot see.
                String id = path.substring("/subscriptions/".length());
                json = "{\"id\":\"" + path + "\",\"subscriptionId\":\"" + id + "\",\"displayName\":\"" + id + "\",\"state\":\"Enabled\"}";
            } else if (path.matches("/subscriptions/[^/]+/providers/[^/]+/[^/]+") && method.equals("GET")) {
                json = list(path.replaceAll("/providers/.*", "/resourceGroups/[^/]+") + path.replaceAll(".*(/providers/[^/]+/[^/]+)", "$1"));
            } else if (resource.matches() && resource.group(2) == null && method.equals("GET")) {
                json = list(Pattern.quote(resource.group(1)));
            } else if (resource.matches() && resource.group(2) != null) {
                String id = resource.group(1) + "/" + resource.group(2);
                String key = id.toLowerCase();
                String action = resource.group(3);
                if (!resources.containsKey(key) && !(method.equals("PUT") && action == null)) {
                    status = 404;
                    json = "{\"error\":{\"code\":\"ResourceNotFound\",\"message\":\"The Resource '" + id + "' was not found.\"}}";
                } else if (action != null) {
                    json = vm(key, action, method);
                    if (json == null) {
                        status = 404;
                        json = "{\"error\":{\"code\":\"InvalidResourceType\",\"message\":\"" + action + " is not an action of " + id + "\"}}";
                    }
                } else if (method.equals("PUT")) {
                    status = resources.containsKey(key) ? 200 : 201;
                    resources.put(key, put(id, resource.group(1), body));
                    if (key.contains("/microsoft.compute/virtualmachines/")) powerStates.putIfAbsent(key, "running");
                    json = resources.get(key);
                } else if (method.equals("DELETE")) {
                    resources.remove(key);
                    powerStates.remove(key);
                    json = "";
                } else {
                    json = resources.get(key);
                    String query = exchange.getRequestURI().getQuery();
                    if (powerStates.containsKey(key) && query != null && query.contains("$expand=instanceView")) {
                        String instanceView = "\"instanceView\":" + vm(key, "instanceView", "GET");
                        json = json.contains("\"properties\":{") ? json.replaceFirst("\"properties\":\\{", "\"properties\":{" + instanceView + ",").replace(",}", "}")
                                : json.substring(0, json.length() - 1) + ",\"properties\":{" + instanceView + "}}";
                    }
                }
            } else {
                status = 400;
                json = "{\"error\":{\"code\":\"InvalidRequest\",\"message\":\"" + method + " " + path + " is not answered here\"}}";
            }
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The held resources whose id matches the pattern (ids are compared in lower case). */
    private String list(String idPattern) {
        Pattern pattern = Pattern.compile(idPattern + "/[^/]+", Pattern.CASE_INSENSITIVE);
        StringBuilder json = new StringBuilder("{\"value\":[");
        for (Map.Entry<String, String> resource : resources.entrySet()) {
            if (!pattern.matcher(resource.getKey()).matches()) continue;
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append(resource.getValue());
        }
        return json.append("]}").toString();
    }

    /** The resource as put (its JSON members), after its id, name and type. */
    private static String put(String id, String collection, String body) {
        String json = body.isBlank() ? "{}" : body.trim();
        return "{\"id\":\"" + id + "\",\"name\":\"" + id.substring(id.lastIndexOf('/') + 1) + "\",\"type\":\""
                + collection.replaceAll(".*/providers/", "") + "\"" + (json.equals("{}") ? "}" : "," + json.substring(1));
    }

    /** A virtual machine's instance view or power action; null when the resource is no VM or the action unknown. */
    private String vm(String key, String action, String method) {
        if (!powerStates.containsKey(key)) return null;
        if (action.equals("instanceView") && method.equals("GET")) {
            return "{\"statuses\":[{\"code\":\"ProvisioningState/succeeded\",\"level\":\"Info\"},{\"code\":\"PowerState/"
                    + powerStates.get(key) + "\",\"level\":\"Info\"}]}";
        }
        if (!method.equals("POST")) return null;
        // Power actions take effect at once and answer 200 with no body, where Azure answers 202
        // and completes them later.
        switch (action) {
            case "start":
            case "restart":
                powerStates.put(key, "running");
                return "";
            case "deallocate":
                powerStates.put(key, "deallocated");
                return "";
            case "powerOff":
                powerStates.put(key, "stopped");
                return "";
            default:
                return null;
        }
    }
}
